// Stand-in for the Bukkit API: a player clicked a slot of an inventory (the stand-in has no screens; a test fires it).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final Inventory clicked;
    private final int slot;
    private final InventoryAction action;
    private final ItemStack cursor;
    private boolean cancel;

    /** clicked is null for a click outside any inventory. */
    public InventoryClickEvent(HumanEntity who, Inventory clicked, int slot, InventoryAction action, ItemStack cursor) {
        this.who = who;
        this.clicked = clicked;
        this.slot = slot;
        this.action = action;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return this.who; }
    public Inventory getClickedInventory() { return this.clicked; }
    public InventoryAction getAction() { return this.action; }
    /** The stack on the cursor (live). */
    public ItemStack getCursor() { return this.cursor; }
    public ItemStack getCurrentItem() { return this.clicked == null ? null : this.clicked.getItem(this.slot); }
    public void setCurrentItem(ItemStack item) {
        if (this.clicked != null) this.clicked.setItem(this.slot, item);
    }
    @Override
    public boolean isCancelled() { return this.cancel; }
    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
