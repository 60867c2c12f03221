// Stand-in for the Bukkit API: every registered listener, in the order events reach them.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public final class HandlerList {
    private static final List<RegisteredListener> ALL = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    public static void register(RegisteredListener listener) { ALL.add(listener); }
    public static void unregisterAll() { ALL.clear(); }
    public static void unregisterAll(Plugin plugin) { ALL.removeIf(l -> l.getPlugin() == plugin); }
    public static void unregisterAll(Listener listener) { ALL.removeIf(l -> l.getListener() == listener); }

    /** The listeners for this event's class and its superclasses, LOWEST to MONITOR, each in registration order. */
    public static List<RegisteredListener> getRegisteredListeners(Class<? extends Event> eventClass) {
        List<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener l : ALL) if (l.getEventClass().isAssignableFrom(eventClass)) out.add(l);
        out.sort(Comparator.comparing(RegisteredListener::getPriority));
        return out;
    }
}
