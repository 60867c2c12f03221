/*
 * Drives the plug-in through whole server starts in temporary folders and checks how its
 * config.yml and language files are laid down, merged with newer copies, reloaded and rendered.
 * Each test writes files under plugins/PlayerEconomy, starts StandIn or StandInServer, sends
 * console commands, then reads back the YAML on disk or the captured output lines. The copies in
 * target/classes/configuration are the expected defaults, and tests build their variants from them
 * by plain text replacement. Replies that may come from asynchronous work are matched with
 * awaitAnywhere rather than at a fixed place in the output.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsavex.playereconomy.api.eco.EConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The configuration host, config updates, language files and messages, on the stand-in server.
 */
class ConfigTest {

    /**
     * Built copies of the bundled files. Every replace call in these tests needs its from-text,
     * such as number-format-short: false, to stay present in them, or the edit silently does
     * nothing.
     */
    private static final Path DEFAULTS = Path.of("target/classes/configuration");

    @Test
    void firstStartDownloadsNextKeepsFilesAndRestoresDeletedOnes(@TempDir Path folder) throws Exception {
        Path data = folder.resolve("plugins/PlayerEconomy");
        // The first start finds an empty folder and must write both files byte for byte equal to
        // the defaults.
        StandIn.start(folder).close();
        assertEquals(Files.readString(DEFAULTS.resolve("config.yml")), Files.readString(data.resolve("config.yml")));
        assertEquals(Files.readString(DEFAULTS.resolve("lang/en_us.yml")), Files.readString(data.resolve("lang/en_us.yml")));
        // A user edit that differs from the defaults, so a later overwrite by the plug-in would
        // show up in the comparison below.
        String mine = Files.readString(data.resolve("config.yml")).replace("number-format-short: false", "number-format-short: true");
        Files.writeString(data.resolve("config.yml"), mine);
        // Only the language file goes missing, so the second start must restore that file and
        // leave the edited config as it is.
        Files.delete(data.resolve("lang/en_us.yml"));
        StandIn.start(folder).close();
        assertEquals(mine, Files.readString(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("lang/en_us.yml")));
    }

    /**
     * In this JVM: nothing in the plug-in blacklists a path, so the test does it through the API as
     * another plug-in would.
     */
    @Test
    void higherConfigVersionMergesNewKeysKeepsValuesAndSkipsBlacklisted(@TempDir Path folder, @TempDir Path host) throws Exception {
        // createDirectories returns the lang folder, so getParent yields the data folder, with
        // lang already in place.
        Path data = Files.createDirectories(folder.resolve("plugins/PlayerEconomy/lang")).getParent();
        String config = Files.readString(DEFAULTS.resolve("config.yml")), lang = Files.readString(DEFAULTS.resolve("lang/en_us.yml"));
        Files.writeString(data.resolve("config.yml"), config.replace("number-format-short: false", "number-format-short: true"));
        Files.writeString(data.resolve("lang/en_us.yml"), lang);
        Files.createDirectories(host.resolve("lang"));
        // The host folder holds the newer files: config-version 2 with two extra settings keys,
        // one of which is blacklisted below.
        Files.writeString(host.resolve("config.yml"), config.replace("config-version: 1", "config-version: 2")
                .replace("  lang: en_us", "  lang: en_us\n  new-key: added\n  secret: hidden"));
        Files.writeString(host.resolve("lang/en_us.yml"), lang + "  new-message: \"%prefix% new\"\n");
        // Registered before the server starts, so the blacklist is in place when the merge runs;
        // the assertions expect settings.secret to be left out.
        EConfig.apis.add(c -> c.addConfigBlacklist("config.yml", List.of("settings.secret")));
        // The property stays set for the rest of this JVM.
        System.setProperty("standin.config-dir", host.toString());
        // Start and stop at once: the files are read only after stop, so the merge has to finish
        // within that span.
        StandInServer.start(folder.toFile(), new File("target/classes"), true).stop();

        // Expected result: the new version number and new key arrive, the user's true survives,
        // and the blacklisted key is absent.
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(2, merged.getInt("config-version"));
        assertEquals("added", merged.getString("settings.new-key"));
        assertTrue(merged.getBoolean("settings.number-format-short"));
        assertFalse(merged.contains("settings.secret"));
        // The appended line has two leading spaces, so it nests under the last top-level section
        // of the file, which is why it is read as lang.new-message.
        assertEquals("%prefix% new", YamlConfiguration.loadConfiguration(data.resolve("lang/en_us.yml").toFile()).getString("lang.new-message"));
    }

