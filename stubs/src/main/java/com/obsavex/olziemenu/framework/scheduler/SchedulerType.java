// Stand-in for OlzieMenu's SchedulerType: the ways the menu framework runs its tasks, each routed to a scheduler the plug-in sets.
package com.obsavex.olziemenu.framework.scheduler;

import java.util.function.BiConsumer;

public enum SchedulerType {
    RUN_TASK, RUN_TASK_LATER, RUN_TASK_ASYNC, RUN_TASK_LATER_ASYNC;

    private volatile BiConsumer<Object, TaskData> scheduler;

    public void setScheduler(BiConsumer<Object, TaskData> scheduler) { this.scheduler = scheduler; }

    /** Hands the task to the scheduler set for this type. */
    public void schedule(Object owner, Runnable runnable, long delay) {
        BiConsumer<Object, TaskData> s = this.scheduler;
        if (s == null) throw new IllegalStateException("No scheduler set for " + this);
        s.accept(owner, new TaskData(runnable, delay));
    }

    public static final class TaskData {
        private final Runnable runnable;
        private final long delay;

        public TaskData(Runnable runnable, long delay) {
            this.runnable = runnable;
            this.delay = delay;
        }

        public Runnable getRunnable() { return this.runnable; }
        /** In ticks. */
        public long getDelay() { return this.delay; }
    }
}
