/*
 * Static helpers that build, name, tag and clean Bukkit item stacks from configuration sections.
 * createItem resolves an item first through the registered item provider expansions and then
 * through vanilla materials. It then passes the meta through the ordered metaHandlers list, where
 * each applier whose meta type matches applies its part of the section. readItemList and
 * loadItemsForPlayer turn slot entries into index lists and drop them when the parent section's
 * view requirements fail. Most helpers read ConfigLoader's config on every call, so settings
 * changes take effect without rebuilding anything here.
 */
package com.obsavex.playereconomy.utils;

import com.google.common.collect.ImmutableMultimap;
import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.expansion.ExpansionRegistry;
import com.obsavex.playereconomy.api.utils.PaperUtils;
import com.obsavex.playereconomy.menu.requirement.RequirementType;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.expansion.item.ItemProviderExpansion;
import com.obsavex.playereconomy.itemmeta.BannerMetaApplier;
import com.obsavex.playereconomy.itemmeta.BaseMetaApplier;
import com.obsavex.playereconomy.itemmeta.LeatherArmorMetaApplier;
import com.obsavex.playereconomy.itemmeta.MetaApplier;
import com.obsavex.playereconomy.itemmeta.PotionMetaApplier;
import com.obsavex.playereconomy.itemmeta.SkullMetaApplier;
import com.obsavex.playereconomy.itemmeta.tags.TagHandler;
import com.obsavex.playereconomy.utils.text.ColorFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemMetaUtil {

    /**
     * Built once when the class initialises, from whatever PlayerEconomy.getInstance() returns at
     * that moment; hasNbtTag, cleanInventory and cloneStripped all go through this one handler.
     */
    public static final TagHandler<?> nbtTagChecker = TagHandler.create(PlayerEconomy.getInstance());
    /**
     * createItem runs every applier whose meta type matches, in this order, each receiving the
     * meta the previous one returned. Arrays.asList gives a fixed-size list, so appliers can be
     * replaced by index but not added or removed.
     */
    public static final List<MetaApplier> metaHandlers = Arrays.asList(
            new SkullMetaApplier(),
            new PotionMetaApplier(),
            new BannerMetaApplier(),
            new LeatherArmorMetaApplier(),
            new BaseMetaApplier()
    );

    public static boolean hasNbtTag(ItemStack itemStack) {
        return nbtTagChecker.hasTag(itemStack);
    }

    public static void cleanInventory(Player player) {
        // The scan runs here when asynchronous cleaning is allowed (the default) or the caller is
        // already on the primary thread. Otherwise the method reschedules itself through runTask
        // and repeats this check there.
        if (ConfigLoader.getConfig().getBoolean("settings.clean-inventory-asynchronously", true) || Bukkit.isPrimaryThread()) {
            boolean update = false;
            // Inventory.remove(ItemStack) removes every stack equal to the one given, not just
            // this slot.
            for (ItemStack slotItem : player.getInventory().getContents()) {
                if (slotItem == null || !hasNbtTag(slotItem)) continue;
                player.getInventory().remove(slotItem);
                EconomyUtils.logMinorDebug("Removing item because it has an NBT tag " + slotItem);
                update = true;
            }

            // The client resync is skipped entirely when the config isn't loaded or the
            // dangerous-ignore flag is set, even if items were removed.
            if (!ConfigLoader.isLoaded() || ConfigLoader.getConfig().getBoolean("settings.dangerous-ignore-update-inventory"))
                return;

            if (!update) return;
            // updateInventory is scheduled rather than called directly, and only when at least one
            // tagged item was removed.
            PlayerEconomy.getInstance().getPluginScheduler().runTask(player::updateInventory);
        } else {
            PlayerEconomy.getInstance().getPluginScheduler().runTask(() -> cleanInventory(player));
        }
    }

    public static List<Integer> loadItems(ConfigurationSection section, String path) {
        return loadItemsForPlayer(section, path, null);
    }

    /**
     * A null player never fails requirements, because meetsRequirements returns true for it, so
     * loadItems always keeps the parsed slots.
     */
    public static List<Integer> loadItemsForPlayer(ConfigurationSection section, String path, Player player) {
        if (section == null || path == null) return Collections.emptyList();
        List<Integer> readItems = readItemList(section, path);
        // This falls back to the plural key, so a section using "slots" is found when asked for
        // "slot".
        if (readItems.isEmpty()) readItems = readItemList(section, path + "s");
        // A top-level key has no parent section to carry view-requirements. For
        // "items.sword.slot", the requirements come from "items.sword".
        if (!path.contains(".")) return readItems;
        if (!meetsViewRequirements(player, section.getConfigurationSection(path.substring(0, path.lastIndexOf(".")))))
            readItems.clear();
        return readItems;
    }

    /**
     * When paper is true, the lore goes through PaperUtils with the blank-line filter, and any
     * failure there falls back to Bukkit's setLore with the same filter. When paper is false, the
     * forced exception sends the lore straight to setLore unfiltered.
     */
    public static void setLore(List<String> loreList, ItemMeta meta, boolean paper) {
        if (loreList == null || meta == null) return;
        if (ConfigLoader.getConfig().getBoolean("settings.allow-legacy-colours", true)) {
            loreList = loreList.stream().map(ColorFormatter::colorize).collect(Collectors.toList());
        }
        boolean removeEmpty = ConfigLoader.getConfig().getBoolean("settings.empty-line-removed", true);
        // A line counts as blank when nothing remains after stripping colour codes, so "&7" alone
        // is removed when empty-line-removed is true.
        Predicate<String> loreFilter = s -> !removeEmpty || !ChatColor.stripColor(s).isEmpty();
        try {
            if (!paper) throw new Exception();
            PaperUtils.setLore(loreList, meta, loreFilter);
            EconomyUtils.logDebug("Setting lore with Paper", DebugLevel.MAJOR);
        } catch (Throwable ignored) {
            loreList = !paper ? loreList : loreList.stream().filter(loreFilter).collect(Collectors.toList());
            // An empty lore list after filtering leaves the meta's existing lore untouched instead
            // of clearing it.
            if (loreList.isEmpty()) return;
            meta.setLore(loreList);
        }
    }

    /**
     * An empty or null name leaves the meta unchanged. If the Paper call fails for any reason, the
     * name is set through the plain Bukkit setter.
     */
    public static void setDisplayName(String displayName, ItemMeta meta) {
        if (displayName == null || displayName.isEmpty() || meta == null) return;
        if (ConfigLoader.getConfig().getBoolean("settings.allow-legacy-colours", true)) {
            displayName = ColorFormatter.colorize(displayName);
        }
        try {
            PaperUtils.setDisplayName(displayName, meta);
            EconomyUtils.logDebug("Setting display name with Paper", DebugLevel.MAJOR);
        } catch (Throwable ex) {
            meta.setDisplayName(displayName);
        }
    }

    /**
     * Flag names must match ItemFlag constants exactly, and unknown names are skipped silently.
     */
    public static void addItemFlags(List<String> flags, ItemMeta meta) {
        for (String flagName : flags) {
            try {
                ItemFlag flag = ItemFlag.valueOf(flagName);
                if (flag == ItemFlag.HIDE_ATTRIBUTES) {
                    try {
                        // The attribute modifiers are emptied before HIDE_ATTRIBUTES is added. If
                        // that call fails, the flag is still added.
                        meta.setAttributeModifiers(ImmutableMultimap.of());
                    } catch (Throwable ignored) {
                    }
                }
                meta.addItemFlags(flag);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * For the key "items.sword.slot", the sibling "items.sword.material" is checked, and for
     * "slot" just "material". A material that is present but blank or AIR yields no slots. A
     * missing material doesn't block.
     */
    public static List<Integer> readItemList(ConfigurationSection section, String key) {
        if (section == null || key == null) return Collections.emptyList();
        int lastIndex = key.lastIndexOf(".");
        String defaultMaterial = section.getString((lastIndex == -1 ? "" : key.substring(0, lastIndex + 1)) + "material");
        if (defaultMaterial != null && (defaultMaterial.trim().isEmpty() || defaultMaterial.equalsIgnoreCase("AIR")))
            return Collections.emptyList();
        List<String> slots = section.getStringList(key);
        if (slots.isEmpty()) {
            // A single scalar value such as "5" is wrapped as a one-entry list. A missing key
            // gives a null entry, which the filter below drops.
            slots = Collections.singletonList(section.getString(key));
        }
        // Each entry is expanded by EconomyUtils.parseRange, and all results are concatenated in
        // entry order.
        return slots.stream()
                .filter(Objects::nonNull)
                .flatMap(x -> EconomyUtils.parseRange(x).stream())
                .collect(Collectors.toList());
    }

    public static boolean meetsViewRequirements(Player player, ConfigurationSection section) {
        // A missing section means there is nothing to check, so it passes.
        if (section == null) return true;
        List<Requirement> requirements = RequirementType.loadRequirements(section.getConfigurationSection("view-requirements"));
        return ItemMetaUtil.meetsRequirements(player, requirements);
    }

    public static boolean meetsRequirements(Player player, List<Requirement> requirements) {
        // A null player, a null list or an empty list all pass. Otherwise evaluation stops at the
        // first requirement that fails.
        if (requirements == null || player == null) return true;
        boolean meets = true;
        for (Requirement requirement : requirements) {
            if (requirement.evaluate(player)) continue;
            meets = false;
            break;
        }
        return meets;
    }

    /**
     * Every persistent key is removed. Any failure, including a null meta, is swallowed and leaves
     * the meta as it was.
     */
    public static void clearPersistentData(ItemMeta meta) {
        try {
            PersistentDataContainer container = meta.getPersistentDataContainer();
            container.getKeys().forEach(container::remove);
        } catch (Throwable ignored) {
        }
    }

    public static ItemStack stripData(ItemStack item) {
        return stripData(item, false);
    }

    public static ItemStack stripData(ItemStack item, boolean force) {
        // Unless forced, data is stripped only when settings.remove-item-pbv is true. Otherwise
        // the same instance is returned unchanged.
        if (item == null || !force && !ConfigLoader.getConfig().getBoolean("settings.remove-item-pbv")) return item;
        // Stripping works on a clone, so the caller's stack keeps its persistent data.
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        clearPersistentData(meta);
        clone.setItemMeta(meta);
        return clone;
    }

    public static String getItemName(ItemStack stack, boolean colours) {
        return getItemNameWithColor(stack, colours, null);
    }

    public static String getItemNameWithColor(ItemStack stack, boolean colours, String defaultColour) {
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        // The plain-name path is used when there is no custom display name or colours are off. It
        // starts from the capitalised material name and prefers the meta's item name when that is
        // non-empty. A failing getItemName call, such as one on a null meta, keeps the material
        // name.
        if (meta == null || !meta.hasDisplayName() || !colours) {
            String name = EconomyUtils.capitalizeWords(stack.getType().name());
            try {
                String itemName = meta.getItemName();
                if (!itemName.isEmpty()) name = itemName;
            } catch (Throwable ignored) {
            }
            return name;
        } else {
            // Placeholders are resolved without a player.
            String displayName = PlayerEconomy.getInstance().getExpansionRegistry().getExpansion(PlaceholderExpansion.class).setPlaceholders(meta.getDisplayName());
            // Puts the given colour in front of the display name
            if (defaultColour != null && !defaultColour.isEmpty()) {
                displayName = ColorFormatter.stripColor(displayName);
                // The existing colours are stripped first. A colour of "&r" returns the bare name,
                // and any other colour is colourised and prefixed.
                return defaultColour.equals("&r") ? displayName : ColorFormatter.colorize(defaultColour) + displayName;
            }
            return displayName;
        }
    }

    public static void setPluginTag(ItemMeta meta, String tag) {
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // The tag has the form "plugin:key:value". The split is limited to 3, so the value may
        // contain colons: "Shop:id:a:b" stores "a:b" under key "id" of plugin "Shop".
        String[] split = tag.split(":", 3);
        container.set(new NamespacedKey(Bukkit.getPluginManager().getPlugin(split[0]), split[1]), PersistentDataType.STRING, split[2]);
    }

    public static boolean hasTag(ItemStack item, String tag) {
        try {
            PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
            // The split is limited to 2, so everything after the first colon becomes the key name.
            // Any exception, such as a missing part, yields false.
            String[] split = tag.split(":", 2);
            NamespacedKey key = new NamespacedKey(Bukkit.getPluginManager().getPlugin(split[0]), split[1]);
            return container.getKeys().stream().anyMatch(existing -> existing.equals(key));
        } catch (Exception ex) {
            if (ConfigLoader.debugLevel != null) ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first stack that matches the item once its persistent data is force-stripped and
     * that holds at least amount items. The stack returned is the original inventory stack, not
     * the stripped copy. Returns null when none match.
     */
    public static ItemStack findSimilarItem(Inventory inventory, int amount, ItemStack item) {
        return Arrays.stream(inventory.getContents())
                .filter(x -> x != null)
                .filter(x -> stripData(x.clone(), true).isSimilar(item)).filter(x -> x.getAmount() >= amount)
                .findFirst().orElse(null);
    }

    public static ItemStack cloneStripped(ItemStack item) {
        if (item == null) return null;
        // Only the clone is passed to setTag, so the caller's stack is not handed to the tag
        // handler.
        ItemStack clone = item.clone();
        return nbtTagChecker.setTag(clone, null, null);
    }

    @Deprecated
    public static ItemStack createItem(ConfigurationSection section, boolean formatColours) {
        return createItem(null, section, formatColours);
    }

    @Deprecated
    public static ItemStack createItem(ConfigurationSection section,
                                       Function<String, String> materialModifier,
                                       Function<List<String>, List<String>> lore,
                                       boolean formatColours) {
        return createItem(null, section, materialModifier, lore, formatColours);
    }

    public static ItemStack createItem(Player player, ConfigurationSection section, boolean formatColours) {
        return createItem(player, section, null, null, formatColours);
    }

    /**
     * Creates an ItemStack..
     *
     * @return an ItemStack
     */
    public static ItemStack createItem(Player player,
                                       ConfigurationSection section,
                                       Function<String, String> materialModifier,
                                       Function<List<String>, List<String>> lore,
                                       boolean formatColours) {
        // A null section gives null. The modifier, when given, rewrites the raw material key
        // before any lookup.
        if (section == null) return null;
        String materialKey = ConfigLoader.getSectionString(section, "material");
        if (materialModifier != null) {
            materialKey = materialModifier.apply(materialKey);
        }

        ItemStack item = null;
        ExpansionRegistry expansionRegistry = PlayerEconomy.getInstance().getExpansionRegistry();
        // Item providers are asked before the vanilla material lookup; the first non-null provider
        // result is kept and skips the material, amount and data handling below.
        for (ItemProviderExpansion itemProvider : expansionRegistry.getExpansions(ItemProviderExpansion.class)) {
            item = itemProvider.getItem(materialKey);
            if (item != null) break;
        }

        PlaceholderExpansion expansion = expansionRegistry.getExpansion(PlaceholderExpansion.class);
        if (item == null) {
            // The key is upper-cased first, so "diamond" finds DIAMOND. Unknown names and AIR make
            // the whole method return null.
            Material material = Material.getMaterial(materialKey.toUpperCase());
            EconomyUtils.logDebug("Proceeding item creation with material " + material, DebugLevel.MAJOR);
            if (material == null || material == Material.AIR) {
                return null;
            }
            // At MAJOR level, every key in the section, including nested ones, is logged with its
            // value.
            if (ConfigLoader.debugLevel == DebugLevel.MAJOR) {
                EconomyUtils.logMinorDebug(section.getName() + ":");
                section.getKeys(true).forEach(x -> EconomyUtils.logDebug("    " + x + ": " + section.get(x), DebugLevel.MAJOR));
            }
            int amount = 1;
            try {
                // The amount may contain placeholders. If the resolved text isn't an integer, for
                // example "abc", the default amount of 1 is kept.
                amount = Integer.parseInt(expansion.setPlaceholders((OfflinePlayer) player, section.getString("amount", "1")));
            } catch (Throwable ignored) {
            }
            // "data" defaults to 0 and is cast to short as the legacy durability value.
            item = new ItemStack(material, amount, (short) section.getInt("data"));
            // An amount of zero or less means no item, so null is returned.
            if (item.getAmount() <= 0) return null;
        }

        ItemMeta itemMeta = item.getItemMeta();

        // The modifiers are wrapped so appliers receive values with the player's placeholders
        // resolved. A null modifier stays null in the context.
        MetaApplier.ApplyContext context = new MetaApplier.ApplyContext(
                player,
                item,
                materialModifier == null ? null : s -> expansion.setPlaceholders((OfflinePlayer) player, materialModifier.apply(s)),
                lore == null ? null : l -> lore.apply(l).stream().map(s -> expansion.setPlaceholders((OfflinePlayer) player, s)).collect(Collectors.toList()),
                formatColours
        );

        // This method never calls setItemMeta itself, so the meta changes reach the stack only
        // through what the appliers do with the context.
        for (MetaApplier handler : metaHandlers) {
            try {
                if (!handler.getMetaType().isInstance(itemMeta)) continue;
                itemMeta = handler.apply(context, (ItemMeta) handler.getMetaType().cast(itemMeta), section);
            } catch (NoClassDefFoundError ignored) {
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Tries the modern constant name first, then the legacy one. It yields null if neither exists.
     */
    public static Material getPlayerHeadMaterial() {
        Material material = Material.getMaterial("PLAYER_HEAD");
        if (material == null) {
            return Material.getMaterial("SKULL_ITEM");
        } else {
            return material;
        }
    }
}
