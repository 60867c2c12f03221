package com.obsavex.playereconomy.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The Vault economy that the server has registered, whichever plugin provides it.
 */
public final class EconomyBridge {

    /**
     * Set by isHooked: the registered economy, or null when there is none.
     */
    public static Economy economy;

    private EconomyBridge() {
    }

    /**
     * Looks the economy up again, so a provider registered or replaced later is followed.
     *
     * @return whether an economy is registered
     */
    public static boolean isHooked() {
        RegisteredServiceProvider<Economy> registration = !Bukkit.getPluginManager().isPluginEnabled("Vault") ? null
                : Bukkit.getServicesManager().getRegistration(Economy.class);
        economy = registration == null ? null : registration.getProvider();
        return economy != null;
    }
}
