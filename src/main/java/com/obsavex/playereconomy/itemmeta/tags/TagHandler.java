/*
 * Base for item tag storage: subclasses build keys from string identifiers and test, read and
 * write string tags. The one-argument hasTag and three-argument setTag forward to the full forms
 * with a null identifier or default name. create picks the implementation by whether the
 * persistent data container class can be loaded.
 */
package com.obsavex.playereconomy.itemmeta.tags;

import com.obsavex.playereconomy.PlayerEconomy;

import org.bukkit.inventory.ItemStack;

public abstract class TagHandler<K> {

    protected PlayerEconomy plugin;

    public TagHandler(PlayerEconomy plugin) {
        this.plugin = plugin;
    }

    public abstract K createKey(String key);
    public boolean hasTag(ItemStack item) {
        if (item == null) return false;
        // A null identifier checks the default tag, which both subclasses key as ITEM.
        return this.hasTag(item, null);
    }
    public abstract boolean hasTag(ItemStack item, String identifier);
    public abstract String getTag(ItemStack item, String identifier);
    public ItemStack setTag(ItemStack item, String key, String value) {
        return this.setTag(item, key, value, null);
    }
    public abstract ItemStack setTag(ItemStack item, String key, String value, String defaultName);

    // Uses the persistent data container where the server API has it, raw NBT via reflection otherwise
    public static TagHandler<?> create(PlayerEconomy plugin) {
        try {
            // A missing class throws ClassNotFoundException, a ReflectiveOperationException, which
            // selects the NBT handler.
            Class.forName("org.bukkit.persistence.PersistentDataContainer");
            return new PersistentTagHandler(plugin);
        } catch (ReflectiveOperationException e) {
            return new NmsTagHandler(plugin);
        }
    }
}
