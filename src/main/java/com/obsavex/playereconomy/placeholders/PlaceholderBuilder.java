package com.obsavex.playereconomy.placeholders;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

/**
 * Collects text replacements, such as "%amount%" to "1,500", and applies them to messages.
 */
public class PlaceholderBuilder {

    private final Map<String, String> replacements = new LinkedHashMap<>();

    public PlaceholderBuilder() {
    }

    /**
     * Adds the player's placeholders: "%player%" becomes the player's name. A null player adds
     * none.
     */
    public PlaceholderBuilder(OfflinePlayer player) {
        if (player == null) return;
        this.add("%player%", player.getName());
    }

    /**
     * A null value replaces the key with an empty text. A key added twice keeps its last value.
     */
    public PlaceholderBuilder add(String key, String value) {
        this.replacements.put(key, value == null ? "" : value);
        return this;
    }

    /**
     * Replaces the keys in the order they were added.
     */
    public String apply(String text) {
        if (text == null) return null;
        for (Map.Entry<String, String> entry : this.replacements.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }
}
