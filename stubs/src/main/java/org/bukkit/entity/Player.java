// Stand-in for the Bukkit API: an online player, with Spigot's component chat and Paper's async teleport.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();
    /** The client's language, e.g. en_us. */
    String getLocale();
    void updateInventory();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    /** On the main thread; false when a listener cancelled the PlayerTeleportEvent. */
    boolean teleport(Location location, TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause);
    boolean performCommand(String command);
    @Override
    Spigot spigot();

    /** Spigot's component messages to a player; an action bar line shows above the hotbar. */
    class Spigot extends CommandSender.Spigot {
        public Spigot(Player player) {
            super(player);
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) { this.sendMessage(components); }
    }
}
