/*
 * Reads and writes string tags in an item's NBT compound by reflection. Each call turns the Bukkit
 * stack into an NMS copy, reads or creates the compound held in the NMS stack's field of that
 * type, and setTag returns a new Bukkit mirror around the changed copy instead of altering the
 * given stack. Keys get the upper-cased plugin name as prefix. Reflection failures print a stack
 * trace and fall back to "" or the unchanged item.
 */
package com.obsavex.playereconomy.itemmeta.tags;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.compat.nms.reflect.Reflection;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.DebugLevel;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;

public class NmsTagHandler extends TagHandler<String> {

    /**
     * Each class is resolved from two candidate names once per handler instance.
     */
    private final Class<?> craftItemStackClass = Reflection.getCraftClass("inventory.CraftItemStack"),
            nmsItemStackClass = Reflection.getNmsClass("ItemStack", "world.item.ItemStack"),
            nbtCompoundClass = Reflection.getNmsClass("NBTTagCompound", "nbt.NBTTagCompound");
    /**
     * Members are matched by return and parameter types, not by name: a void method taking two
     * Strings as setter, a String method taking one String as getter, and the compound-typed field
     * on the NMS stack as the tag holder.
     */
    private final Method setStringMethod = Reflection.findMethod(nbtCompoundClass, void.class, String.class, String.class);
    private final Method getStringMethod = Reflection.findMethod(nbtCompoundClass, String.class, String.class);
    private final Field nmsItemStackTagField = Reflection.findField(nmsItemStackClass, nbtCompoundClass);

    public NmsTagHandler(PlayerEconomy plugin) {
        super(plugin);
    }

    @Override
    public boolean hasTag(ItemStack item, String identifier) {
        // A missing tag and a failed read both yield "", so both count as absent.
        return !getTag(item, identifier).equals("");
    }

    @Override
    public String getTag(ItemStack item, String identifier) {
        // A null field means the lookup found nothing, so the item is reported as untagged instead
        // of throwing.
        if (item == null || nmsItemStackTagField == null) return "";
        try {
            Object nmsItem = toNmsCopy(item);
            Object nbtTag = nmsItemStackTagField.get(nmsItem);
            if (nbtTag == null) return "";
            // Reading from the copy never touches the Bukkit stack.
            return ((String) getStringMethod.invoke(nbtTag, createKey(identifier)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public ItemStack setTag(ItemStack item, String key, String value, String defaultName) {
        if (item == null || nmsItemStackTagField == null) return item;
        try {
            Object nmsItem = toNmsCopy(item);
            Object nbtTag = nmsItemStackTagField.get(nmsItem);
            if (ConfigLoader.debugLevel == DebugLevel.MAJOR)
                EconomyUtils.logDebug("NMS ItemStack before " + nmsItem + " for item " + item, DebugLevel.MAJOR);

            // Items without a compound get a fresh one, so the first tag creates it.
            if (nbtTag == null) nbtTag = nbtCompoundClass.newInstance();

            if (ConfigLoader.debugLevel == DebugLevel.MAJOR)
                EconomyUtils.logDebug("NBTTagCompound before " + nbtTag + " for item " + item, DebugLevel.MAJOR);

            // A null key falls back to defaultName and a null value to "1"; for a plugin named
            // "Shop", key "price" becomes "SHOP_price", as only the prefix is upper-cased.
            setStringMethod.invoke(nbtTag, key == null ? createKey(defaultName) : createKey(key), value == null ? "1" : value);
            if (ConfigLoader.debugLevel == DebugLevel.MAJOR) {
                EconomyUtils.logDebug("setStringTag " + setStringMethod + " for item tags", DebugLevel.MAJOR);
                EconomyUtils.logDebug("NBTTagCompound after " + nbtTag + " for item " + item, DebugLevel.MAJOR);
            }
            // An existing compound was already changed in place; writing back matters when it was
            // newly created.
            nmsItemStackTagField.set(nmsItem, nbtTag);
            if(ConfigLoader.debugLevel == DebugLevel.MAJOR) {
                EconomyUtils.logDebug("itemStackTag " + nmsItemStackTagField + " for item tags", DebugLevel.MAJOR);
                EconomyUtils.logDebug("NMS ItemStack after " + nmsItem + " for item " + item, DebugLevel.MAJOR);
            }

            // The mirror wraps the NMS copy, so callers must use the returned stack; the one
            // passed in keeps its old tags.
            ItemStack mirrored = (ItemStack) craftItemStackClass.getMethod("asCraftMirror", nmsItemStackClass).invoke(craftItemStackClass, nmsItem);
            if (ConfigLoader.debugLevel == DebugLevel.MAJOR)
                EconomyUtils.logDebug("Added item tags [" + (key == null ? createKey(defaultName) : createKey(key)) + ", " + (value == null ? "1" : value) + "] to item " + mirrored, DebugLevel.MAJOR);

            return mirrored;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public String createKey(String key) {
        // A null identifier becomes "ITEM", so the default tag is "<PLUGIN>_ITEM".
        return this.plugin.getName().toUpperCase() + "_" + (key == null ? "ITEM" : key);
    }

    private Object toNmsCopy(ItemStack item) throws Exception {
        // asNMSCopy is static, so the receiver argument to invoke is ignored.
        return craftItemStackClass.getMethod("asNMSCopy", ItemStack.class).invoke(craftItemStackClass, item);
    }
}
