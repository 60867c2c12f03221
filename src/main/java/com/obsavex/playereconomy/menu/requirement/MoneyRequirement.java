/*
 * Requirement met when the player's balance covers the configured amount, checked through
 * EconomyBridge.
 */
package com.obsavex.playereconomy.menu.requirement;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.hook.EconomyBridge;
import com.obsavex.playereconomy.utils.EconomyUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class MoneyRequirement extends Requirement {

    public MoneyRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean evaluate(Player player) {
        if (this.section == null) return true;
        if (player == null) return true;
        // A missing amount yields -1, and like a missing section, player or economy hook, it
        // passes the requirement.
        double amount = this.section.getDouble("amount", -1);
        if (amount == -1) return true;
        if (!EconomyBridge.isHooked()) return true;
        // Cached per player under the amount as text, e.g. "100.0" for amount: 100. The raw
        // balance check is handed to setCached, whose return value is the result.
        Boolean cached = this.getCached(player, String.valueOf(amount));
        if (cached != null) return cached;
        EconomyUtils.logMinorDebug("Checking money: " + amount);
        boolean has = EconomyBridge.economy.has(player, amount);
        EconomyUtils.logMinorDebug("Has money: " + has);
        EconomyUtils.logMinorDebug("Inverted: " + this.inverted);
        EconomyUtils.logMinorDebug("Result: " + (has != this.inverted));
        return this.setCached(String.valueOf(amount), has, player);
    }
}
