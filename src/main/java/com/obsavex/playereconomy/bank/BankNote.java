package com.obsavex.playereconomy.bank;

import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.ItemMetaUtil;

import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A bank note: an item carrying its value in a tag of its own. Notes do not carry the plug-in's
 * default item tag, so ItemRestrictionListener leaves them alone.
 */
public class BankNote {

    private static final String TAG = "BANK_NOTE";

    /**
     * Null when the stack is no bank note.
     */
    private final Double value;

    public BankNote(ItemStack item) {
        Double value = null;
        if (item != null && ItemMetaUtil.nbtTagChecker.hasTag(item, TAG)) {
            try {
                value = Double.parseDouble(ItemMetaUtil.nbtTagChecker.getTag(item, TAG));
            } catch (NumberFormatException e) {
                EconomyUtils.logMinorDebug("Bank note with an unreadable value: " + item);
            }
        }
        this.value = value;
    }

    public boolean isValid() {
        return this.value != null;
    }

    /**
     * The value of amount notes.
     */
    public double getBalance(int amount) {
        if (this.value == null) throw new IllegalStateException("Not a bank note");
        return this.value * amount;
    }

    /**
     * One note worth value, built from settings.bank-note with "%amount%" in its name and lore.
     * Null when the section is missing or its material is unknown.
     */
    public ItemStack createNote(Player player, double value) {
        PlaceholderBuilder amount = new PlaceholderBuilder().add("%amount%", EconomyUtils.formatNumber(value));
        ItemStack note = ItemMetaUtil.createItem(player, ConfigLoader.getConfig().getConfigurationSection("settings.bank-note"),
                amount::apply, lore -> lore.stream().map(amount::apply).collect(Collectors.toList()), false);
        if (note == null) return null;
        note.setAmount(1);
        return ItemMetaUtil.nbtTagChecker.setTag(note, TAG, String.valueOf(value));
    }
}
