// Stand-in for the Bukkit API: the loaded plug-ins and the event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plug-in with this exact name, or null. */
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    /** Calls onDisable, then cancels the plug-in's tasks and drops its services and listeners. */
    void disablePlugin(Plugin plugin);
    /** Registers the listener's @EventHandler methods; the plug-in must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    /** Passes the event to its listeners, LOWEST to MONITOR; synchronous events on the main thread only, asynchronous ones off it. */
    void callEvent(Event event);
}
