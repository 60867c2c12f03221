package com.obsavex.playereconomy.scheduler.task;

import com.obsavex.playereconomy.api.scheduler.wrapped.task.PluginTask;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BukkitPluginTask implements PluginTask {

    private final Runnable canceller;

    /**
     * The runnable as it runs, so a repeating task can stop itself.
     */
    public BukkitPluginTask(BukkitRunnable runnable) {
        this.canceller = runnable::cancel;
    }

    public BukkitPluginTask(BukkitTask task) {
        this.canceller = task::cancel;
    }

    @Override
    public void cancel() {
        this.canceller.run();
    }
}
