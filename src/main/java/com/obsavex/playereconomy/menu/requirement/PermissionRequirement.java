/*
 * Requirement met when the player holds the configured permission node.
 */
package com.obsavex.playereconomy.menu.requirement;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.utils.EconomyUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class PermissionRequirement extends Requirement {

    public PermissionRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean evaluate(Player player) {
        if (this.section == null) return true;
        if (player == null) return true;
        String permission = this.section.getString("permission");
        // A null or empty permission, like a missing section or player, passes.
        if (permission == null || permission.isEmpty()) return true;
        // Cached per player under the node itself. The raw hasPermission answer is handed to
        // setCached, whose return value is the result.
        Boolean cached = this.getCached(player, permission);
        if (cached != null) return cached;
        EconomyUtils.logMinorDebug("Checking permission: " + permission);
        boolean has = player.hasPermission(permission);
        EconomyUtils.logMinorDebug("Has permission: " + has);
        EconomyUtils.logMinorDebug("Inverted: " + this.inverted);
        EconomyUtils.logMinorDebug("Result: " + (has != this.inverted));
        return this.setCached(permission, has, player);
    }
}
