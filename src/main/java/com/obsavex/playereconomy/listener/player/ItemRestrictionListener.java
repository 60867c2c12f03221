/*
 * Runs ItemMetaUtil.cleanInventory on a player two ticks after they open an inventory or pick up
 * an item, scheduled through the plugin's delayed async task. Dropped item entities whose stack
 * ItemMetaUtil.hasNbtTag reports as tagged are deleted from the world.
 */
package com.obsavex.playereconomy.listener.player;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.manager.BaseManager;
import com.obsavex.playereconomy.listener.BaseListener;
import com.obsavex.playereconomy.utils.ItemMetaUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public class ItemRestrictionListener extends BaseListener<BaseManager> {

    public ItemRestrictionListener(PlayerEconomy plugin, BaseManager manager) {
        super(plugin, manager);
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        Player player = (Player) event.getPlayer();
        // The 2-tick delay lets the open finish before the inventory is cleaned. The clean itself
        // moves to the main thread unless settings.clean-inventory-asynchronously is true.
        plugin.getPluginScheduler().runTaskLaterAsync(task -> {
            ItemMetaUtil.cleanInventory(player);
        }, 2L);
    }

    @EventHandler
    public void onEntityPickup(EntityPickupItemEvent event) {
        // Pickups by mobs and other non-player entities are ignored, since only player inventories
        // are cleaned.
        if (!(event.getEntity() instanceof Player)) return;
        Player entity = (Player) event.getEntity();
        plugin.getPluginScheduler().runTaskLaterAsync(task -> {
            ItemMetaUtil.cleanInventory(entity);
        }, 2L);
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        if (!ItemMetaUtil.hasNbtTag(event.getItemDrop().getItemStack())) return;
        // The drop event is not cancelled, so the item still leaves the player's inventory and the
        // dropped entity is then deleted.
        event.getItemDrop().remove();
    }
}
