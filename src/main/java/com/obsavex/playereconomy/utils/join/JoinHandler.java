/*
 * Looks up the joining player's lang value by UUID in the given table and copies it into
 * LanguageStore.cache. A stored language is put in the cache, while no row or a null value removes
 * any cached entry, so an earlier language does not linger. The query runs on the caller's thread
 * over the manager's shared connection. An SQLException is printed and leaves the cache as it was.
 */
package com.obsavex.playereconomy.utils.join;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.language.LanguageStore;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.entity.Player;

/**
 * Loads a joining player's stored language into LanguageStore's cache.
 */
public class JoinHandler {

    private final Player player;
    /**
     * Joined into the SQL text, so it must be a plain table name.
     */
    private final String table;

    /**
     * @param table the table whose lang column keeps the players' languages
     */
    public JoinHandler(Player player, PlayerEconomy plugin, String table) {
        this.player = player;
        this.table = table;
    }

    public void handle() {
        String uuid = this.player.getUniqueId().toString();
        try (PreparedStatement statement = EconomyManager.getInstance().getConnection().prepareStatement("SELECT lang FROM " + this.table + " WHERE uuid = ?")) {
            statement.setString(1, uuid);
            try (ResultSet set = statement.executeQuery()) {
                String language = set.next() ? set.getString("lang") : null;
                if (language == null) LanguageStore.cache.remove(this.player.getUniqueId());
                else LanguageStore.cache.put(this.player.getUniqueId(), language);
                EconomyUtils.logMinorDebug("Player " + this.player.getName() + " has stored language " + language);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
        }
    }
}
