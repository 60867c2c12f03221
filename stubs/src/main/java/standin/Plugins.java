// Stand-in for the server's plugin manager and services manager: the loaded plug-ins, their events and their services.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

final class Plugins implements PluginManager, ServicesManager {
    private final StandInServer server;
    final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : this.plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = this.getPlugin(name);
        return p != null && p.isEnabled();
    }

    void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable t) {
            this.server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            this.disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its services and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin) || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable t) {
            this.server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        this.server.scheduler.cancelTasks(plugin);
        this.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        this.checkEnabled(listener, plugin);
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            m.setAccessible(true);
            EventExecutor executor = (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            HandlerList.register(new RegisteredListener(type, listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        this.registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        this.checkEnabled(listener, plugin);
        HandlerList.register(new RegisteredListener(event, listener, executor, priority, plugin, ignoreCancelled));
    }

    private void checkEnabled(Listener listener, Plugin plugin) {
        if (plugin == null || listener == null) throw new IllegalArgumentException("Listener and plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
    }

    /** Synchronous events only on the main thread, asynchronous ones only off it (as Paper checks). */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && this.server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !this.server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (RegisteredListener l : HandlerList.getRegisteredListeners(event.getClass())) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                this.server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    // The services manager.
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is called here, unlike Bukkit, which calls one for each
        // registration. The unregister methods below likewise call no ServiceUnregisterEvent.
        this.services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregister(Object provider) { this.services.removeIf(r -> r.getProvider() == provider); }
    @Override
    public void unregister(Class<?> service, Object provider) { this.services.removeIf(r -> r.getService() == service && r.getProvider() == provider); }
    @Override
    public void unregisterAll(Plugin plugin) { this.services.removeIf(r -> r.getPlugin() == plugin); }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = this.getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    /** The highest priority; among equals, the earliest registered. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : this.services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        }
        return (RegisteredServiceProvider<T>) best;
    }
}
