/*
 * Exercises the plug-in's item code inside a StandInServer running in this JVM, with two players
 * who join once for the whole class. Work that touches server state goes through onMain, which
 * schedules a callable on the server scheduler and blocks the test thread on a future until it
 * finishes, so results and exceptions come back to the test. click builds an InventoryClickEvent
 * on slot 0, dispatches it on that thread and reports whether a listener cancelled it, which is
 * how the tests tell a click the plug-in handled from one it left to the server. Later tests cover
 * config-built items, slot lists, view requirements, item tags and requirement parsing.
 */
package com.obsavex.playereconomy;

import static org.junit.jupiter.api.Assertions.*;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.bank.BankNote;
import com.obsavex.playereconomy.itemmeta.*;
import com.obsavex.playereconomy.expansion.item.ItemProviderExpansion;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.manager.ExpansionManager;
import com.obsavex.playereconomy.menu.requirement.*;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.ItemMetaUtil;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.block.banner.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.potion.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** In process: inventory clicks have no console word. */
class ItemsTest {

    /**
     * JUnit fills this static folder once for the class, so the server started below and every
     * test share the same data directory.
     */
    @TempDir
    static Path folder;
    /**
     * Shared by all tests and stopped only in stop, so state one test leaves behind, such as
     * inventories, registered expansions and balances, is seen by the next.
     */
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // Loads the plug-in from its compiled classes in target/classes, so they must be built
        // before these tests run.
        server = StandInServer.start(folder.toFile(), new File("target/classes"), true);
        // Both players stay online for every test, and player() looks them up by these names.
        server.run("join Alice");
        server.run("join Bob");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static <T> T onMain(Callable<T> work) throws Exception {
        // The future carries the callable's result or its throwable back across threads; get
        // rethrows a failure wrapped in ExecutionException, which fails the test.
        CompletableFuture<T> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(PlayerEconomy.getInstance(), () -> {
            try {
                done.complete(work.call());
            } catch (Throwable t) {
                // Throwable is caught, not just Exception, so assertion errors also complete the
                // future; an uncaught error would leave it unfinished and get would wait forever.
                done.completeExceptionally(t);
            }
        });
        return done.get();
    }

