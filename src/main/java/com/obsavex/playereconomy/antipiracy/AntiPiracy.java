package com.obsavex.playereconomy.antipiracy;

import com.obsavex.playereconomy.PluginBase;

import org.bukkit.Bukkit;

/**
 * The licence check of a LicensedPlugin. No licence key and no licence server come with this
 * build, so the check always refuses.
 */
public final class AntiPiracy {

    private AntiPiracy() {
    }

    /**
     * Checks the licence and logs the result.
     *
     * @param disable whether a refused plugin is disabled
     */
    public static void log(boolean disable) {
        PluginBase plugin = PluginBase.getInstance();
        plugin.getLogger().severe("No valid licence was found for " + plugin.getName() + ".");
        if (!disable) return;
        // Set first, so that onEnable and onDisable return early.
        PluginBase.disabled = true;
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    /**
     * Nothing to stop: a refused check keeps no licence session.
     */
    public static void shutdown() {
    }
}
