package com.obsavex.playereconomy.manager;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.sql.Connection;

import org.bukkit.Bukkit;

/**
 * Decides, after setup, whether the economy can start: it needs a working database connection.
 */
public class StartupCheck {

    private final PlayerEconomy plugin;
    private final EconomyManager manager;

    public StartupCheck(PlayerEconomy plugin, EconomyManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * @return true, after saying why in the log and disabling the plug-in, when the database cannot be reached
     */
    public boolean shouldStop() {
        String reason = "the connection is not valid";
        try {
            Connection connection = this.manager.getConnection();
            if (connection != null && connection.isValid(5)) return false;
        } catch (Exception exc) {
            // Driver messages can run over several lines; the first says what failed.
            reason = String.valueOf(exc.getMessage()).split("\\R", 2)[0];
        }
        EconomyUtils.logInfo("Cannot reach the " + (EconomyManager.usingMySQL.get() ? "MySQL" : "SQLite") + " database (" + reason
                + "), so " + this.plugin.getName() + " will not start. Check settings.database in config.yml and restart.");
        // Its listeners and Vault economy would fail on every use: the plug-in is disabled.
        Bukkit.getPluginManager().disablePlugin(this.plugin);
        return true;
    }
}
