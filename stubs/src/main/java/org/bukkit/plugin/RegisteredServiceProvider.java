// Stand-in for the Bukkit API: one provider registered for a service.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, ServicePriority getPriority, Plugin getPlugin) {
}
