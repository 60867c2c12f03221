/*
 * Applies the settings any item can carry from a config section: display name, lore, glow,
 * unbreakable, item flags, enchantments, custom model data, plugin tags and raw NBT tags. Name and
 * lore pass through the context's mappers when set, otherwise through the placeholder expansion if
 * one is registered. The meta is put on the context's item before NBT tags are written, because
 * tagging works on the stack and may return a new one. The final meta is written back to ctx.item
 * and returned.
 */
package com.obsavex.playereconomy.itemmeta;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.DebugLevel;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.ItemMetaUtil;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BaseMetaApplier extends MetaApplier<ItemMeta> {

    @Override
    public Class<ItemMeta> getMetaType() {
        return ItemMeta.class;
    }

    @Override
    public ItemMeta apply(ApplyContext ctx, ItemMeta meta, ConfigurationSection section) {
        // Without a context there is no item to write to, so the meta comes back unchanged.
        if (ctx == null) return meta;

        ItemStack item = ctx.item;

        EconomyUtils.logDebug("Adding base meta to item " + item, DebugLevel.MAJOR);

        String name = section.getString("name");
        PlaceholderExpansion expansion = PlayerEconomy.getInstance().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
        // The name mapper is used only for a non-null name; a null name goes down the placeholder
        // branch, and with no expansion the null is passed straight on.
        ItemMetaUtil.setDisplayName(ctx.nameMapper != null && name != null ? ctx.nameMapper.apply(name) : (expansion == null ? name : expansion.setPlaceholders((OfflinePlayer) ctx.player, name)), meta);

        List<String> lore = section.getStringList("lore");
        // Lore follows the same rule: the mapper only sees a non-empty list, and whichever list
        // results is run through splitLines before being set.
        ItemMetaUtil.setLore(EconomyUtils.splitLines(ctx.loreMapper != null && !lore.isEmpty() ? ctx.loreMapper.apply(lore) : (expansion == null ? lore : expansion.setPlaceholders(ctx.player, lore))), meta, ctx.tagItem);

        if (section.getBoolean("glowing")) {
            try {
                // A level 1 enchant with the level restriction ignored produces the glint; where
                // UNBREAKING is missing the lookup falls back to the name "DURABILITY".
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            } catch (Throwable t) {
                meta.addEnchant(Enchantment.getByName("DURABILITY"), 1, true);
            }

            try {
                // Hiding enchants leaves only the glow visible.
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignore) {
            }
        }

        try {
            meta.setUnbreakable(section.getBoolean("unbreakable"));
        } catch (Throwable ignore) {
        }

        ItemMetaUtil.addItemFlags(section.getStringList("item-flags"), meta);

        try {
            section.getStringList("enchantments").forEach(enchantString -> {
                // Each entry is "NAME:level", e.g. "sharpness:5" gives SHARPNESS at level 5. A
                // malformed entry throws inside forEach, so the catch also skips every entry after
                // it.
                meta.addEnchant(Enchantment.getByName(enchantString.split(":")[0].toUpperCase()), Integer.parseInt(enchantString.split(":")[1]), true);
            });
        } catch (Throwable ignore) {
        }

        try {
            // -1 means unset, so a configured value of -1 is never applied.
            int customModelData = section.getInt("custom-model-data", -1);
            if (customModelData != -1) {
                meta.setCustomModelData(customModelData);
            }
        } catch (Throwable ignore) {
        }

        for (String pbv : section.getStringList("pbv")) {
            ItemMetaUtil.setPluginTag(meta, pbv);
        }

        EconomyUtils.logDebug("Adding item meta to item " + item, DebugLevel.MAJOR);

        // The tag checker works on the stack, not the meta, so the meta must be on the item first.
        item.setItemMeta(meta);

        for (String nbt : section.getStringList("nbt-data")) {
            // Only the first two colon parts are used, e.g. "a:b:c" sets key a to b; the stack is
            // reassigned because setTag may return a new one.
            item = ItemMetaUtil.nbtTagChecker.setTag(item, nbt.split(":")[0], nbt.split(":")[1]);
        }
        // Null key and value leave both to the tag checker's defaults.
        ItemStack taggedItem = ctx.tagItem ? ItemMetaUtil.nbtTagChecker.setTag(item, null, null) : item;
        if (ConfigLoader.debugLevel == DebugLevel.MAJOR) {
            EconomyUtils.logDebug("Finished setting item tags with result of item " + taggedItem, DebugLevel.MAJOR);
            EconomyUtils.logDebug("Cloning item tags with result of item " + taggedItem.clone(), DebugLevel.MAJOR);
        }
        // The tagged stack may be a new one, so its meta goes back onto the context's item.
        ItemMeta taggedMeta = taggedItem.getItemMeta();
        ctx.item.setItemMeta(taggedMeta);
        // Callers get the tagged meta, which may differ from the meta passed in.
        return taggedMeta;
    }
}
