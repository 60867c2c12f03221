// Stand-in for the Bukkit API: services (such as Vault's Economy) that plug-ins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    /** Removes every registration of this provider. */
    void unregister(Object provider);
    void unregister(Class<?> service, Object provider);
    void unregisterAll(Plugin plugin);
    /** The highest-priority provider (the first registered among equals), or null. */
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