    static Player player(String name) {
        // Throws NoSuchElementException when no online player has exactly this name, matched with
        // case.
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    static ConfigurationSection yaml(String text) throws Exception {
        // Parses the text into a root section; malformed YAML throws from loadFromString.
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        return config;
    }

    static ItemStack note(Player player, double value, int amount) {
        // setAmount changes only the stack count; the merge test below shows value() counting
        // every note in the stack.
        ItemStack note = new BankNote(null).createNote(player, value);
        note.setAmount(amount);
        return note;
    }

    /** Fires a click of the cursor on slot 0 of the player's inventory; returns whether it was cancelled. */
    static boolean click(Player player, ItemStack cursor, InventoryAction action) throws Exception {
        boolean cancelled = onMain(() -> {
            InventoryClickEvent event = new InventoryClickEvent(player, player.getInventory(), 0, action, cursor);
            Bukkit.getPluginManager().callEvent(event);
            return event.isCancelled();
        });
        // Bukkit logs "Could not pass event" when a listener throws instead of failing the call,
        // so the output check turns such an exception into a failure; since the output is never
        // cleared, one earlier listener error fails every later click as well.
        assertFalse(server.output().stream().anyMatch(line -> line.contains("Could not pass event")), String.join("\n", server.output()));
        return cancelled;
    }

    static double value(ItemStack stack) {
        // getBalance is given the stack count, so the result covers all notes in the stack, not a
        // single one.
        return new BankNote(stack).getBalance(stack.getAmount());
    }

    @Test
    void mergesNoteOnCursorIntoNoteStackOncePerTenTicks() throws Exception {
        Player alice = player("Alice");
        // Slot 0 gets two notes worth 5 each and the cursor holds two notes worth 3 each, both
        // built on the main thread.
        ItemStack cursor = onMain(() -> {
            alice.getInventory().setItem(0, note(alice, 5, 2));
            return note(alice, 3, 2);
        });
        // Cancelled means the plug-in handled the click itself: it folds one note from the cursor
        // into the slot, 2 x 5 + 3 = 13, leaving a single note in the slot and one on the cursor.
        assertTrue(click(alice, cursor, InventoryAction.PLACE_ALL));
        ItemStack merged = alice.getInventory().getItem(0);
        assertEquals(1, merged.getAmount());
        assertEquals(13, value(merged));
        // The display name ends with the merged total in brackets, so the name is rebuilt along
        // with the value.
        assertTrue(merged.getItemMeta().getDisplayName().endsWith("(13)"), merged.toString());
        assertEquals(1, cursor.getAmount());
        // Within 10 ticks: left to the server.
        assertFalse(click(alice, cursor, InventoryAction.PLACE_ALL));
        assertEquals(13, value(alice.getInventory().getItem(0)));
        // Eleven ticks is past the ten-tick window, so the next click merges again: 13 + 3 = 16,
        // and the cursor's last note is used up.
        server.waitTicks(11);
        assertTrue(click(alice, cursor, InventoryAction.PLACE_ALL));
        assertEquals(16, value(alice.getInventory().getItem(0)));
        assertEquals(0, cursor.getAmount());
    }

    @Test
    void leavesOtherClicksToTheServer() throws Exception {
        Player bob = player("Bob");
        ItemStack note = onMain(() -> note(bob, 5, 1));
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        bob.getInventory().setItem(0, note);
        // A non-note cursor, an empty cursor given as null or air, a half pickup, a note onto a
        // non-note item and a note onto an empty slot are all left uncancelled.
        assertFalse(click(bob, diamond, InventoryAction.SWAP_WITH_CURSOR));
        assertFalse(click(bob, null, InventoryAction.PICKUP_ALL));
        assertFalse(click(bob, new ItemStack(Material.AIR), InventoryAction.PICKUP_ALL));
        assertFalse(click(bob, note.clone(), InventoryAction.PICKUP_HALF));
        bob.getInventory().setItem(0, diamond);
        assertFalse(click(bob, note.clone(), InventoryAction.SWAP_WITH_CURSOR));
        bob.getInventory().setItem(0, null);
        assertFalse(click(bob, note.clone(), InventoryAction.PLACE_ALL));
        // The note placed in slot 0 still reads 5, so none of these clicks changed its value.
        assertEquals(5, value(note));
    }

    @Test
    void buildsConfiguredItemWithBaseKeys() throws Exception {
        EconomyManager manager = EconomyManager.getInstance();
        // Colour codes written with & become section-sign codes, the escaped newline in the first
        // lore entry splits it into two lines, and the unknown flag is skipped while the valid
        // ones are kept.
        ItemStack item = onMain(() -> manager.createConfigItem(yaml("""
                material: diamond_sword
                amount: 3
                name: "&aShiny"
                lore: ["one\\ntwo", "three"]
                glowing: true
                enchantments: ["sharpness:5"]
                item-flags: [HIDE_ATTRIBUTES, NO_SUCH_FLAG, HIDE_UNBREAKABLE]
                unbreakable: true
                custom-model-data: 7
                """), false));
        ItemMeta expected = new ItemStack(Material.DIAMOND_SWORD).getItemMeta();
        expected.setDisplayName("\u00A7aShiny");
        expected.setLore(List.of("one", "two", "three"));
        expected.addEnchant(Enchantment.UNBREAKING, 1, true);
        expected.addEnchant(Enchantment.SHARPNESS, 5, true);
        expected.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
        expected.setUnbreakable(true);
        expected.setCustomModelData(7);
        assertEquals(Material.DIAMOND_SWORD, item.getType());
        assertEquals(3, item.getAmount());
        assertEquals(expected, item.getItemMeta());
        // A material name that neither the server nor any registered provider knows gives null
        // instead of an item.
        assertNull(onMain(() -> manager.createConfigItem(yaml("material: NO_SUCH_THING"), false)));
        // A provider's item is kept though a later provider knows no such key.
        class Gems extends ExpansionManager.Expansion implements ItemProviderExpansion {
            Gems() { super("PlayerEconomy"); }
            public ItemStack getItem(String key) { return key.equals("gem") ? new ItemStack(Material.EMERALD) : null; }
        }
        class NoGems extends Gems { public ItemStack getItem(String key) { return null; } }
        ExpansionManager expansions = (ExpansionManager) PlayerEconomy.getInstance().getExpansionRegistry();
        // Both providers are registered on the shared manager and never removed, so they stay
        // active for the later tests in this class.
        expansions.registerExpansion(new Gems());
        expansions.registerExpansion(new NoGems());
        // gem is not a material name, so this item can only come from the providers registered
        // above.
        assertEquals(Material.EMERALD, onMain(() -> manager.createConfigItem(yaml("material: gem"), false)).getType());
    }

    @Test
    void buildsTypeSpecificMetas() throws Exception {
        EconomyManager manager = EconomyManager.getInstance();
        // The owner name and the texture value are read back from the meta's toString text.
        ItemMeta skull = onMain(() -> manager.createConfigItem(yaml("material: PLAYER_HEAD\nowner: Notch\ntexture: abc"), false)).getItemMeta();
        assertTrue(skull.toString().contains("getName=Notch") && skull.toString().contains("value=abc"), skull.toString());

        PotionMeta potion = (PotionMeta) new ItemStack(Material.POTION).getItemMeta();
        // extended is true and upgraded false, matching extended: true in the YAML; the effect
        // keys build one custom Speed effect of 200 ticks at amplifier 1.
        potion.setBasePotionData(new PotionData(PotionType.SWIFTNESS, true, false));
        potion.addCustomEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1), true);
        assertEquals(potion, onMain(() -> manager.createConfigItem(yaml(
                "material: POTION\npotion: SWIFTNESS\nextended: true\neffect: speed\nduration: 200\namplifier: 1"), false)).getItemMeta());

