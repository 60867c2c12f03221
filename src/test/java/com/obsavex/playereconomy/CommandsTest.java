/*
 * Runs pay, paytoggle, the admin commands, dbexec, help, tab completion and reload against one
 * StandIn server whose players all join before the first test. The @Order values matter because
 * state carries over: balances, payment toggles and Tia's operator status stay between methods.
 * The last test rewrites config.yml and reloads. Each run strips colour codes so expected lines
 * compare as plain text.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The commands as the console and players run them on one stand-in server; the reload runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    /**
     * Static so the whole class shares one folder, which the reload test edits in place.
     */
    @TempDir
    static Path folder;
    static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = StandIn.start(folder);
        // Each join reloads the account in a task of its own: commands wait until those are done.
        server.run("join Ann", "join Ben", "join Tia", "join Tom", "join Ivy", "quit Ivy", "join Gus", "join Hal", "join Dan",
                "join Hugo", "join Tabby", "join Rex", "wait 10");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static List<String> run(String... lines) {
        // A section sign and the character after it are removed, so "§a[Economy]" compares as
        // "[Economy]".
        return server.run(lines).stream().map(line -> line.replaceAll("\u00A7.", "")).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void payMovesMoneyOrRefusesWithItsOwnMessage() {
        // Ann starts at 100 and Ben at 0, so paying 10 leaves them at 90 and 10.
        run("playereconomy set Ann 100");
        assertEquals(List.of("[Ann] [Economy] You paid Ben 10.", "[Ben] [Economy] You received 10 from Ann.",
                "Vault: Ann has 90.0", "Vault: Ben has 10.0"), run("as Ann pay Ben 10", "vault Ann", "vault Ben"));
        // Each refusal matches its command in order. "ann" in lower case still counts as paying
        // oneself, 0.001 is under the 0.01 minimum, 90.01 is one cent over Ann's 90, and the
        // console may not pay. Neither balance moves.
        assertEquals(List.of("[Ann] [Economy] Incorrect syntax, use:", "[Ann] /pay <player> <amount>",
                "[Ann] [Economy] That player has never joined.", "[Ann] [Economy] You cannot pay yourself.",
                "[Ben] [Economy] Payments are now refused.", "[Ann] [Economy] That player does not accept payments.",
                "[Ben] [Economy] Payments are now accepted.", "[Ann] [Economy] Invalid amount.", "[Ann] [Economy] Invalid amount.",
                "[Ann] [Economy] You must pay at least 0.01.", "[Ann] [Economy] Not enough money.",
                "[Economy] Only players can use this command.", "Vault: Ann has 90.0", "Vault: Ben has 10.0"),
                run("as Ann pay Ben", "as Ann pay Nobody 5", "as Ann pay ann 5", "as Ben paytoggle", "as Ann pay Ben 5",
                        "as Ben paytoggle", "as Ann pay Ben abc", "as Ann pay Ben 0", "as Ann pay Ben 0.001",
                        "as Ann pay Ben 90.01", "pay Ben 5", "vault Ann", "vault Ben"));
        // A debit that cannot be written credits nothing.
        run("playereconomy dbexec CREATE TRIGGER no_debit BEFORE UPDATE ON playereconomy_players WHEN OLD.name = 'Ann' BEGIN SELECT RAISE(ABORT, 'no'); END");
        // The trigger aborts every update of Ann's row, so the debit's save fails; dropping it in
        // the same batch keeps later tests unaffected.
        List<String> failed = run("as Ann pay Ben 5", "playereconomy dbexec DROP TRIGGER no_debit", "vault Ann", "vault Ben");
        assertTrue(failed.containsAll(List.of("Vault: Ann has 90.0", "Vault: Ben has 10.0")) && failed.stream().noneMatch(l -> l.contains("You received")),
                String.join("\n", failed));
    }

    /**
     * Without operator status, Tia's "paytoggle Tom" toggles her own setting back. Once she is
     * opped, the same command switches Tom's setting, with the reply sent to Tia, and Tom then
     * toggles it back himself. The console without a name gets the syntax message.
     */
    @Test
    @Order(2)
    void payToggleTogglesOwnOrWithAdminAnothers() {
        // Without pe.admin.paytoggle the name is ignored: her own is toggled back.
        assertEquals(List.of("[Tia] [Economy] Payments are now refused.", "[Tia] [Economy] Payments are now accepted.",
                "Made Tia a server operator", "[Tia] [Economy] Payments are now refused.",
                "[Tom] [Economy] Payments are now accepted.", "[Tia] [Economy] That player has never joined.",
                "[Economy] Incorrect syntax, use:", "/paytoggle [player]"),
                run("as Tia paytoggle", "as Tia paytoggle Tom", "op Tia", "as Tia paytoggle Tom", "as Tom paytoggle",
                        "as Tia paytoggle Nobody", "paytoggle"));
    }

    @Test
    @Order(3)
    void giveTakeSetResetWithTargetsFlagAndPermissions() {
        // Each admin subcommand names its own pe.admin permission when Gus lacks it.
        for (String sub : List.of("give", "take", "set", "reset")) {
            assertEquals(List.of("[Gus] [Economy] You need the permission pe.admin." + sub + "."), run("as Gus playereconomy " + sub + " Hal 5"));
        }
        // Hal's balance goes 0 + 50 = 50, then + 5 = 55. Taking 55.5 fails, then 55 − 15 = 40 and
        // 40 − 40 = 0. After that come set 20, set 30 and reset to 0. With -s, Hal gets no
        // message.
        assertEquals(List.of("[Economy] Gave 50 to Hal.", "[Hal] [Economy] 50 was added to your balance.", "[Economy] Gave 5 to Hal.",
                "[Economy] Not enough money.", "[Economy] Took 15 from Hal.", "[Hal] [Economy] 15 was taken from your balance.",
                "[Economy] Took 40 from Hal.", "[Economy] Set the balance of Hal to 20.", "[Hal] [Economy] Your balance was set to 20.",
                "[Economy] Set the balance of Hal to 30.", "[Economy] Reset the balance of Hal to 0.",
                "[Hal] [Economy] Your balance was reset to 0.", "Vault: Hal has 0.0"),
                run("playereconomy give Hal 50", "playereconomy give Hal 5 -s", "playereconomy take Hal 55.5",
                        "playereconomy take Hal 15", "playereconomy take Hal 40 -s", "playereconomy set Hal 20",
                        "playereconomy set Hal 30 -s", "playereconomy reset Hal", "vault Hal"));
        // ** is every account (Ivy is offline), * the online players only.
        List<String> all = run("playereconomy set ** 7", "playereconomy take * 7 -s", "playereconomy give * 2",
                "vault Ivy", "vault Gus", "playereconomy reset * -s", "vault Hal");
        // set ** puts Ivy and the online players at 7, and take * 7 -s brings the online ones to
        // 0. give * 2 leaves Gus at 2, while offline Ivy stays at 7. reset * -s returns Hal to 0.
        assertTrue(all.containsAll(List.of("[Economy] Set the balance of Ivy to 7.",
                "[Gus] [Economy] Your balance was set to 7.", "[Economy] Took 7 from Hal.", "[Economy] Gave 2 to Gus.",
                "[Hal] [Economy] 2 was added to your balance.", "Vault: Ivy has 7.0", "Vault: Gus has 2.0",
                "[Economy] Reset the balance of Hal to 0.", "Vault: Hal has 0.0")), String.join("\n", all));
        // Nothing sent to * reaches Ivy, and the -s steps send no "was taken" or "was reset"
        // message.
        assertTrue(all.stream().noneMatch(line -> line.contains("from Ivy") || line.contains("to Ivy.")
                || line.contains("was taken") || line.contains("was reset")), String.join("\n", all));
    }

    @Test
    @Order(4)
    void dbexecFromTheConsoleOnly() {
        run("playereconomy set Dan 12");
        List<String> out = run("playereconomy dbexec SELECT name, balance FROM playereconomy_players WHERE name = 'Dan'",
                "playereconomy dbexec UPDATE playereconomy_players SET balance = balance WHERE name = 'Dan'",
                "as Dan playereconomy dbexec SELECT 1", "playereconomy dbexec SELECT 1 AS a, 2 AS a");
        // A SELECT row prints as column=value pairs, and the UPDATE that keeps the same value
        // still counts its one matched row. A player is refused, and two columns both named a are
        // both listed.
        assertEquals(List.of("[Economy] Result 1: name=Dan, balance=12.0", "[Economy] Done: 1 rows changed.",
                "[Dan] [Economy] Only the console can use this command.", "[Economy] Result 1: a=1, a=2"), out);
        String error = run("playereconomy dbexec SELEC nonsense").get(0);
        // The database's own error text is passed through after the prefix.
        assertTrue(error.startsWith("[Economy] The query failed: ") && error.contains("syntax error"), error);
    }

    @Test
    @Order(5)
    void mainCommandAlonePrintsTheHelpOfItsSender() {
        List<String> out = run("playereconomy", "as Hugo playereconomy");
        // There are eleven lines in all: the console help ends with dbexec at index 6, and Hugo's
        // four-line help runs from index 7 to the apitokens line at index 10.
        assertEquals(11, out.size(), String.join("\n", out));
        assertEquals(List.of("[Economy] Commands:", "/playereconomy dbexec <sql> - run SQL on the database", "[Hugo] [Economy] Commands:",
                "[Hugo] /playereconomy apitokens - your REST API token"), List.of(out.get(0), out.get(6), out.get(7), out.get(10)));
    }

    @Test
    @Order(6)
    void tabCompletionOffersWhatEachCommandReturns() {
        // A partial name completes to the online Tabby, and a complete one offers nothing. The
        // console's paytoggle offers no names, give offers the * and ** targets, and reset offers
        // "-s " before them.
        assertEquals(List.of("Tab: [Tabby]", "Tab: []", "Tab: [Tabby]", "Tab: []", "Tab: [apitokens, dbexec, give, reload, reset, set, take]",
                "Tab: [*, **]", "Tab: [-s , *, **]", "Tab: [delete, generate]"), run("tab as Tabby pay Tabb", "tab as Tabby pay Tabby ",
                "tab as Tabby paytoggle Tabb", "tab paytoggle ", "tab playereconomy ", "tab playereconomy give ",
                "tab playereconomy reset ", "tab playereconomy apitokens "));
    }

    @Test
    @Order(7)
    void reloadReadsTheConfigurationAndTheCommandsWorkAfter() throws Exception {
        Path config = folder.resolve("plugins/PlayerEconomy/config.yml");
        // Both replacements need the exact text, indentation and newline included; otherwise the
        // file stays unchanged and the assertions after the reload fail.
        Files.writeString(config, Files.readString(config).replace("pay-own: false", "pay-own: true")
                .replace("main-command: playereconomy\n      command-aliases: []", "main-command: playereconomy\n      command-aliases: [eco]"));
        run("playereconomy set Rex 10");
        assertEquals("[Economy] Reloading...", run("playereconomy reload").get(0));
        // The new manager is built and loads its players in tasks of their own.
        for (long end = System.currentTimeMillis() + 30_000; server.output().stream().filter(l -> l.endsWith("Loading players...")
                || l.endsWith("Reloaded.")).count() < 3; Thread.sleep(50)) {
            // Polls every 50 ms for up to 30 seconds until the whole output, earlier lines
            // included, holds three lines ending in "Loading players..." or "Reloaded.".
            assertTrue(System.currentTimeMillis() < end, String.join("\n", server.output()));
        }
        // With pay-own now on, Rex can pay himself and stays at 10; giving 1 makes 11, and the eco
        // alias appears in the syntax line.
        assertEquals(List.of("[Rex] [Economy] You paid Rex 4.", "[Rex] [Economy] You received 4 from Rex.",
                "[Economy] Gave 1 to Rex.", "[Rex] [Economy] 1 was added to your balance.", "Vault: Rex has 11.0",
                "[Economy] Incorrect syntax, use:", "/eco take <player|*|**> <amount> [-s]"),
                run("as Rex pay Rex 4", "eco give Rex 1", "vault Rex", "eco take"));
    }
}
