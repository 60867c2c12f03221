// Stand-in for the Bukkit API: one listener method (or executor) registered for one event class.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public record RegisteredListener(Class<? extends Event> getEventClass, Listener getListener, EventExecutor executor, EventPriority getPriority, Plugin getPlugin, boolean ignoreCancelled) {
    /** Passes the event on, unless it is cancelled and this listener ignores cancelled events. */
    public void callEvent(Event event) throws EventException {
        if (this.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) return;
        this.executor.execute(this.getListener, event);
    }
}
