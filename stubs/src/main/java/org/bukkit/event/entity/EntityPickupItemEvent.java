// Stand-in for the Bukkit API: a living entity (a player) picks an item up from the ground.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final Item item;
    private boolean cancel;

    public EntityPickupItemEvent(LivingEntity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public LivingEntity getEntity() { return this.entity; }
    public Item getItem() { return this.item; }
    @Override
    public boolean isCancelled() { return this.cancel; }
    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