        BannerMeta banner = (BannerMeta) new ItemStack(Material.WHITE_BANNER).getItemMeta();
        // Each entry under patterns, whatever its key, gives one pattern from its dye and pattern
        // names, written here in lower case.
        banner.addPattern(new Pattern(DyeColor.RED, PatternType.STRIPE_TOP));
        assertEquals(banner, onMain(() -> manager.createConfigItem(yaml(
                "material: WHITE_BANNER\npatterns:\n  a: {dye: red, pattern: stripe_top}"), false)).getItemMeta());

        LeatherArmorMeta leather = (LeatherArmorMeta) new ItemStack(Material.LEATHER_BOOTS).getItemMeta();
        leather.setColor(Color.fromRGB(255, 0, 128));
        // The colour is read as comma-separated red, green and blue, with or without spaces after
        // the commas.
        assertEquals(leather, onMain(() -> manager.createConfigItem(yaml("material: LEATHER_BOOTS\ncolor: 255, 0, 128"), false)).getItemMeta());
        assertEquals(leather, onMain(() -> manager.createConfigItem(yaml("material: LEATHER_BOOTS\ncolor: '255,0,128'"), false)).getItemMeta());
        leather.setColor(Color.fromRGB(255, 0, 0));
        // With '255' alone only red is given, and green and blue come out 0.
        assertEquals(leather, onMain(() -> manager.createConfigItem(yaml("material: LEATHER_BOOTS\ncolor: '255'"), false)).getItemMeta());
    }

    @Test
    void viewRequirementsTheViewerFailsGiveNoSlots() throws Exception {
        // Slots 1 to 3 and 7 are guarded by one permission check, and %s sets whether that check
        // is inverted.
        String items = "items:\n  gold:\n    material: GOLD_INGOT\n    slots: ['1-3', '7']\n    view-requirements:\n"
                + "      a: {type: has permission, permission: no.such.node, inverted: %s}\n";
        Player alice = player("Alice");
        // The player lacks the node, so the requirement fails and no slot is given; inverting it
        // makes it pass and all four slots come back in order.
        assertEquals(List.of(), onMain(() -> ItemMetaUtil.loadItemsForPlayer(yaml(items.formatted(false)), "items.gold.slot", alice)));
        // The path ends in .slot, yet the numbers come from the item's slots list.
        assertEquals(List.of(1, 2, 3, 7), onMain(() -> ItemMetaUtil.loadItemsForPlayer(yaml(items.formatted(true)), "items.gold.slot", alice)));
    }

    @Test
    void pluginTagsAreFoundAndReadBack() throws Exception {
        ConfigurationSection section = yaml("material: STONE");
        // The second argument decides whether the plug-in's default tag is written: true here,
        // false in the next call.
        ItemStack tagged = onMain(() -> EconomyManager.getInstance().createConfigItem(section, true));
        assertTrue(ItemMetaUtil.hasNbtTag(tagged));
        assertFalse(ItemMetaUtil.hasNbtTag(onMain(() -> EconomyManager.getInstance().createConfigItem(section, false))));
        // Bank notes carry their own tag, not the default one.
        assertFalse(ItemMetaUtil.hasNbtTag(onMain(() -> note(player("Alice"), 2, 1))));
        // setTag returns the tagged stack, and tag values are strings read back exactly as
        // written.
        ItemStack stack = ItemMetaUtil.nbtTagChecker.setTag(new ItemStack(Material.STONE), "price", "12.5");
        assertEquals("12.5", ItemMetaUtil.nbtTagChecker.getTag(stack, "price"));
        assertFalse(ItemMetaUtil.nbtTagChecker.hasTag(stack, "other"));
        // The meta the base applier returns carries the tags it wrote.
        ItemStack stone = new ItemStack(Material.STONE), check = new ItemStack(Material.STONE);
        // 'price:3' splits at the colon into key price and value 3; putting the meta on the
        // separate stack check means its tags can only come from the returned meta.
        check.setItemMeta(onMain(() -> new BaseMetaApplier().apply(new MetaApplier.ApplyContext(null, stone, null, null, true), stone.getItemMeta(), yaml("nbt-data: ['price:3']"))));
        assertTrue(ItemMetaUtil.hasNbtTag(check) && "3".equals(ItemMetaUtil.nbtTagChecker.getTag(check, "price")));
    }

    // The rules the jobs rest on.

    @Test
    void slotRanges() throws Exception {
        // Ranges include both ends, so 3-5 gives 3, 4 and 5.
        assertEquals(List.of(3, 4, 5), EconomyUtils.parseRange("3-5"));
        assertEquals(List.of(7), EconomyUtils.parseRange("7"));
        // A reversed range, a leading dash, a non-number and an empty string each give an empty
        // list instead of an error.
        for (String bad : new String[]{"5-3", "-5", "x", ""}) assertEquals(List.of(), EconomyUtils.parseRange(bad), bad);
        // Section a uses a single slot key, b is air, and c has no material at all.
        ConfigurationSection section = yaml("a: {material: STONE, slot: 4}\nb: {material: AIR, slots: [1]}\nc: {slots: ['0-1', '9']}");
        assertEquals(List.of(4), ItemMetaUtil.loadItems(section, "a.slot"));
        // Air gives no slots even with a slot list, while c, having no material, still gets its
        // slots.
        assertEquals(List.of(), ItemMetaUtil.loadItems(section, "b.slot"));
        assertEquals(List.of(0, 1, 9), ItemMetaUtil.loadItems(section, "c.slot"));
    }

    @Test
    void requirementTypesByName() throws Exception {
        // Names match ignoring case, with spaces and underscores treated alike; a near miss such
        // as has_moneys gives null.
        assertEquals(RequirementType.HAS_MONEY, RequirementType.fromName("has money"));
        assertEquals(RequirementType.HAS_PERMISSION, RequirementType.fromName("Has_Permission"));
        assertEquals(RequirementType.STRING_EQUALS, RequirementType.fromName("STRING EQUALS"));
        assertNull(RequirementType.fromName("has_moneys"));
        // A null section gives null, not an empty list.
        assertNull(RequirementType.loadRequirements(null));
        List<Requirement> loaded = onMain(() -> RequirementType.loadRequirements(yaml(
                "a: {type: string equals}\nb: {type: nothing}\nc: {type: has money}\nd: {amount: 1}\ne: has money")));
        // Only a and c load, in section order: b names no known type, d has no type, and e is a
        // plain value instead of a section.
        assertEquals(List.of(StringEqualsRequirement.class, MoneyRequirement.class), loaded.stream().map(Object::getClass).toList());
    }

    @Test
    void requirementsAreInvertedAlsoWhenCached() throws Exception {
        Player alice = player("Alice");
        // The live balance is read through Vault so the money requirement can ask for one more
        // than the player holds.
        double balance = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider().getBalance(alice);
        for (boolean inverted : new boolean[]{false, true}) {
            String inv = "inverted: " + inverted + "\n";
            // As written, each requirement fails for this player: a permission they lack, a
            // balance one above theirs, and their own name, from %player%, compared with Bob.
            for (Requirement r : onMain(() -> List.of(
                    new PermissionRequirement(yaml(inv + "permission: no.such.node")),
                    new MoneyRequirement(yaml(inv + "amount: " + (balance + 1))),
                    new StringEqualsRequirement(yaml(inv + "input: '%player%'\noutput: Bob"))))) {
                // The second evaluate is the cached path, so inversion must hold on both calls;
                // each result equals the inverted flag.
                assertEquals(inverted, onMain(() -> r.evaluate(alice)), r + " " + inv);
                assertEquals(inverted, onMain(() -> r.evaluate(alice)), "cached " + r + " " + inv);
            }
            // Here the input matches, so the result is the opposite of the flag, which shows
            // inversion flips a pass as well as a fail.
            assertEquals(!inverted, onMain(() -> new StringEqualsRequirement(yaml(inv + "input: '%player%'\noutput: Alice")).evaluate(alice)));
        }
    }

    @Test
    void tagKeys() {
        var tags = ItemMetaUtil.nbtTagChecker;
        // A null type gives the default itemtag_item key, a type is lower-cased behind itemtag_, a
        // namespaced name keeps only the part after the colon, and a name with a space gives null
        // instead of throwing.
        assertEquals("playereconomy:itemtag_item", String.valueOf(tags.createKey(null)));
        assertEquals("playereconomy:itemtag_bank_note", String.valueOf(tags.createKey("BANK_NOTE")));
        assertEquals("playereconomy:price", String.valueOf(tags.createKey("shop:price")));
        assertNull(tags.createKey("not valid"));
    }
}
