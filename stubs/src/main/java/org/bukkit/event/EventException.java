// Stand-in for the Bukkit API: a listener failed while handling an event.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
