/*
 * Requirement met when the configured input and output strings are equal after placeholder
 * substitution for the player. The one-argument evaluate supplies a PlaceholderBuilder for that
 * player, while the two-argument form lets a caller pass its own builder.
 */
package com.obsavex.playereconomy.menu.requirement;

import com.obsavex.olziemenu.framework.Requirement;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.text.ColorFormatter;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class StringEqualsRequirement extends Requirement {

    public StringEqualsRequirement(ConfigurationSection section) {
        super(section);
    }

    @Override
    public boolean evaluate(Player player) {
        return this.evaluate(player, new PlaceholderBuilder(player));
    }

    /**
     * Any obj that is not a PlaceholderBuilder makes input and output compare exactly as written in
     * config.
     */
    public boolean evaluate(Player player, Object obj) {
        if (this.section == null) return true;
        if (player == null) return true;
        PlaceholderBuilder mod = null;
        if (obj instanceof PlaceholderBuilder)
            mod = (PlaceholderBuilder) obj;
        String input = this.section.getString("input");
        // When a PlaceholderExpansion is registered, each string goes through the builder, then
        // colorize, then the expansion's setPlaceholders; otherwise only the builder applies.
        PlaceholderExpansion expansion = PlayerEconomy.getInstance().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
        if (input != null && mod != null) {
            input = expansion == null ? mod.apply(input) : expansion.setPlaceholders((OfflinePlayer) player, ColorFormatter.colorize(mod.apply(input)));
        }
        // Blank input or output, whether missing in config or empty after substitution, passes the
        // requirement.
        if (input == null || input.isEmpty()) return true;
        String output = this.section.getString("output");
        if (output != null && mod != null) {
            output = expansion == null ? mod.apply(output) : expansion.setPlaceholders((OfflinePlayer) player, ColorFormatter.colorize(mod.apply(output)));
        }
        if (output == null || output.isEmpty()) return true;
        // The cache key uses the substituted strings, e.g. "100:100", so each distinct pair is
        // cached separately per player.
        Boolean cached = this.getCached(player, input + ":" + output);
        if (cached != null) return cached;
        EconomyUtils.logMinorDebug("Checking input: " + input);
        // The comparison is exact and case-sensitive, with colour codes included.
        boolean stringEquals = input.equals(output);
        EconomyUtils.logMinorDebug("String equals: " + stringEquals);
        EconomyUtils.logMinorDebug("Inverted: " + this.inverted);
        EconomyUtils.logMinorDebug("Result: " + (stringEquals != this.inverted));
        return this.setCached(input + ":" + output, stringEquals, player);
    }

}
