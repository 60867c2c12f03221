/*
 * Drives the apitokens subcommand on a StandIn server with Steve and Alex joined. The tests check
 * both the chat replies and the api_secret column, read straight from the SQLite file. The tests
 * share that server, so tokens stored by one test remain for the others. The last test starts a
 * second server with the generate subcommand switched off.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class ApiTokensTest {

    static final String DOCS = "https://docs.plugins.example/projects/playereconomy/restapi";
    static Path folder;
    static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("apitokens");
        // The configuration is edited before the server starts, so the confirmation-time it
        // carries is the one every confirmation here uses.
        EconomyTest.config(folder, "confirmation-time: 30", "confirmation-time: 1");
        server = StandIn.start(folder);
        // The wait gives both accounts time to load before any test sends commands.
        server.send("join Steve", "join Alex", "wait 10");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static String line(String text, String... consoleLines) {
        List<String> out = server.run(consoleLines);
        // Returns the first output line that contains text; when none does, the error shows the
        // whole output.
        return out.stream().filter(l -> l.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in:\n" + String.join("\n", out)));
    }

    static String token(String... consoleLines) {
        // Given "Your API token: abc123. Keep it secret", the group captures abc123.
        Matcher matcher = Pattern.compile("Your API token: (\\S+)\\. Keep it secret").matcher(line("Your API token", consoleLines));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    static String storedHash(String name) throws Exception {
        try (Connection db = EconomyTest.sqlite(folder)) {
            // The name is placed inside quotes, so names passed here must not contain one; the
            // result is null once a token is deleted.
            return EconomyTest.query(db, "SELECT api_secret FROM playereconomy_players WHERE name = '" + name + "'");
        }
    }

    @Test
    void helpShowsTheDocumentationLink() {
        assertEquals("[Steve] Documentation: " + DOCS, line("Documentation", "as Steve playereconomy apitokens"));
        // A player who may not name another gets the same help.
        assertEquals("[Alex] Documentation: " + DOCS, line("Documentation", "as Alex playereconomy apitokens delete Steve"));
    }

    @Test
    void generateAsksToConfirmAReplacementWhichExpires() throws Exception {
        String first = token("as Steve playereconomy apitokens generate");
        // Only the hash is stored.
        String hash = storedHash("Steve");
        assertTrue(BCrypt.checkpw(first, hash) && !hash.contains(first), hash);
        // A second generate while a token exists only asks for confirmation; confirming then
        // replaces the token.
        line("already has a token", "as Steve playereconomy apitokens generate");
        String second = token("as Steve playereconomy apitokens generate confirm");
        assertNotEquals(first, second);
        assertTrue(BCrypt.checkpw(second, storedHash("Steve")));
        // A confirmation is used up once it is applied.
        line("nothing to confirm", "as Steve playereconomy apitokens generate confirm");
        line("already has a token", "as Steve playereconomy apitokens generate");
        // Waiting lets the new pending request expire, after which confirm finds nothing and the
        // second token still matches.
        line("confirmation expired", "wait 30");
        line("nothing to confirm", "as Steve playereconomy apitokens generate confirm");
        assertTrue(BCrypt.checkpw(second, storedHash("Steve")));
    }

    @Test
    void deleteAfterConfirmForSelfAndByConsole() throws Exception {
        token("as Alex playereconomy apitokens generate");
        line("to delete your token", "as Alex playereconomy apitokens delete");
        // Delete without confirm leaves the hash in place.
        assertFalse(storedHash("Alex") == null);
        line("token was deleted", "as Alex playereconomy apitokens delete confirm");
        assertNull(storedHash("Alex"));
        line("You have no API token", "as Alex playereconomy apitokens delete");
        // The console generates for a named player; its following delete confirm applies to the
        // deletion the console itself asked for.
        token("playereconomy apitokens generate Alex");
        line("to delete the token of", "playereconomy apitokens delete Alex");
        line("token was deleted", "playereconomy apitokens delete confirm");
        assertNull(storedHash("Alex"));
        line("That player has no API token", "playereconomy apitokens delete Alex");
        line("never joined", "playereconomy apitokens delete Nobody");
        // The console has no token of its own: it must name a player.
        line("never joined", "playereconomy apitokens generate");
        // Delete with no name, sent from the console, falls back to the help.
        line("Documentation", "playereconomy apitokens delete");
    }

    @Test
    void generateFollowsItsOwnSetting(@TempDir Path other) throws Exception {
        // A second server in its own folder, with generate-subcommand set to false, offers only
        // delete on tab.
        EconomyTest.config(other, "generate-subcommand: true", "generate-subcommand: false");
        try (StandIn off = StandIn.start(other)) {
            assertEquals(List.of("Tab: [delete]"), off.run("tab playereconomy apitokens "));
        }
    }
}
