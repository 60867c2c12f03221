/*
 * Describes a menu driven by a ConfigurationSection and gives it default logic for mapping a
 * clicked slot to a configured entry, running that entry's command lists and checking open
 * requirements. Implementers supply only isEnabled and getSection, and the default methods read
 * the section getSection returns. Slot lookup feeds executeCommands(Player, ...), which runs the
 * plain and click-type command lists and then the click requirements. canOpen gates opening by
 * evaluating open-requirements in order.
 */
package com.obsavex.playereconomy.menu;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.menu.requirement.RequirementType;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.ItemMetaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

public interface ConfigurableMenu {

    boolean isEnabled();

    ConfigurationSection getSection();

    /**
     * Looks up without a player, so view-requirements are ignored; it reads the "slot" field and
     * returns the "section.key" form.
     */
    default String getKeyFromSlot(int slot, String... sections) {
        return getKeyFromSlot(null, slot, false, "slot", sections);
    }

    default String getKeyFromSlot(int slot, boolean bareKey, String slotField, String... sections) {
        return getKeyFromSlot(null, slot, bareKey, slotField, sections);
    }

    /**
     * With a player, entries whose view-requirements fail for that player are skipped.
     */
    default String getKeyFromSlot(Player player, int slot, String... sections) {
        return getKeyFromSlot(player, slot, false, "slot", sections);
    }

    /**
     * Returns the entry shown at the slot, or null when none matches. Sections are searched in the
     * order given. slotField names the slot-list field, and bareKey true returns the bare key
     * instead of "section.key".
     */
    default String getKeyFromSlot(Player player, int slot, boolean bareKey, String slotField, String... sections) {
        ConfigurationSection config = this.getSection();
        for (String section : sections) {
            if (config == null) break;
            ConfigurationSection items = config.getConfigurationSection(section);
            if (items == null) continue;
            List<String> keys = new ArrayList<>(items.getKeys(false));
            // Iterates a copy so a key can be dropped from keys mid-loop. The first failing view
            // requirement removes the entry. With a null player or no view-requirements section,
            // every entry stays.
            for (String key : new ArrayList<>(keys)) {
                List<Requirement> requirements = RequirementType.loadRequirements(config.getConfigurationSection(section + "." + key + ".view-requirements"));
                for (Requirement requirement : requirements != null && player != null ? requirements : Collections.<Requirement>emptyList()) {
                    if (requirement.evaluate(player)) continue;
                    EconomyUtils.logMinorDebug("Requirement failed: " + requirement + " for " + key);
                    keys.remove(key);
                    break;
                }
            }
            // later entries take priority when they share a slot
            Collections.reverse(keys);
            for (String key : keys) {
                // Example: if items.a and items.b both list slot 10, the reversed order checks b
                // first and returns "items.b".
                List<Integer> loaded = ItemMetaUtil.loadItems(config, section + "." + key + "." + slotField);
                if (!loaded.contains(slot)) continue;
                String materialName = config.getString(section + "." + key + ".material");
                // A blank or AIR material, in any case, marks an empty slot and falls through to
                // the next entry; a missing material does not.
                if (materialName != null && (materialName.trim().isEmpty() || materialName.equalsIgnoreCase("AIR"))) continue;
                return bareKey ? key : (section + "." + key);
            }
        }
        return null;
    }

    /**
     * A null key, as getKeyFromSlot returns for an unmatched slot, or a null section runs nothing.
     */
    default void executeCommands(ConfigurationSection section, String key, ClickType clickType, Consumer<String> commandRunner) {
        if (key == null || section == null) return;
        ConfigurationSection config = section.getConfigurationSection(key);
        this.executeCommands(config, clickType, commandRunner);
    }

    default void executeCommands(Player player, int slot, ClickType clickType, Consumer<String> commandRunner, String... sections) {
        ConfigurationSection section = this.getSection();
        String key = this.getKeyFromSlot(player, slot, sections);
        // The entry's own command lists run before any click requirement is checked.
        this.executeCommands(section, key, clickType, commandRunner);
        List<Requirement> requirements = RequirementType.loadRequirements(section.getConfigurationSection(key + ".click-requirements"));
        // Every click requirement is evaluated. Each one runs success-commands or deny-commands,
        // plus the variant prefixed with the lower-cased click type, e.g. shift_left-deny-commands
        // for SHIFT_LEFT. A denial does not stop later requirements.
        for (Requirement requirement : requirements == null ? Collections.<Requirement>emptyList() : requirements) {
            if (requirement.evaluate(player)) {
                requirement.getSection().getStringList("success-commands").forEach(commandRunner);
                requirement.getSection().getStringList(clickType.name().toLowerCase() + "-success-commands").forEach(commandRunner);
            } else {
                requirement.getSection().getStringList("deny-commands").forEach(commandRunner);
                requirement.getSection().getStringList(clickType.name().toLowerCase() + "-deny-commands").forEach(commandRunner);
            }
        }
    }

    default void executeCommands(ConfigurationSection section, ClickType clickType, Consumer<String> commandRunner) {
        if (section == null || commandRunner == null || clickType == null) return;
        // A command that throws stops the rest of both lists; the exception is printed and not
        // passed to the caller.
        try {
            section.getStringList("commands").forEach(commandRunner);
            section.getStringList(clickType.name().toLowerCase() + "-commands").forEach(commandRunner);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    default boolean canOpen(Player player) {
        return this.canOpen(player, new PlaceholderBuilder());
    }

    default boolean canOpen(Player player, PlaceholderBuilder mod) {
        // Requirements run in config order, and each passing one runs its success-commands at
        // once. The first failure runs its deny-commands and returns false without checking the
        // rest. No open-requirements section means the menu can be opened.
        List<Requirement> requirements = RequirementType.loadRequirements(this.getSection().getConfigurationSection("open-requirements"));
        for (Requirement requirement : requirements == null ? Collections.<Requirement>emptyList() : requirements) {
            if (requirement.evaluate(player)) {
                requirement.getSection().getStringList("success-commands").forEach(command -> EconomyUtils.runAction(player, mod.apply(command)));
                continue;
            }
            requirement.getSection().getStringList("deny-commands").forEach(command -> EconomyUtils.runAction(player, mod.apply(command)));
            return false;
        }
        return true;
    }
}
