/*
 * Implements the plugin's scheduler abstraction on Folia's region-threaded schedulers. Plain tasks
 * go to the global region scheduler and async tasks to the async scheduler. Location tasks go to
 * the region that owns a chunk, and entity tasks to the entity's own scheduler. Each callback
 * passes the consumer a FoliaPluginTask wrapping the ScheduledTask, and wrapTask wraps the
 * returned handle the same way. Tick delays and periods are clamped to at least 1, and async ones
 * are converted to milliseconds.
 */
package com.obsavex.playereconomy.scheduler;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.api.scheduler.wrapped.chunk.BukkitChunk;
import com.obsavex.playereconomy.api.scheduler.wrapped.task.PluginTask;
import com.obsavex.playereconomy.scheduler.task.FoliaPluginTask;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class FoliaPluginScheduler extends PluginScheduler<ScheduledTask, ScheduledTask> {

	private final GlobalRegionScheduler globalRegionScheduler;
	private final AsyncScheduler asyncScheduler;

	public FoliaPluginScheduler(PlayerEconomy playerEconomy) {
		super(playerEconomy);
		this.globalRegionScheduler = playerEconomy.getServer().getGlobalRegionScheduler();
		this.asyncScheduler = playerEconomy.getServer().getAsyncScheduler();
	}

	@Override
	public void runTask(Runnable runnable) {
		// The Runnable runs on the global region thread, and no handle is returned.
		this.globalRegionScheduler.execute(this.plugin, runnable);
	}

	@Override
	public PluginTask runTaskAsync(Consumer<PluginTask> consumer) {
		// The task starts at once on an async thread. The consumer must not be null, since it is
		// called without a check.
		return this.wrapTask(this.asyncScheduler.runNow(this.plugin, task -> consumer.accept(new FoliaPluginTask(task))));
	}

	@Override
	public PluginTask runTaskLater(Consumer<PluginTask> consumer, final long delay) {
		// Folia rejects delays below 1 tick, so the delay is raised to at least 1.
		return this.wrapTask(this.globalRegionScheduler.runDelayed(this.plugin, task -> consumer.accept(new FoliaPluginTask(task)),
				Math.max(1L, delay)));
	}

	@Override
	public PluginTask runTaskLaterAsync(Consumer<PluginTask> consumer, final long delay) {
		// The async scheduler works in real time: one tick is 50 ms
		return this.wrapTask(this.asyncScheduler.runDelayed(this.plugin, task -> consumer.accept(new FoliaPluginTask(task)),
				Math.max(1L, delay) * 50L, TimeUnit.MILLISECONDS));
	}

	@Override
	public PluginTask runTaskTimer(Consumer<PluginTask> consumer, final long delay, final long period) {
		// A period of -1 means the task runs only once
		if (period == -1L) {
			return this.runTaskLater(consumer, delay);
		}

		// Both delay and period are clamped, so delay 0 and period 0 become 1 tick each.
		return this.wrapTask(this.globalRegionScheduler.runAtFixedRate(this.plugin, task -> {
			consumer.accept(new FoliaPluginTask(task));
		}, Math.max(1L, delay), Math.max(1L, period)));
	}

	@Override
	public PluginTask runTaskTimerAsync(Consumer<PluginTask> consumer, final long delay, final long period) {
		if (period == -1L) {
			return this.runTaskLaterAsync(consumer, delay);
		}
		// For example, a delay of 5 ticks and a period of 20 ticks become 250 ms and 1000 ms.
		return this.wrapTask(this.asyncScheduler.runAtFixedRate(this.plugin, task -> {
			consumer.accept(new FoliaPluginTask(task));
		}, Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS));
	}

	@Override
	public void runTaskAtLocation(Chunk chunk, Consumer<PluginTask> consumer) {
		// The task runs on the thread that owns the region for this chunk's world and its chunk X
		// and Z coordinates.
		this.plugin.getServer().getRegionScheduler().run(this.plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), task -> {
			consumer.accept(new FoliaPluginTask(task));
		});
	}

	/**
	 * The delayed and repeating variants also run on the region that owns the chunk.
	 */
	@Override
	public PluginTask runTaskAtLocationLater(Chunk chunk, Consumer<PluginTask> consumer, final long delay) {
		return this.wrapTask(this.plugin.getServer().getRegionScheduler().runDelayed(this.plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), task -> {
			consumer.accept(new FoliaPluginTask(task));
		}, Math.max(1L, delay)));
	}

	@Override
	public PluginTask runTaskAtLocationTimer(Chunk chunk, Consumer<PluginTask> consumer, final long delay, final long period) {
		if (period == -1L) {
			return this.runTaskAtLocationLater(chunk, consumer, delay);
		}

		return this.wrapTask(this.plugin.getServer().getRegionScheduler().runAtFixedRate(this.plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), task -> {
			consumer.accept(new FoliaPluginTask(task));
		}, Math.max(1L, delay), Math.max(1L, period)));
	}

	@Override
	public void runTaskAtEntity(Entity entity, Consumer<PluginTask> consumer) {
		// The task runs on the entity's scheduler with no retired callback and a delay of 0. The
		// consumer is given null instead of a task, so it must not use its argument here.
		entity.getScheduler().execute(this.plugin, () -> consumer.accept(null), null, 0L);
	}

	@Override
	public PluginTask runTaskAtEntityLater(Entity entity, Consumer<PluginTask> consumer, final long delay) {
		return this.wrapTask(entity.getScheduler().runDelayed(this.plugin, task -> {
			// The null argument means no callback is given for the case where the entity is
			// retired.
			consumer.accept(new FoliaPluginTask(task));
		}, null, Math.max(1L, delay)));
	}

	@Override
	public PluginTask runTaskAtEntityTimer(Entity entity, Consumer<PluginTask> consumer, final long delay, final long period) {
		if (period == -1L) {
			return this.runTaskAtEntityLater(entity, consumer, delay);
		}

		return this.wrapTask(entity.getScheduler().runAtFixedRate(this.plugin, task -> {
			consumer.accept(new FoliaPluginTask(task));
		}, null, Math.max(1L, delay), Math.max(1L, period)));
	}

	@Override
	public void cancelAllTasks() {
		// This cancels the plugin's tasks on the global region and async schedulers.
		this.globalRegionScheduler.cancelTasks(this.plugin);
		this.asyncScheduler.cancelTasks(this.plugin);
	}

	@Override
	public void teleportAsync(final Player player, final Location location, final Consumer<Boolean> consumer, PlayerTeleportEvent.TeleportCause cause) {
		// The consumer receives the Boolean result of the teleport future, and a null consumer is
		// replaced by one that ignores it. Unlike the Bukkit version, there is no online check
		// first.
		player.teleportAsync(location, cause).thenAccept(consumer == null ? s -> {} : consumer);
	}

	@Override
	public void getChunkAsync(Location location, Consumer<BukkitChunk> consumer) {
		// The world must be non-null. The consumer runs when the chunk future completes, on
		// whichever thread completes it.
		location.getWorld().getChunkAtAsync(location).thenAccept(chunk -> {
			if (consumer != null)
				consumer.accept(new BukkitChunk(chunk));
		});
	}

	@Override
	protected ScheduledTask createRunnable(Consumer<PluginTask> consumer) {
		return null;
	}

	@Override
	protected PluginTask wrapTask(ScheduledTask scheduledTask) {
		return new FoliaPluginTask(scheduledTask);
	}
}
