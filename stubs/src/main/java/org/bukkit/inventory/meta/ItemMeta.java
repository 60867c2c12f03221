// Stand-in for the Bukkit API: an item's name, lore, enchantments, flags and stored data.
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    /** The item's own name (Paper), "" when it has none. */
    String getItemName();
    void setLore(List<String> lore);
    /** False when the level is out of range (unless ignored) or the enchantment was already at that level. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    void setUnbreakable(boolean unbreakable);
    void setCustomModelData(Integer data);
    /** Attribute modifiers by attribute; an empty map clears them. */
    void setAttributeModifiers(Multimap<?, ?> modifiers);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
