/*
 * Shares one StandIn server across all tests to check Vault balances and payments, PlaceholderAPI
 * filling messages, the per-player choice of language file, and the update notice. start writes a
 * config with attempt-detect-lang on, an English file whose given-money-player text starts with
 * %player_name%, and a French file with the prefix [FR] and one translated phrase. It then joins
 * four players, two of them with a language, and waits 20 ticks. The server is started with
 * standin.latest-version 9.9.9, so the update check finds a newer release. Balances carry over
 * between tests because the server is shared.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The framework's jobs on one stand-in server, with attempt-detect-lang on, a lang/fr_fr.yml and %player_name% in a message. */
class FrameworkTest {

    @TempDir
    static Path folder;
    static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/PlayerEconomy/lang"));
        Path defaults = Path.of("target/classes/configuration");
        Files.writeString(data.getParent().resolve("config.yml"), Files.readString(defaults.resolve("config.yml"))
                .replace("attempt-detect-lang: false", "attempt-detect-lang: true"));
        String english = Files.readString(defaults.resolve("lang/en_us.yml"));
        // Puts %player_name%: right after the prefix, so the filled message reads "Alex: 5 was
        // added to your balance."
        Files.writeString(data.resolve("en_us.yml"), english.replace("given-money-player: \"%prefix% ", "given-money-player: \"%prefix% %player_name%: "));
        // replaceFirst changes only the first prefix line. "You received" is translated, but the
        // rest of that message stays English, as the assertions expect.
        Files.writeString(data.resolve("fr_fr.yml"), english.replaceFirst("prefix: .*", "prefix: \"[FR]\"").replace("You received", "Vous avez reçu"));
        server = StandIn.start(folder, "-Dstandin.latest-version=9.9.9");
        // Joining loads each account off the main thread: let it finish before balances change.
        server.send("join Steve", "join Alex", "join Anna fr_fr", "join Bob de_de", "wait 20");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void vaultSeesBalancesAndItsDepositsCanBePaid() {
        // give, take and set act in turn: 100, then 100 - 30 = 70, then set to 10.
        assertTrue(server.run("/playereconomy give Steve 100", "vault Steve").contains("Vault: Steve has 100.0"));
        assertTrue(server.run("/playereconomy take Steve 30", "vault Steve").contains("Vault: Steve has 70.0"));
        assertTrue(server.run("/playereconomy set Steve 10", "vault Steve").contains("Vault: Steve has 10.0"));
        // Steve has 10, so withdrawing 11 fails. Depositing 25 makes 35, which the payment to Alex
        // brings to 0.
        List<String> out = server.run("vault Steve withdraw 11", "vault Steve deposit 25", "as Steve pay Alex 35", "vault Steve", "vault Alex");
        assertTrue(out.contains("Vault: withdraw 11.0 from Steve: FAILURE (Insufficient funds)"), String.join("\n", out));
        assertTrue(out.contains("Vault: deposit 25.0 to Steve: SUCCESS"), String.join("\n", out));
        assertTrue(out.contains("[Steve] [Economy] You paid Alex 35."), String.join("\n", out));
        assertTrue(out.contains("Vault: Steve has 0.0") && out.contains("Vault: Alex has 35.0"), String.join("\n", out));
    }

    @Test
    void placeholderApiFillsMessages() {
        // The name appears where %player_name% stood, so the placeholder was filled.
        assertTrue(server.run("/playereconomy give Alex 5").contains("[Alex] [Economy] Alex: 5 was added to your balance."));
    }

    @Test
    void detectedLanguageIsStoredAndPicksTheLanguageFile() throws Exception {
        // fr_fr.yml exists; there is no de_de.yml, so Bob reads en_us. A notice is in its receiver's language.
        List<String> out = server.run("/playereconomy give Bob 5", "as Bob pay Anna 5", "as Anna paytoggle", "as Bob paytoggle");
        assertTrue(out.contains("[Anna] [FR] Vous avez reçu 5 from Bob.") && out.contains("[Bob] [Economy] Bob: 5 was added to your balance."), String.join("\n", out));
        // A second give to Anna alone shows that her stored language still picks the French file.
        assertTrue(server.run("/playereconomy give Anna 1").contains("[Anna] [FR] 1 was added to your balance."));
        assertTrue(out.contains("[Anna] [FR] Payments are now refused."), String.join("\n", out));
        assertTrue(out.contains("[Bob] [Economy] Payments are now refused."), String.join("\n", out));
        // The detected language is written to the lang column of Anna's row.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/PlayerEconomy/data/database.db"));
             ResultSet set = connection.createStatement().executeQuery("SELECT lang FROM playereconomy_players WHERE name = 'Anna'")) {
            assertTrue(set.next());
            assertEquals("fr_fr", set.getString(1));
        }
    }

    @Test
    void newerVersionIsAnnounced() throws InterruptedException {
        // The check runs off the main thread after enabling; its line may come before or after others.
        String line = null;
        // Polls up to 300 times. The sleep runs in the update clause, after each failed check.
        for (int i = 0; i < 300 && line == null; i++, Thread.sleep(100)) {
            line = server.output().stream().filter(l -> l.contains("is out!")).findFirst().orElse(null);
        }
        assertEquals("[PlayerEconomy] §8[§aEconomy§8]§r §cPlayerEconomy v9.9.9§b is out! You are still running §cv1.0.0§b!", line);
    }
}
