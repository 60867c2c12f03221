/*
 * Chooses a scheduler implementation by probing the running server. A Folia region class selects
 * the Folia scheduler; otherwise, a World.getChunkAtAsync(Location, Consumer) method selects the
 * Paper one; failing both, the plain Bukkit scheduler is used. The chosen scheduler is then bound
 * to the menu framework's SchedulerType constants, so framework tasks run through it, and the
 * scheduler is returned.
 */
package com.obsavex.playereconomy.utils;

import com.obsavex.olziemenu.framework.scheduler.SchedulerType;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.scheduler.BukkitPluginScheduler;
import com.obsavex.playereconomy.scheduler.FoliaPluginScheduler;
import com.obsavex.playereconomy.scheduler.PaperPluginScheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;

public class SchedulerFactory {

    public static PluginScheduler<?, ?> createScheduler(PlayerEconomy plugin) {
        try {
            // Class.forName throws when the class is absent, and any Throwable moves on to the
            // next probe.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return registerScheduler(new FoliaPluginScheduler(plugin));
        } catch (Throwable ex) {
            try {
                // getDeclaredMethod finds only a method declared on World itself with exactly
                // these parameter types.
                World.class.getDeclaredMethod("getChunkAtAsync", Location.class, Consumer.class);
                return registerScheduler(new PaperPluginScheduler(plugin));
            } catch (Throwable ex2) {
                return registerScheduler(new BukkitPluginScheduler(plugin));
            }
        }
    }

    /**
     * Each framework task is adapted so its runnable is wrapped in a consumer that ignores its
     * argument, and its delay is passed through unchanged. A failure inside either try block
     * abandons the remaining assignments in that block only.
     */
    public static PluginScheduler<?, ?> registerScheduler(PluginScheduler<?, ?> scheduler) {
        // Routes the menu framework's scheduler types through this scheduler
        try {
            SchedulerType.RUN_TASK
                    .setScheduler((obj, data) -> scheduler.runTask(data.getRunnable()));

            SchedulerType.RUN_TASK_LATER
                    .setScheduler((obj, data) -> scheduler
                            .runTaskLater(y -> data.getRunnable().run(), data.getDelay()));

            SchedulerType.RUN_TASK_ASYNC
                    .setScheduler((obj, data) -> scheduler
                            .runTaskAsync(y -> data.getRunnable().run()));

            SchedulerType.RUN_TASK_LATER_ASYNC
                    .setScheduler((obj, data) -> scheduler
                            .runTaskLaterAsync(y -> data.getRunnable().run(), data.getDelay()));
        } catch (Throwable ignored) {
        }

        // Same for the task types
        try {
            // RUN_TASK, RUN_TASK_ASYNC and RUN_TASK_LATER are assigned again with equivalent
            // mappings, so these three end up set even if the first block stopped early.
            // RUN_TASK_LATER_ASYNC is set only in the first block.
            SchedulerType.RUN_TASK.setScheduler((i, data) -> scheduler.runTask(data.getRunnable()));
            SchedulerType.RUN_TASK_ASYNC.setScheduler((i, data) -> scheduler.runTaskAsync(x -> data.getRunnable().run()));
            SchedulerType.RUN_TASK_LATER.setScheduler((i, data) -> scheduler.runTaskLater(x -> data.getRunnable().run(), data.getDelay()));
        } catch (Throwable ignored) {
        }

        return scheduler;
    }
}
