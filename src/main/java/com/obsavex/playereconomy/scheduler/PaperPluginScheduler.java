/*
 * Reuses the Bukkit scheduler and replaces only teleporting and chunk fetching with Paper's
 * methods, which complete through CompletableFutures instead of returning at once.
 */
package com.obsavex.playereconomy.scheduler;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.wrapped.chunk.BukkitChunk;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PaperPluginScheduler extends BukkitPluginScheduler {

    public PaperPluginScheduler(PlayerEconomy playerEconomy) {
        super(playerEconomy);
    }

    @Override
    public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
        // The online and validity check runs on the main thread first. The consumer then gets the
        // teleport future's Boolean result, or is never called if the player has left.
        this.runTaskAtEntity(player, task -> {
            if (!player.isValid() || !player.isOnline()) {
                return;
            }

            player.teleportAsync(location, cause).thenAccept(consumer == null ? s -> {} : consumer);
        });
    }

    @Override
    public void getChunkAsync(Location location, Consumer<BukkitChunk> consumer) {
        // The world must be non-null. Unlike the Bukkit version, the chunk request is made without
        // first scheduling onto the main thread.
        location.getWorld().getChunkAtAsync(location).thenAccept(chunk -> {
            if (consumer != null)
                consumer.accept(new BukkitChunk(chunk));
        });
    }
}
