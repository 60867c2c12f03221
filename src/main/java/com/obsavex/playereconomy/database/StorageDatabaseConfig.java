/*
 * Builds the database connection settings from the plugin configuration when constructed. It uses
 * a local SQLite file unless the "settings.database.mysql" section is present with enabled set to
 * true. In that case it sets a MySQL URL, credentials, driver class and dialect. getConnection
 * then opens connections from whatever URL and credentials were set.
 */
package com.obsavex.playereconomy.database;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.config.DatabaseConfig;
import com.obsavex.playereconomy.utils.ConfigLoader;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class StorageDatabaseConfig extends DatabaseConfig {

    private String hostname;
    private int port;
    private String database;

    private String arguments;

    public StorageDatabaseConfig() {
        FileConfiguration configuration = ConfigLoader.getConfig();
        // With no loaded configuration nothing is set, and the URL stays at the base class
        // default.
        if (configuration == null) return;
        ConfigurationSection configurationSection = configuration.getConfigurationSection("settings.database.mysql");
        PlayerEconomy pi = PlayerEconomy.getInstance();
        boolean yes = configurationSection != null && configurationSection.getBoolean("enabled");

        // Falls back to a local SQLite file when MySQL is not enabled
        if (!yes) {
            File sqlFile = new File(pi.getDataFolder() + File.separator + "data");
            File pluginFile = new File(sqlFile, "database.db");
            // Only the parent folder is created here; the database file itself is not created by
            // this code.
            if (!pluginFile.exists())
                pluginFile.getParentFile().mkdirs();
            this.setUrl("jdbc:sqlite:" + pluginFile.getAbsolutePath());
            return;
        }

        this.hostname = configurationSection.getString("hostname");
        this.port = configurationSection.getInt("port");
        this.database = configurationSection.getString("database");
        this.arguments = configurationSection.getString("arguments", "");

        this.setUrl("jdbc:mysql://" + this.hostname + ":" + this.port + "/" + this.database + this.arguments);
        this.setUsername(configurationSection.getString("username"));
        this.setPassword(configurationSection.getString("password"));

        // The newer MySQL Connector/J driver class is used when it can be loaded; otherwise the
        // older class name is set.
        try {
            final String newClass = "com.mysql.cj.jdbc.Driver";
            Class.forName(newClass);
            this.setDriverClass(newClass);
        } catch (ClassNotFoundException e) {
            this.setDriverClass("com.mysql.jdbc.Driver");
        }
        this.setDialect("com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.dialect.MySQLDialect");
    }

    public Connection getConnection() throws Exception {
        // Each call opens a new connection, which the caller owns and must close.
        return DriverManager.getConnection(this.getUrl(), this.getUsername(), this.getPassword());
    }


    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        return this.port;
    }

    public String getDatabase() {
        return this.database;
    }
}
