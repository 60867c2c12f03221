/*
 * Runs the plug-in in separate server processes against a MariaDB database, checking that balances
 * stored there outlive a restart and that a database which cannot be reached stops the plug-in
 * from starting.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the local MariaDB that .ci/test starts (database and user playereconomy, as the default config.yml names). */
class MySqlTest {

    static Connection mariaDb() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/playereconomy", "playereconomy", "playereconomy");
    }

    @Test
    void balancesSurviveRestart(@TempDir Path folder) throws Exception {
        try (Connection db = mariaDb()) {
            // Dropping the players table first means the balances checked below come only from
            // this run.
            db.createStatement().execute("DROP TABLE IF EXISTS playereconomy_players");
        }
        EconomyTest.config(folder, "      enabled: false", "      enabled: true");
        try (StandIn server = StandIn.start(folder)) {
            server.await("MySQL database is enabling");
            // Steve gets 1500, loses 100 through Vault and pays Alex 10, which leaves 1390 and 10;
            // the server then waits 10 ticks before it is closed.
            server.send("join Steve", "join Alex", "playereconomy give Steve 1500", "vault Steve withdraw 100", "as Steve pay Alex 10", "wait 10");
        }
        // A second process on the same folder has to read those balances back.
        try (StandIn server = StandIn.start(folder)) {
            List<String> out = server.run("vault Steve", "vault Alex");
            assertTrue(out.contains("Vault: Steve has 1390.0") && out.contains("Vault: Alex has 10.0"), String.join("\n", out));
        }
        try (Connection db = mariaDb()) {
            assertEquals(1390.0, Double.parseDouble(EconomyTest.query(db, "SELECT balance FROM playereconomy_players WHERE name = 'Steve'")));
        }
    }

    @Test
    void unreachableDatabaseStopsTheStart(@TempDir Path folder) throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // plug-in's connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EconomyTest.config(folder, "      enabled: false", "      enabled: true", "port: 3306", "port: " + port);
        try (StandIn server = StandIn.start(folder)) {
            server.await("Cannot reach the MySQL database");
            server.await("Disabling PlayerEconomy");
            List<String> out = server.run("join Steve", "vault Steve", "wait 40");
            // With the plug-in disabled no Vault economy is registered, and the failed start must
            // not print any exception.
            assertTrue(out.contains("Vault: no economy is registered"), String.join("\n", out));
            assertFalse(out.stream().anyMatch(line -> line.contains("Exception")), String.join("\n", out));
        }
    }
}
