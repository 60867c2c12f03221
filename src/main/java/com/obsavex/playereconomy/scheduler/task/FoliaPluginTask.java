/*
 * Lets code that holds a PluginTask cancel a Folia ScheduledTask by passing cancel on to it.
 */
package com.obsavex.playereconomy.scheduler.task;

import com.obsavex.playereconomy.api.scheduler.wrapped.task.PluginTask;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

public class FoliaPluginTask implements PluginTask {

    private final ScheduledTask task;

    public FoliaPluginTask(ScheduledTask task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        this.task.cancel();
    }
}
