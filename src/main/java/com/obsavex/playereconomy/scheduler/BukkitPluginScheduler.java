/*
 * Implements the plugin's scheduler abstraction on the standard Bukkit scheduler, where delays and
 * periods are in server ticks. Each call builds a BukkitRunnable through createRunnable and
 * submits it to the main thread or an async thread. wrapTask then wraps the returned BukkitTask,
 * so callers get a PluginTask they can cancel. Location and entity variants run on the main thread
 * like the plain ones, because the chunk and entity do not affect where they run. teleportAsync
 * and getChunkAsync also do their work on the main thread.
 */
package com.obsavex.playereconomy.scheduler;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playereconomy.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playereconomy.scheduler.task.BukkitPluginTask;

import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class BukkitPluginScheduler extends PluginScheduler<BukkitRunnable, BukkitTask> {
    private final BukkitScheduler scheduler;

    public BukkitPluginScheduler(PlayerEconomy playerEconomy) {
        super(playerEconomy);
        this.scheduler = plugin.getServer().getScheduler();
    }

    @Override
    public void runTask(Runnable runnable) {
        // The plain Runnable is wrapped so it can go through createRunnable, and no handle is
        // returned, so the caller cannot cancel this task.
        this.createRunnable(task -> {
            runnable.run();
        }).runTask(plugin);
    }

    @Override
    public PluginTask runTaskAsync(Consumer<PluginTask> consumer) {
        return this.wrapTask(this.createRunnable(consumer).runTaskAsynchronously(this.plugin));
    }

    @Override
    public PluginTask runTaskLater(Consumer<PluginTask> consumer, final long delay) {
        return this.wrapTask(this.createRunnable(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskLaterAsync(Consumer<PluginTask> consumer, final long delay) {
        return this.wrapTask(this.createRunnable(consumer).runTaskLaterAsynchronously(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskTimer(Consumer<PluginTask> consumer, final long delay, final long period) {
        // A period of -1 means the task runs only once
        if (period == -1L) {
            return this.runTaskLater(consumer, delay);
        }
        return this.wrapTask(this.createRunnable(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public PluginTask runTaskTimerAsync(Consumer<PluginTask> consumer, final long delay, final long period) {
        // For example, delay 20 with period -1 schedules one run after 20 ticks instead of a
        // repeating timer.
        if (period == -1L) {
            return this.runTaskLaterAsync(consumer, delay);
        }
        return this.wrapTask(this.createRunnable(consumer).runTaskTimerAsynchronously(this.plugin, delay, period));
    }

    @Override
    public void runTaskAtLocation(Chunk chunk, Consumer<PluginTask> consumer) {
        this.createRunnable(consumer).runTask(this.plugin);
    }

    @Override
    public PluginTask runTaskAtLocationLater(Chunk chunk, Consumer<PluginTask> consumer, final long delay) {
        return this.wrapTask(this.createRunnable(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskAtLocationTimer(Chunk chunk, Consumer<PluginTask> consumer, final long delay, final long period) {
        if (period == -1L) {
            return this.runTaskAtLocationLater(chunk, consumer, delay);
        }
        return this.wrapTask(this.createRunnable(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void runTaskAtEntity(Entity entity, Consumer<PluginTask> consumer) {
        this.createRunnable(consumer).runTask(this.plugin);
    }

    @Override
    public PluginTask runTaskAtEntityLater(Entity entity, Consumer<PluginTask> consumer, final long delay) {
        return this.wrapTask(this.createRunnable(consumer).runTaskLater(this.plugin, delay));
    }

    @Override
    public PluginTask runTaskAtEntityTimer(Entity entity, Consumer<PluginTask> consumer, final long delay, final long period) {
        if (period == -1L) {
            return this.runTaskAtEntityLater(entity, consumer, delay);
        }
        return this.wrapTask(this.createRunnable(consumer).runTaskTimer(this.plugin, delay, period));
    }

    @Override
    public void cancelAllTasks() {
        // This cancels every task the plugin registered with the Bukkit scheduler, including those
        // started through this class.
        this.scheduler.cancelTasks(this.plugin);
    }

    @Override
    public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
        this.runTaskAtEntity(player, task -> {
            // The teleport runs on the main thread on a later tick. If by then the player has
            // logged out or is no longer valid, nothing happens and the consumer is never called.
            if (!player.isValid() || !player.isOnline()) {
                return;
            }

            player.teleport(location, cause);
            // The consumer receives true after the teleport call, whatever that call returned.
            if (consumer != null) consumer.accept(true);
        });
    }

    @Override
    public void getChunkAsync(Location location, Consumer<BukkitChunk> consumer) {
        // The chunk is fetched on the main thread, where getChunk may load it synchronously, and
        // the consumer is called there.
        this.runTask(() -> {
            if (consumer != null)
                consumer.accept(new BukkitChunk(location.getChunk()));
        });
    }

    @Override
    protected BukkitRunnable createRunnable(Consumer<PluginTask> consumer) {
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Each run hands the consumer a PluginTask wrapping this runnable, so a timer can
                // cancel itself from inside its own body. A null consumer makes the task do
                // nothing.
                if (consumer != null) {
                    consumer.accept(new BukkitPluginTask(this));
                }
            }
        };
    }

    @Override
    protected PluginTask wrapTask(BukkitTask bukkitTask) {
        return new BukkitPluginTask(bukkitTask);
    }
}
