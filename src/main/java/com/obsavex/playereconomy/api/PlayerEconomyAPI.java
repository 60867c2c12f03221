package com.obsavex.playereconomy.api;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.api.eco.command.CommandRegistry;
import com.obsavex.playereconomy.manager.EconomyManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The economy that other plug-ins use. Add a callback to {@link #apis} before the players load to
 * get the API once they have.
 */
public abstract class PlayerEconomyAPI {

    /**
     * The economy whose players were loaded last.
     */
    public static PlayerEconomyAPI instance;
    /**
     * True once the players have loaded and the callbacks have run.
     */
    public static boolean initialized;
    /**
     * Each runs once, after the players load, and is then removed.
     */
    public static final List<Consumer<PlayerEconomyAPI>> apis = new CopyOnWriteArrayList<>();

    public static final AtomicBoolean usingMySQL = new AtomicBoolean();
    public static final AtomicReference<Connection> activeConnection = new AtomicReference<>();
    /**
     * Set by the idle timer: the next {@link #getConnection()} opens a fresh MySQL connection.
     */
    public static final AtomicBoolean closeConnection = new AtomicBoolean();

    public abstract void setup();

    public abstract CommandRegistry getCommandRegistry();

    public abstract List<EPlayer> getEcoPlayers();

    public abstract Plugin getPlugin();

    public abstract EPlayer getEcoPlayer(UUID uuid);

    public abstract void sendMessage(CommandSender sender, String message);

    public abstract ItemStack createConfigItem(ConfigurationSection section, boolean classic);

    /**
     * Opens the SQLite database at data/database.db in the plugin folder.
     */
    protected void connectSQLite() throws SQLException {
        File file = new File(getPlugin().getDataFolder() + File.separator + "data", "database.db");
        usingMySQL.set(false);
        activeConnection.set(DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath()));
    }

    /**
     * @return The live connection; a MySQL one is reopened when it was flagged idle or has closed.
     */
    public Connection getConnection() throws SQLException {
        synchronized (activeConnection) {
            Connection connection = activeConnection.get();
            if (usingMySQL.get() && (closeConnection.get() || connection == null || connection.isClosed())) {
                connection = ((EconomyManager) this).getDatabase().connect();
            }
            return connection;
        }
    }
}
