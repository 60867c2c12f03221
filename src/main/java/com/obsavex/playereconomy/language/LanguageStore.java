package com.obsavex.playereconomy.language;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.manager.EconomyManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each player's language: the lang column of the manager's table, cached for online players
 * (JoinHandler fills the cache on join, PlayerQuitListener empties it on quit).
 */
public final class LanguageStore {

    public static final Map<UUID, String> cache = new ConcurrentHashMap<>();

    private LanguageStore() {
    }

    /**
     * @return the player's cached language code, or null for the server's language
     */
    public static String getLanguage(UUID uuid) {
        return uuid == null ? null : cache.get(uuid);
    }

    /**
     * Stores the player's language; null goes back to the server's language.
     */
    public static void setLanguage(UUID uuid, String language) {
        if (language == null) cache.remove(uuid);
        else cache.put(uuid, language);
        EconomyManager manager = EconomyManager.getInstance();
        // Makes sure the player's row exists before it is updated.
        manager.getEcoPlayer(uuid);
        try (PreparedStatement statement = manager.getConnection().prepareStatement("UPDATE "
                + PluginBase.getInstance().getManager().getTableName() + " SET lang = ? WHERE uuid = ?")) {
            statement.setString(1, language);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exc) {
            exc.printStackTrace();
        }
    }
}
