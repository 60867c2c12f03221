// Stand-in for the Bukkit API: a stack of items of one type, with its meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Metas;

public class ItemStack implements Cloneable {
    private final Material type;
    private final short durability;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() { return this.type; }
    public int getAmount() { return this.amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return this.type.getMaxStackSize(); }

    /** A copy of this stack's meta (a new, empty one when it has none); null for AIR. */
    public ItemMeta getItemMeta() { return this.meta != null ? this.meta.clone() : Metas.create(this.type); }

    /** Stores a copy of the meta, fitted to this stack's type; false for AIR. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        ItemMeta fitted = itemMeta == null ? null : Metas.convert(itemMeta, this.type);
        if (itemMeta != null && fitted == null) return false;
        this.meta = fitted == null || Metas.isEmpty(fitted) ? null : fitted;
        return true;
    }

    /** Equal but for the amount. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && this.type == stack.type && this.durability == stack.durability && Objects.equals(this.meta, stack.meta);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack && ((ItemStack) o).amount == this.amount && this.isSimilar((ItemStack) o); }
    @Override
    public int hashCode() { return Objects.hash(this.type, this.amount, this.durability, this.meta); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (this.meta != null) copy.meta = this.meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() { return "ItemStack{" + this.type + " x " + this.amount + (this.meta != null ? ", " + this.meta : "") + "}"; }
}
