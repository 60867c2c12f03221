/*
 * Stores tags as STRING values in the item meta's persistent data container under keys namespaced
 * to the plugin. hasTag and getTag read from the item's meta, while setTag writes into the meta
 * and sets it back on the same stack, so the given item is changed and returned.
 */
package com.obsavex.playereconomy.itemmeta.tags;

import com.obsavex.playereconomy.PlayerEconomy;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class PersistentTagHandler extends TagHandler<NamespacedKey> {

    public PersistentTagHandler(PlayerEconomy plugin) {
        super(plugin);
    }

    @Override
    public NamespacedKey createKey(String key) {
        try {
            // The greedy regex strips everything up to the last colon, prefix included, e.g.
            // "shop:price" gives "ITEMTAG_shop:price" and then "price"; a null key gives
            // "ITEMTAG_ITEM".
            return new NamespacedKey(this.plugin, ("ITEMTAG_" + (key == null ? "ITEM" : key)).replaceAll(".+:", ""));
        } catch (Throwable t) {
            // Keys that NamespacedKey rejects come back as null instead of throwing.
            return null;
        }
    }

    @Override
    public boolean hasTag(ItemStack item, String identifier) {
        if (item == null) return false;
        NamespacedKey key = this.createKey(identifier);
        // An identifier with no valid key reads as untagged.
        if (key == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    @Override
    public String getTag(ItemStack item, String identifier) {
        if (item == null) return null;
        NamespacedKey key = this.createKey(identifier);
        if (key == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    @Override
    public ItemStack setTag(ItemStack item, String key, String value, String defaultName) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        // Unlike NmsTagHandler, a null item or meta gives null rather than the original item.
        if (meta == null) return null;

        PersistentDataContainer c = meta.getPersistentDataContainer();
        // A null key falls back to defaultName and a null value to "1".
        c.set(key == null ? createKey(defaultName) : createKey(key), PersistentDataType.STRING, value == null ? "1" : value);
        // getItemMeta hands out a copy, so without setting it back the new tag would be lost.
        item.setItemMeta(meta);

        return item;
    }
}
