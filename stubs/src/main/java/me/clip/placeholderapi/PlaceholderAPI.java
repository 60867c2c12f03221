// Stand-in for PlaceholderAPI: fills the player placeholders %player_name% and %player_uuid%.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** The text with the player's placeholders filled; with no player (or no text), the text as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (player == null || text == null) return text;
        String name = player.getName();
        return text.replace("%player_name%", name == null ? "" : name).replace("%player_uuid%", String.valueOf(player.getUniqueId()));
    }
}
