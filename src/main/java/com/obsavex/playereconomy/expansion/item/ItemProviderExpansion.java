package com.obsavex.playereconomy.expansion.item;

import org.bukkit.inventory.ItemStack;

/**
 * An expansion that makes items from another plugin's item keys; ItemMetaUtil asks each before
 * the vanilla materials.
 */
public interface ItemProviderExpansion {

    /**
     * @return the item for this key, or null when the key is not this provider's
     */
    ItemStack getItem(String key);
}
