/*
 * Runs one in-process StandInServer for the whole class and fires Bukkit events directly, to check
 * jobs the console cannot trigger: removing tagged items, capturing awaited chat, dropping cached
 * languages on quit, the update check and loading libraries. start writes a config with
 * attempt-detect-lang on, joins Steve and Anna, Anna with fr_fr, and waits 20 ticks. All tests
 * share that server, its players and its output. Work that touches inventories or events goes
 * through onMain, which schedules it on the server's main thread and blocks until it is done.
 * quitDropsTheCachedLanguage makes Anna quit, and no other test here uses her.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.*;

import com.obsavex.playereconomy.language.LanguageStore;
import com.obsavex.playereconomy.libs.Library;
import com.obsavex.playereconomy.libs.loader.LibraryManager;
import com.obsavex.playereconomy.listener.player.ChatWaitListener;
import com.obsavex.playereconomy.utils.ItemMetaUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The framework's jobs that need events the console cannot fire, on an in-process stand-in server. */
class FrameworkEventsTest {

    /**
     * Static, so the folder lasts for the whole class and is not replaced for each test.
     */
    @TempDir
    static Path folder;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createDirectories(folder.resolve("plugins/PlayerEconomy"));
        Files.writeString(data.resolve("config.yml"), Files.readString(Path.of("target/classes/configuration/config.yml"))
                .replace("attempt-detect-lang: false", "attempt-detect-lang: true"));
        server = StandInServer.start(folder.toFile(), new File("target/classes"), true);
        List.of("join Steve", "join Anna fr_fr").forEach(server::run);
        server.waitTicks(20);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static Player player(String name) {
        // The cast relies on the name having joined in start.
        return (Player) Bukkit.getServer().getOfflinePlayer(name);
    }

