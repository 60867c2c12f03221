// Stand-in for Paper's (Folia) API: tasks that follow an entity; retired runs instead when the entity is gone.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** False when the entity is already gone (nothing is scheduled). */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}
