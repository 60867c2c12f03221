/*
 * Wraps an ItemStack as an embeddable database value holding one encoded text column; the live
 * ItemStack is transient and is rebuilt from that text by postDeserialization after a load.
 * Equality and hashing go by the encoded text alone.
 */
package com.obsavex.playereconomy.database;

import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Column;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Embeddable;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.PostDeserialization;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.framework.Transient;
import com.obsavex.playereconomy.utils.ItemStackSerializer;

import org.bukkit.inventory.ItemStack;

@Embeddable
public class SerializableItem implements PostDeserialization {

    @Column(name = "serializable_item", columnDefinition = "LONGTEXT")
    private String serializedItem;

    @Transient
    private ItemStack itemStack;

    /**
     * This empty constructor lets the database framework create the object before it fills the
     * column and calls postDeserialization.
     */
    public SerializableItem() {
    }

    public SerializableItem(final ItemStack itemStack) {
        this.serializedItem = ItemStackSerializer.encodeItems(itemStack);
        this.itemStack = itemStack;
    }

    @Override
    public void postDeserialization() {
        // The decoder returns an array, and only its first item is kept, matching the single item
        // the constructor encodes.
        this.itemStack = ItemStackSerializer.decodeItems(this.serializedItem)[0];
    }

    public ItemStack getItemStack() {
        return this.itemStack;
    }

    public String getSerializedItem() {
        return this.serializedItem;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SerializableItem)) {
            return false;
        }

        SerializableItem serializedLocation = (SerializableItem)object;
        return serializedLocation.getSerializedItem().equals(this.serializedItem);
    }

    @Override
    public int hashCode() {
        return this.serializedItem.hashCode();
    }
    
}