    @Test
    void messagesComeFromSettingsLangElseEnglishWithLogLine(@TempDir Path folder) throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/PlayerEconomy/lang")).getParent();
        String config = Files.readString(DEFAULTS.resolve("config.yml"));
        Files.writeString(data.resolve("config.yml"), config.replace("lang: en_us", "lang: fr_fr"));
        // A small French file with only three keys. With number-format-short off, 1500 is shown as
        // 1,500.
        Files.writeString(data.resolve("lang/fr_fr.yml"), "lang:\n  prefix: '[Eco]'\n  given-money: '%prefix% Donné %amount% à %player%.'\n  reloaded: '%prefix% Rechargé.'\n");
        try (StandIn server = StandIn.start(folder)) {
            server.send("join Steve", "playereconomy give Steve 1500");
            awaitAnywhere(server, "[Eco] Donné 1,500 à Steve.");
            // Naming a language that has no file while the server runs makes the reload fall back
            // to English and log the notice.
            Files.writeString(data.resolve("config.yml"), config.replace("lang: en_us", "lang: xx_yy"));
            server.send("playereconomy reload");
            awaitAnywhere(server, "Language file not found! Using default language file.");
            awaitAnywhere(server, "Reloaded.");
            server.send("playereconomy give Steve 1500");
            // With the fallback in force, the reply uses the English default text and its colour
            // codes.
            awaitAnywhere(server, "§7Gave §a1,500 §7to §aSteve§7.");
        }
        // Offline, a deleted file that cannot be fetched again leaves the other files loaded.
        Files.writeString(data.resolve("config.yml"), config.replace("lang: en_us", "lang: fr_fr"));
        // The config URL points at a local address that cannot be reached, so the English file
        // deleted below cannot be fetched again.
        try (StandIn server = StandIn.start(folder, "-Dplayereconomy.config-url=http://127.0.0.1:9/")) {
            // Deleted after the start, so it is the reload, not the start, that tries and fails to
            // restore it.
            Files.delete(data.resolve("lang/en_us.yml"));
            server.send("join Steve", "playereconomy reload");
            awaitAnywhere(server, "[Eco] Rechargé.");
            server.send("playereconomy give Steve 5");
            awaitAnywhere(server, "[Eco] Donné 5 à Steve.");
        }
    }

    /**
     * Checks rendering: & codes become § codes, a &#RRGGBB colour becomes the §x sequence, and
     * amounts go through the number format, so 12.5 shows as 12.50, and 1500 as 1,500, or 1.50k in
     * short form.
     */
    @Test
    void messagesShowPrefixColoursAndFormattedAmounts(@TempDir Path folder) throws Exception {
        try (StandIn server = StandIn.start(folder)) {
            server.send("join Steve", "playereconomy give Steve 1500", "playereconomy give Steve 12.5");
            awaitAnywhere(server, "§8[§aEconomy§8]§r §7Gave §a1,500 §7to §aSteve§7.");
            awaitAnywhere(server, "[Steve] [Economy] 12.50 was added to your balance.");
            Path data = folder.resolve("plugins/PlayerEconomy");
            Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml")).replace("number-format-short: false", "number-format-short: true"));
            // Swaps the prefix for a hex colour. The expected reply shows it as §x followed by
            // each hex digit, lowercase, with its own §.
            Files.writeString(data.resolve("lang/en_us.yml"), Files.readString(data.resolve("lang/en_us.yml")).replace("&8[&aEconomy&8]", "&#FF8800[Eco]"));
            server.send("playereconomy reload");
            awaitAnywhere(server, "Reloaded.");
            server.send("playereconomy give Steve 1500");
            awaitAnywhere(server, "§x§f§f§8§8§0§0[Eco]§r §7Gave §a1.50k §7to");
        }
    }

    /**
     * A YAML error in one file is logged with that file's path, without the .yml ending, and the
     * other files still load.
     */
    @Test
    void fileWithYamlErrorIsNamedAndTheRestLoad(@TempDir Path folder) throws Exception {
        Path lang = Files.createDirectories(folder.resolve("plugins/PlayerEconomy/lang"));
        // The unclosed quote makes de_de.yml fail to parse at start.
        Files.writeString(lang.resolve("de_de.yml"), "lang:\n  prefix: \"unclosed\n");
        try (StandIn server = StandIn.start(folder)) {
            server.await("Error loading lang/de_de!");
            server.send("join Steve", "playereconomy give Steve 5");
            awaitAnywhere(server, "§8[§aEconomy§8]§r §7Gave §a5 §7to");
            // A file that breaks on reload keeps what it held before.
            Files.writeString(lang.resolve("en_us.yml"), "lang: [\n");
            server.send("playereconomy reload");
            awaitAnywhere(server, "Error loading lang/en_us!");
            awaitAnywhere(server, "Reloaded.");
            server.send("playereconomy give Steve 7");
            awaitAnywhere(server, "§8[§aEconomy§8]§r §7Gave §a7 §7to");
        }
    }

    /**
     * Waits for a line anywhere in the output: replies sent from async tasks may come after the
     * line that StandIn.send awaits.
     */
    private static void awaitAnywhere(StandIn server, String text) throws InterruptedException {
        // Polls up to 150 times at 200 ms, about 30 seconds, then checks once more so that a
        // failure message lists the whole output.
        for (int i = 0; i < 150 && server.output().stream().noneMatch(line -> line.contains(text)); i++) Thread.sleep(200);
        assertTrue(server.output().stream().anyMatch(line -> line.contains(text)), "No \"" + text + "\" in:\n" + String.join("\n", server.output()));
    }
}
