// Stand-in for the Bukkit API: a human (a player) with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    void closeInventory();
}