    private static void onMain(Runnable work) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The future carries completion back to the test thread. If work throws, complete is never
        // reached and get fails with a timeout after ten seconds.
        Bukkit.getScheduler().runTask(PlayerEconomy.getInstance(), () -> {
            work.run();
            done.complete(null);
        });
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void taggedItemsAreRemovedOnOpenPickupAndDrop() throws Exception {
        Player steve = player("Steve");
        PlayerInventory inventory = steve.getInventory();
        // setTag marks the paper as a tagged item. The stone stays plain and must survive every
        // event.
        ItemStack tagged = ItemMetaUtil.nbtTagChecker.setTag(new ItemStack(Material.PAPER), null, null), plain = new ItemStack(Material.STONE);
        Item droppedTagged = steve.getWorld().dropItemNaturally(steve.getLocation(), tagged), droppedPlain = steve.getWorld().dropItemNaturally(steve.getLocation(), plain);
        // The pickup event carries the plain dropped item, yet the tagged paper in slot 0 must
        // still go, so the whole inventory is checked, not only the item picked up.
        for (Event event : List.of(new InventoryOpenEvent(steve), new EntityPickupItemEvent(steve, droppedPlain))) {
            onMain(() -> {
                // Both slots are refilled before each event, so the second round cannot pass
                // because of what the first one removed.
                inventory.setItem(0, tagged);
                inventory.setItem(1, plain);
                Bukkit.getPluginManager().callEvent(event);
            });
            // Five ticks let any scheduled removal run before the slots are checked.
            server.waitTicks(5);
            assertTrue(inventory.getItem(0) == null && inventory.getItem(1) != null, event.getEventName());
        }
        assertTrue(server.output().contains("[Steve] (inventory updated)"));
        // Each drop event is fired with its own item. Only the tagged one must end up invalid,
        // that is, removed from the world.
        onMain(() -> List.of(droppedTagged, droppedPlain).forEach(item -> Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(steve, item))));
        assertTrue(!droppedTagged.isValid() && droppedPlain.isValid());
    }

    @Test
    void awaitedChatGoesToThePredicateAndTheCancelWordEndsTheWait() throws Exception {
        Player steve = player("Steve");
        List<String> seen = new CopyOnWriteArrayList<>();
        // The predicate records each line and accepts only yes. The last argument runs if the wait
        // is cancelled.
        onMain(() -> ChatWaitListener.waitForChat(steve, "Type yes", input -> seen.add(input) && input.equals("yes"), () -> seen.add("(cancelled)")));
        // A rejected line keeps the wait; an accepted one ends it. Neither is broadcast.
        server.run("chat Steve no");
        server.run("chat Steve yes");
        // Sent after the wait has ended, so it reaches chat as a normal message.
        server.run("chat Steve free");
        assertEquals(List.of("no", "yes"), seen);
        List<String> out = server.output();
        assertTrue(out.contains("[Steve] Type yes") && out.contains("<Steve> free"), String.join("\n", out));
        assertFalse(out.contains("<Steve> no") || out.contains("<Steve> yes"), String.join("\n", out));

        // This predicate records and accepts every line. CANCEL must therefore be checked before
        // the predicate, since seen gets only the cancel marker and no CANCEL entry.
        onMain(() -> ChatWaitListener.waitForChat(steve, "Type again", input -> seen.add(input), () -> seen.add("(cancelled)")));
        server.run("chat Steve CANCEL");
        server.run("chat Steve later");
        assertEquals(List.of("no", "yes", "(cancelled)"), seen);
        out = server.output();
        assertTrue(out.contains("[Steve] [Economy] Cancelled.") && out.contains("<Steve> later") && !out.contains("<Steve> CANCEL"));
    }

    @Test
    void quitDropsTheCachedLanguage() {
        Player anna = player("Anna");
        // fr_fr was cached at Anna's join because attempt-detect-lang is on. After the quit, the
        // lookup must return null.
        assertEquals("fr_fr", LanguageStore.getLanguage(anna.getUniqueId()));
        server.run("quit Anna");
        assertNull(LanguageStore.getLanguage(anna.getUniqueId()));
    }

    @Test
    void sameVersionIsNotAnnounced() {
        // Waits 20 more ticks for the version check. No standin.latest-version is set here, so
        // neither notice may appear.
        server.waitTicks(20);
        assertFalse(server.output().stream().anyMatch(line -> line.contains("is out!") || line.contains("Cannot check for updates")));
    }

    /** Fetched, relocated and loaded with its compile dependencies; an unreachable repository is logged. */
    @Test
    void librariesAreFetchedRelocatedAndLoaded() throws Exception {
        Path repository = folder.resolve("repository");
        // Sets the repository folder before anything is published into it. The URL handed to the
        // builders comes from playereconomy.library-url.
        System.setProperty("standin.library-dir", repository.toString());
        // demo depends on demo-dep at compile scope and on test-only at test scope. Each pom also
        // lists managed only under dependencyManagement. Only demo-dep's resource is expected to
        // be loaded.
        publish(repository, "demo", "demo/a.txt", dependency("demo-dep", "") + dependency("test-only", "<scope>test</scope>"));
        publish(repository, "demo-dep", "demo/dep/b.txt", "");
        String url = System.getProperty("playereconomy.library-url");
        PlayerEconomy plugin = PlayerEconomy.getInstance();
        // The group is written org{}example while publish uses the folder org/example, so the
        // fetch only works if the builder turns {} into a path separator. The relocation moves
        // demo and its dep subpackage.
        Library demo = lib("org{}example", "demo", "1.0", url).jarSuffix("-relocated.jar").resolveTransitiveDependencies(true)
                .relocate("demo", "com.obsavex.playereconomy.relocate.demo").build();
        LibraryManager manager = LibraryManager.create(plugin, "test-libraries");
        // gone's repository refuses connections, as the ConnectException checked below shows. It
        // is loaded first, and its failure must not stop demo from loading.
        List.of(lib("org{}example", "gone", "1.0", "http://127.0.0.1:1/").build(), demo).forEach(manager::loadLibrary);

        assertTrue(manager.hasDownloadedLibraries());
        ClassLoader loader = plugin.getClazzLoader();
        assertNotNull(loader.getResource("com/obsavex/playereconomy/relocate/demo/a.txt"));
        assertNotNull(loader.getResource("com/obsavex/playereconomy/relocate/demo/dep/b.txt"));
        // The old path is gone, so the jar was rewritten rather than added unchanged.
        assertNull(loader.getResource("demo/a.txt"));
        // The start fetched only Javalin (which the stand-in host lacks): the plug-in carries the others.
        List<String> failed = server.output().stream().filter(line -> line.startsWith("[PlayerEconomy] Cannot load the library ")).toList();
        // Splitting on spaces gives [PlayerEconomy], Cannot, load, the, library, and then the name
        // at index 5.
        assertEquals(List.of("Javalin", "gone"), failed.stream().map(line -> line.split(" ")[5]).toList(), String.join("\n", failed));
        assertTrue(failed.get(1).contains("gone from http://127.0.0.1:1/: java.net.ConnectException"), failed.get(1));
    }

    private static Library.Builder lib(String group, String artifact, String version, String repository) {
        return Library.builder().groupId(group).artifactId(artifact).version(version).repository(repository);
    }

    private static void publish(Path repository, String artifact, String resource, String dependencies) throws Exception {
        // Lays out the repository path for version 1.0 with a jar holding one entry and a pom
        // listing the given dependencies.
        Path dir = Files.createDirectories(repository.resolve("org/example/" + artifact + "/1.0"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve(artifact + "-1.0.jar")))) {
            jar.putNextEntry(new JarEntry(resource));
            jar.write(artifact.getBytes());
        }
        Files.writeString(dir.resolve(artifact + "-1.0.pom"), "<project><dependencies>" + dependencies
                + "</dependencies><dependencyManagement><dependencies>" + dependency("managed", "") + "</dependencies></dependencyManagement></project>");
    }

    private static String dependency(String artifact, String more) {
        return "<dependency><groupId>org.example</groupId><artifactId>" + artifact + "</artifactId><version>1.0</version>" + more + "</dependency>";
    }
}
