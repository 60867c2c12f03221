// Stand-in for the Bukkit API: something that happened, passed to listeners.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return this.async; }
    public String getEventName() { return this.getClass().getSimpleName(); }
}
