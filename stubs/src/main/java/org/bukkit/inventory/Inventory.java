// Stand-in for the Bukkit API: a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** The slots (empty ones are null); changing a stack got here changes the slot. */
    ItemStack[] getContents();
    /** Adds the items (filling similar stacks first, then empty slots); what did not fit comes back, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Removes every stack equal to this one (type, meta and amount). */
    void remove(ItemStack item);
}
