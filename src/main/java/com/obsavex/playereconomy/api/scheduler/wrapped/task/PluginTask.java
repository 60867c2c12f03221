package com.obsavex.playereconomy.api.scheduler.wrapped.task;

/**
 * A task scheduled through the plugin scheduler, whichever server scheduler runs it.
 */
public interface PluginTask {

    /**
     * Stops the task; a repeating task does not run again.
     */
    void cancel();
}
