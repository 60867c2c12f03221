// Stand-in for OlzieMenu's Requirement: a menu condition read from a config section, results cached per player.
package com.obsavex.olziemenu.framework;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public abstract class Requirement {
    protected final ConfigurationSection section;
    /** The section's "inverted" key: the requirement is met when the check fails. */
    protected final boolean inverted;
    private final Map<UUID, Map<String, Boolean>> cache = new ConcurrentHashMap<>();

    public Requirement(ConfigurationSection section) {
        this.section = section;
        this.inverted = section != null && section.getBoolean("inverted");
    }

    public abstract boolean evaluate(Player player);

    public ConfigurationSection getSection() { return this.section; }

    /** The cached result for this player and key (the check's value, inverted when set), or null. */
    public Boolean getCached(Player player, String key) {
        Boolean value = this.cache.getOrDefault(player.getUniqueId(), Map.of()).get(key);
        return value == null ? null : value != this.inverted;
    }

    /** Caches the check's value for this player and key; returns the result (value, inverted when set). */
    public boolean setCached(String key, boolean value, Player player) {
        this.cache.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(key, value);
        return value != this.inverted;
    }
}
