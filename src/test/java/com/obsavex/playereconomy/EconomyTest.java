/*
 * Checks the storage side of the economy: balances survive a restart, a first join gets the
 * configured default balance, the stored name follows the player's current name, and an API
 * callback registered before loading runs once. The helpers write a changed config.yml before a
 * start, open the plug-in's SQLite file directly, and read a single value from it. This lets the
 * tests set up rows before a start and inspect them after a stop.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsavex.playereconomy.api.PlayerEconomyAPI;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class EconomyTest {

    /**
     * The offline-mode UUID derived from the name, which is the key used in the uuid column of
     * playereconomy_players.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    /** Writes the default config.yml with texts replaced (from, to, ...); the start then downloads none. */
    static void config(Path folder, String... replace) throws Exception {
        // Resolved from the working directory's parent, so this helper depends on where the tests
        // are run from.
        String config = Files.readString(Path.of("../src/main/resources/configuration/config.yml"));
        // Arguments are taken in pairs. An odd count throws on replace[i + 1], and a from-text
        // that is missing fails the test instead of leaving the file unchanged.
        for (int i = 0; i < replace.length; i += 2) {
            assertTrue(config.contains(replace[i]), replace[i]);
            config = config.replace(replace[i], replace[i + 1]);
        }
        Files.createDirectories(folder.resolve("plugins/PlayerEconomy"));
        Files.writeString(folder.resolve("plugins/PlayerEconomy/config.yml"), config);
    }

    static Connection sqlite(Path folder) throws Exception {
        // This is the file the plug-in uses. Its folders are created here so that a test can seed
        // the database before the first start.
        Path file = folder.resolve("plugins/PlayerEconomy/data/database.db");
        Files.createDirectories(file.getParent());
        return DriverManager.getConnection("jdbc:sqlite:" + file);
    }

    static String query(Connection connection, String sql) throws Exception {
        try (ResultSet set = connection.createStatement().executeQuery(sql)) {
            // Returns column 1 of the first row, or null when no row matches.
            return set.next() ? set.getString(1) : null;
        }
    }

    @Test
    void balancesSurviveRestart(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            // No wait after the joins: their async account loads race the commands.
            server.send("join Steve", "join Alex", "playereconomy give Steve 1500", "playereconomy take Steve 100",
                    "vault Steve deposit 25", "vault Alex deposit 5", "as Steve pay Alex 10", "wait 10");
        }
        try (StandIn server = StandIn.start(folder)) {
            List<String> out = server.run("vault Steve", "vault Alex");
            // A fresh start reads from storage: Steve has 1500 - 100 + 25 - 10 = 1415, and Alex
            // has 5 + 10 = 15.
            assertTrue(out.contains("Vault: Steve has 1415.0") && out.contains("Vault: Alex has 15.0"), String.join("\n", out));
        }
    }

    @Test
    void firstJoinGetsDefaultBalanceAndNameIsRefreshed(@TempDir Path folder) throws Exception {
        // A non-zero default-balance tells a first join apart from an account that is simply
        // empty.
        config(folder, "default-balance: 0", "default-balance: 250");
        try (StandIn server = StandIn.start(folder)) {
            server.send("join Steve", "wait 10");
            assertTrue(server.run("vault Steve").contains("Vault: Steve has 250.0"));
        }
        try (Connection db = sqlite(folder)) {
            assertEquals("Steve", query(db, "SELECT name FROM playereconomy_players WHERE uuid = '" + STEVE + "'"));
            // Renaming the stored row means the next join must write the current name back.
            db.createStatement().execute("UPDATE playereconomy_players SET name = 'Old'");
        }
        try (StandIn server = StandIn.start(folder)) {
            server.send("join Steve", "wait 10");
        }
        try (Connection db = sqlite(folder)) {
            assertEquals("Steve", query(db, "SELECT name FROM playereconomy_players WHERE uuid = '" + STEVE + "'"));
        }
    }

    /** In this JVM: the callback is added before the plug-in loads, as another plug-in's onLoad would. */
    @Test
    void apiCallbackRunsOnceAfterPlayersLoad(@TempDir Path folder) throws Exception {
        try (Connection db = sqlite(folder)) {
            // Seeded before the start, so when the callback runs it sees exactly one loaded
            // player, Steve, with 42.
            db.createStatement().execute("CREATE TABLE playereconomy_players(uuid VARCHAR(191), name LONGTEXT, balance DOUBLE, logs LONGTEXT, PRIMARY KEY(uuid))");
            db.createStatement().execute("INSERT INTO playereconomy_players VALUES ('" + STEVE + "', 'Steve', 42, '[]')");
        }
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each call records one string that joins the uuid=balance pairs of all loaded players.
        PlayerEconomyAPI.apis.add(api -> calls.add(api.getEcoPlayers().stream().map(p -> p.getUUID() + "=" + p.getBalance()).collect(Collectors.joining())));
        // Started in this JVM, so the static apis list filled above is the one the plug-in reads.
        StandInServer server = StandInServer.start(folder.toFile(), Path.of("target/classes").toFile(), true);
        try {
            // Waits up to 100 times 100 ms for the initialized flag before reading calls.
            for (int i = 0; i < 100 && !PlayerEconomyAPI.initialized; i++) Thread.sleep(100);
            assertEquals(List.of(STEVE + "=42.0"), calls);
            // A reload loads the players again; the callback does not run again.
            server.run("playereconomy reload");
            // Matching "eloaded" accepts the line whether it starts with a capital R or not.
            for (int i = 0; i < 100 && server.output().stream().noneMatch(l -> l.contains("eloaded")); i++) Thread.sleep(100);
            // The extra ten ticks give a second callback time to show up before the count is
            // checked.
            server.run("wait 10");
            assertEquals(1, calls.size(), String.join("\n", server.output()));
        } finally {
            server.stop();
        }
    }
}
