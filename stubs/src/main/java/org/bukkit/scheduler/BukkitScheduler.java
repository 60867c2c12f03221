// Stand-in for the Bukkit API: runs tasks on the main thread (20 ticks a second) or on worker threads; delays in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Next tick, on the main thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** At once, on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
