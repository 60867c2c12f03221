/*
 * Drives the command framework through console lines on a StandInServer in this JVM, where one
 * player is an operator and the other is not, and compares the colour-stripped output. run sends
 * the lines one at a time and returns only the output they added, so each assertion sees just its
 * own commands. Other tests reach into the shared CommandBuilder to disable a sub-command, install
 * an argument-parse handler or call parseFlags directly.
 */
package com.obsavex.playereconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obsavex.playereconomy.command.balance.FlaggedCommand;
import com.obsavex.playereconomy.command.framework.CommandBuilder;
import com.obsavex.playereconomy.command.framework.handler.response.CommandResponse;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;

import java.io.File;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The command framework's branches, on a stand-in server in this JVM. */
class FrameworkBranchesTest {

    @TempDir
    static Path folder;
    static StandInServer server;
    static CommandBuilder manager;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(folder.toFile(), new File("target/classes"), true);
        // Pat stays without operator rights, so permission checks refuse Pat while Oli passes.
        run("join Pat", "join Oli", "op Oli", "wait 10");
        manager = CommandBuilder.getInstance("com.obsavex.playereconomy");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static List<String> run(String... lines) {
        int from = server.output().size();
        Arrays.stream(lines).forEach(server::run);
        // The regex removes each section sign together with the character after it, so colour and
        // format codes never reach the comparisons.
        return server.output().subList(from, server.output().size()).stream().map(l -> l.replaceAll("\u00A7.", "")).collect(Collectors.toList());
    }

    private static BaseCommand command(String name) {
        return manager.getCommands().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void permissionsAndExecutorTypeRefuseAndHideCommands() {
        // Pat is refused set for lacking its permission; for Pat, tab offers only apitokens; the
        // console gets no names for pay while Oli gets Pat; and dbexec is hidden from Pat but
        // shown to the console.
        assertEquals(List.of("[Pat] [Economy] You need the permission pe.admin.set.", "Tab: [apitokens]", "Tab: []", "Tab: [Pat]",
                "Tab: []", "Tab: [dbexec]"), run("as Pat playereconomy set Pat 1", "tab as Pat playereconomy ", "tab pay Pa",
                "tab as Oli pay Pa", "tab as Oli playereconomy d", "tab playereconomy d"));
        // The refusal stores the missing permission under both reason and permissions.
        assertEquals("pe.admin.set", CommandResponse.NO_PERMISSION.get("reason"));
        assertEquals("pe.admin.set", CommandResponse.NO_PERMISSION.get("permissions"));
    }

    @Test
    void subCommandsMatchByTheLongestNameIgnoringCase() {
        // GIVE matches give ignoring case, and 'APItokens Delete' runs the two-word sub-command
        // instead of apitokens with an argument, as the no-token reply shows.
        assertEquals(List.of("[Economy] Gave 2 to Pat.", "[Pat] [Economy] 2 was added to your balance.",
                "[Pat] [Economy] You have no API token.", "[Pat] [Economy] REST API tokens:"),
                run("playereconomy GIVE Pat 2", "as Pat playereconomy APItokens Delete", "as Pat playereconomy apitokens").subList(0, 4));
        // An unknown or disabled sub-command answers with the help.
        BaseCommand reset = command("reset");
        // Disabled here and re-enabled in finally, since the manager and its commands are shared
        // with the other tests.
        reset.setEnabled(false);
        try {
            // Lines starting with / are dropped before comparing.
            assertEquals(List.of("[Economy] Commands:", "Tab: []", "[Economy] Commands:"), run("playereconomy reset Pat",
                    "tab playereconomy res", "playereconomy nosuch").stream().filter(l -> !l.startsWith("/")).collect(Collectors.toList()));
        } finally {
            reset.setEnabled(true);
        }
    }

    @Test
    void theCommandRunsWithTheContextArgumentParsingGivesBack() {
        // The context the handler returns replaces the parsed one, so ten becomes 10 before give
        // runs; the handler stays registered on the shared manager after this test.
        manager.handler(CommandResponse.ARGUMENT_PARSE, context -> {
            return new CommandContext(context.getSender(), context.getLabel(), Arrays.stream(context.getArgs())
                    .map(a -> a.equals("ten") ? "10" : a).toArray(String[]::new), context.getCommand(), context.getSubCommand());
        });
        assertEquals("[Economy] Gave 10 to Pat.", run("playereconomy give Pat ten -s").get(0));
    }

    @Test
    void parseFlagsStoresEachFlagUnderItsNameWithItsValue() {
        FlaggedCommand give = (FlaggedCommand) command("give");
        Player pat = Bukkit.getOfflinePlayer("Pat").getPlayer();
        // A flag after the arguments maps its name to true when no value follows it.
        assertEquals(Map.of("s", true), give.parseFlags(pat, "give Bo 10 -s".split(" ")));
        assertEquals(Map.of("s", true), ((FlaggedCommand) command("reset")).parseFlags(pat, "reset Bo -s".split(" ")));
        // Tokens with a dash inside them, rather than at the start, are not flags.
        assertEquals(Map.of(), give.parseFlags(pat, "give x-s 10 y".split(" ")));
        // A quoted value split over two tokens is joined back together without its quotes.
        assertEquals(Map.of("s", "a b"), give.parseFlags(pat, "give Bo 10 -s \"a b\"".split(" ")));
        // Adds a flag m that takes a value and needs pe.flag.m, on top of the inherited flags.
        FlaggedCommand flagged = new FlaggedCommand("x", 1) {
            @Override
            public Map<String, String> getFlags() {
                Map<String, String> flags = super.getFlags();
                flags.put("m", "pe.flag.m");
                return flags;
            }

            @Override
            public void execute(CommandContext context) {
            }
        };
        // A value ends at the next flag; a value whose permission the sender lacks is dropped.
        assertEquals(Map.of("m", "5", "s", true), flagged.parseFlags(Bukkit.getConsoleSender(), "x -m 5 -s".split(" ")));
        // Pat lacks pe.flag.m, so m is dropped while s stays.
        assertEquals(Map.of("s", true), flagged.parseFlags(pat, "x -m 5 -s".split(" ")));
    }
}
