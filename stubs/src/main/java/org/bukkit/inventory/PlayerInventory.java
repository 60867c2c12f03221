// Stand-in for the Bukkit API: a player's 36 storage slots.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
