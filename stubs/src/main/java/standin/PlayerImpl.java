// Stand-in for the server's players: an online player whose messages print as "[name] text", without colours.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

final class PlayerImpl implements Player {
    private final StandInServer server;
    private final String name, locale;
    private final UUID id;
    private final boolean playedBefore;
    private final InventoryImpl inventory = new InventoryImpl(36);
    private Location location;

    PlayerImpl(StandInServer server, String name, String locale, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.locale = locale.toLowerCase(Locale.ROOT);
        this.id = StandInServer.offlineId(name);
        this.playedBefore = playedBefore;
        this.location = server.world.getSpawnLocation();
    }

    @Override
    public String getName() { return this.name; }
    @Override
    public String getDisplayName() { return this.name; }
    @Override
    public UUID getUniqueId() { return this.id; }
    @Override
    public String getLocale() { return this.locale; }
    @Override
    public boolean isOnline() { return this.server.onlinePlayer(this.name) == this; }
    @Override
    public boolean isValid() { return this.isOnline(); }
    @Override
    public boolean hasPlayedBefore() { return this.playedBefore; }
    @Override
    public Player getPlayer() { return this.isOnline() ? this : null; }
    @Override
    public boolean hasPermission(String permission) { return this.server.isOp(this.name) || this.server.defaultPermissions(false).getOrDefault(permission.toLowerCase(Locale.ROOT), false); }
    @Override
    public boolean isPermissionSet(String permission) { return this.server.defaultPermissions(this.server.isOp(this.name)).containsKey(permission.toLowerCase(Locale.ROOT)); }
    @Override
    public PlayerInventory getInventory() { return this.inventory; }
    @Override
    public Location getLocation() { return this.location.clone(); }
    @Override
    public World getWorld() { return this.location.getWorld(); }
    @Override
    public EntityScheduler getScheduler() { return this.server.scheduler.forEntity(this); }

    /** Removing a player from the world is disconnecting it. */
    @Override
    public void remove() { this.server.quit(this.name); }

    /** Messages reach only an online player. */
    @Override
    public void sendMessage(String message) {
        if (message == null || !this.isOnline()) return;
        for (String line : message.split("\n", -1)) this.server.print("[" + this.name + "] " + ChatColor.stripColor(line));
    }

    @Override
    public Spigot spigot() {
        return new Spigot(this) {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (position != ChatMessageType.ACTION_BAR) {
                    this.sendMessage(components);
                } else if (PlayerImpl.this.isOnline()) {
                    PlayerImpl.this.server.print("[" + PlayerImpl.this.name + "] (action bar) " + ChatColor.stripColor(BaseComponent.toLegacyText(components)));
                }
            }
        };
    }

    /** The stand-in has no client, so the refresh it would get is shown instead. */
    @Override
    public void updateInventory() {
        if (this.isOnline()) this.server.print("[" + this.name + "] (inventory updated)");
    }

    /** The stand-in never opens an inventory view for a player, so the player's own is all that is open. */
    @Override
    public void closeInventory() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { this.playSound(location, sound.name(), volume, pitch); }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (this.isOnline()) this.server.print("[" + this.name + "] (sound " + sound + " " + volume + " " + pitch + ")");
    }

    /** On the main thread, after a PlayerTeleportEvent that no listener cancelled. */
    @Override
    public boolean teleport(Location location, TeleportCause cause) {
        if (!this.server.isPrimaryThread()) throw new IllegalStateException("Asynchronous teleport!");
        if (!this.isOnline()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location.clone(), cause);
        this.server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        this.location = event.getTo().clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Runnable run = () -> result.complete(this.teleport(location, cause));
        // No chunk is loaded first, unlike Paper, which loads it before completing the future
        // later. Called from the main thread, the future is already complete when returned; from
        // another thread, it completes when the next tick runs the teleport.
        if (this.server.isPrimaryThread()) run.run();
        else this.server.scheduler.schedule(null, run, true, 0, -1);
        return result;
    }

    @Override
    public boolean performCommand(String command) { return this.server.dispatchCommand(this, command); }

    @Override
    public boolean equals(Object o) { return o instanceof Player && ((Player) o).getUniqueId().equals(this.id); }
    @Override
    public int hashCode() { return this.id.hashCode(); }
    @Override
    public String toString() { return "CraftPlayer{name=" + this.name + "}"; }
}
