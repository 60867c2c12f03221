// Stand-in for the Bukkit API: a player is about to be moved elsewhere.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * There is no getFrom or setTo here, unlike Bukkit, so a listener cannot change the destination.
 */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location to;
    private final TeleportCause cause;
    private boolean cancel;

    public PlayerTeleportEvent(Player player, Location to, TeleportCause cause) {
        super(player);
        this.to = to;
        this.cause = cause;
    }

    public Location getTo() { return this.to; }
    public TeleportCause getCause() { return this.cause; }
    @Override
    public boolean isCancelled() { return this.cancel; }
    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public enum TeleportCause {
        ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, UNKNOWN
    }
}
