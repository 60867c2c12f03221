package com.obsavex.playereconomy.api.scheduler;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playereconomy.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playereconomy.utils.SchedulerFactory;

import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Runs the plugin's tasks on whichever scheduler the server has (Bukkit, Paper or Folia). Delays
 * and periods are in ticks; a period of -1 runs the task once.
 *
 * @param <R> the runnable the server scheduler takes
 * @param <T> the task the server scheduler returns
 */
public abstract class PluginScheduler<R, T> {

    protected final PlayerEconomy plugin;

    public PluginScheduler(PlayerEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Routes the menu framework's scheduler types through the plugin's current scheduler again.
     */
    public static void setExecutors() {
        SchedulerFactory.registerScheduler(PlayerEconomy.getInstance().getPluginScheduler());
    }

    public abstract void runTask(Runnable runnable);

    public abstract PluginTask runTaskAsync(Consumer<PluginTask> consumer);

    public abstract PluginTask runTaskLater(Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskLaterAsync(Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskTimer(Consumer<PluginTask> consumer, long delay, long period);

    public abstract PluginTask runTaskTimerAsync(Consumer<PluginTask> consumer, long delay, long period);

    public abstract void runTaskAtLocation(Chunk chunk, Consumer<PluginTask> consumer);

    /**
     * Runs the task where the location's chunk is ticked, once that chunk is loaded.
     */
    public void runTaskAtLocation(Location location, Consumer<PluginTask> consumer) {
        this.getChunkAsync(location, chunk -> this.runTaskAtLocation(chunk.getChunk(), consumer));
    }

    public abstract PluginTask runTaskAtLocationLater(Chunk chunk, Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskAtLocationTimer(Chunk chunk, Consumer<PluginTask> consumer, long delay, long period);

    public abstract void runTaskAtEntity(Entity entity, Consumer<PluginTask> consumer);

    public abstract PluginTask runTaskAtEntityLater(Entity entity, Consumer<PluginTask> consumer, long delay);

    public abstract PluginTask runTaskAtEntityTimer(Entity entity, Consumer<PluginTask> consumer, long delay, long period);

    public abstract void cancelAllTasks();

    public abstract void teleportAsync(Player player, Location location, Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause);

    public abstract void getChunkAsync(Location location, Consumer<BukkitChunk> consumer);

    protected abstract R createRunnable(Consumer<PluginTask> consumer);

    protected abstract PluginTask wrapTask(T task);
}
