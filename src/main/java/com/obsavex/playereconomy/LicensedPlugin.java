package com.obsavex.playereconomy;

/**
 * Marks a plugin that needs a valid licence: PluginBase checks it with AntiPiracy when it enables.
 * PlayerEconomy is not such a plugin.
 */
public interface LicensedPlugin {
}
