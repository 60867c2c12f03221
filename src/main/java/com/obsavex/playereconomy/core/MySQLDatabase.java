/*
 * Builds the MySQL JDBC URL and credentials from the settings.database.mysql section and opens
 * connections on demand, storing each in the connection holder that EconomyManager shares. The
 * constructor only reads settings and marks MySQL as in use, while connect closes any held
 * connection, opens a new one and clears the closeConnection flag.
 */
package com.obsavex.playereconomy.core;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The MySQL database of settings.database.mysql. It keeps its connection in the economy's
 * connection state, which getConnection reopens through {@link #connect()}.
 */
public class MySQLDatabase {

    private final String url;
    private final String username;
    private final String password;

    public MySQLDatabase(PlayerEconomy plugin, EconomyManager manager) {
        ConfigurationSection section = ConfigLoader.getConfig().getConfigurationSection("settings.database.mysql");
        String arguments = section.getString("arguments", "");
        this.url = "jdbc:mysql://" + section.getString("hostname", "localhost") + ":" + section.getInt("port", 3306) + "/"
                + section.getString("database", "playereconomy")
                + (arguments.isEmpty() || arguments.startsWith("?") ? arguments : "?" + arguments);
        this.username = section.getString("username", "root");
        this.password = section.getString("password", "");
        PlayerUtils.logInfo("MySQL database is enabling for " + plugin.getName() + "...");
        // The first getConnection opens it.
        EconomyManager.usingMySQL.set(true);
    }

    /**
     * Replaces the active connection with a new one.
     */
    public Connection connect() throws SQLException {
        // Locking the shared holder stops two connect calls from each closing and replacing the
        // connection the other just opened.
        synchronized (EconomyManager.activeConnection) {
            // The old connection is closed before it is replaced, so it is not left open once the
            // holder drops it.
            this.close();
            Connection connection = DriverManager.getConnection(this.url, this.username, this.password);
            EconomyManager.activeConnection.set(connection);
            EconomyManager.closeConnection.set(false);
            EconomyManager.usingMySQL.set(true);
            return connection;
        }
    }

    /**
     * Closes the active connection; the next getConnection opens another.
     */
    public void close() throws SQLException {
        // getAndSet empties the holder in one step, so a second close finds null and does nothing;
        // a connection that is already closed is only dropped.
        Connection connection = EconomyManager.activeConnection.getAndSet(null);
        if (connection != null && !connection.isClosed()) connection.close();
    }
}
