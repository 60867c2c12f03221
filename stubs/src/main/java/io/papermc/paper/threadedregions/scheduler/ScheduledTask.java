// Stand-in for Paper's (Folia) API: a task of the region, global, entity or async schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
