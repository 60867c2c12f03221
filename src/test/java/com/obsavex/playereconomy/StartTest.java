/*
 * Starts the plug-in in its own server process and checks both outcomes of the Vault check: with
 * Vault it enables, writes its config, language file and SQLite database, and shuts down without a
 * stack trace; with --no-vault it disables itself.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsWithVaultAndStopsCleanly(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.await("Vault found, now enabling PlayerEconomy...");
            // Closed inside the block so the shutdown output can be checked; the second close from
            // try-with-resources finds the process ended and only waits.
            server.close();
            // No stack trace: onDisable ran without an error.
            assertFalse(server.output().stream().anyMatch(line -> line.startsWith("\tat ")), String.join("\n", server.output()));
            // The base shutdown ran too.
            assertTrue(server.output().stream().anyMatch(line -> line.endsWith("OlziePluginAPI has now been disabled!")), String.join("\n", server.output()));
        }
        Path data = folder.resolve("plugins/PlayerEconomy");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("lang/en_us.yml")));
        // The SQLite file must hold the players table, created during the start.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("data/database.db"));
             ResultSet tables = connection.getMetaData().getTables(null, null, "playereconomy_players", null)) {
            assertTrue(tables.next());
        }
    }

    @Test
    void disablesWithoutVault(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder, "--no-vault")) {
            server.await("Cannot find vault, disabling...");
            server.await("Disabling PlayerEconomy");
        }
    }
}
