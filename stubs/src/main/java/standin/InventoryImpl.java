// Stand-in for the server's inventories: slots whose stacks are live (changing a stack got from a slot changes the slot).
package standin;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class InventoryImpl implements PlayerInventory {
    private final ItemStack[] slots;

    InventoryImpl(int size) {
        this.slots = new ItemStack[size];
    }

    /** The stack in the slot, or null; a stack emptied through its amount leaves the slot. */
    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack s = this.slots[index];
        if (s != null && (s.getAmount() <= 0 || s.getType() == Material.AIR)) this.slots[index] = s = null;
        return s;
    }

    /** Stores a copy of the stack. */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        this.slots[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[this.slots.length];
        for (int i = 0; i < out.length; i++) out[i] = this.getItem(i);
        return out;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int s = 0; s < this.slots.length && amount > 0; s++) {
                ItemStack in = this.getItem(s);
                if (in == null || !in.isSimilar(item) || in.getAmount() >= max) continue;
                int add = Math.min(max - in.getAmount(), amount);
                in.setAmount(in.getAmount() + add);
                amount -= add;
            }
            for (int s = 0; s < this.slots.length && amount > 0; s++) {
                if (this.getItem(s) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, amount));
                this.slots[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int i = 0; i < this.slots.length; i++) if (item != null && item.equals(this.getItem(i))) this.slots[i] = null;
    }

}
