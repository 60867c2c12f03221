// Stand-in for the Bukkit API: which provider of a service wins (the highest).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
