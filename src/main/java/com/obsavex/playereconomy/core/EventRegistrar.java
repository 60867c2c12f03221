/*
 * Hooks the plugin's join, item-restriction, inventory-click and quit handling into Bukkit's event
 * dispatch as a side effect of construction, so creating one instance does all of the work.
 */
package com.obsavex.playereconomy.core;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.listener.InventoryClickListener;
import com.obsavex.playereconomy.listener.player.ItemRestrictionListener;
import com.obsavex.playereconomy.listener.PlayerJoinListener;
import com.obsavex.playereconomy.listener.PlayerQuitListener;
import com.obsavex.playereconomy.manager.EconomyManager;

import org.bukkit.Bukkit;

/**
 * Registers four listeners under this plugin, so they are unregistered with it; each shares the
 * same EconomyManager.
 */
public class EventRegistrar {
    /**
     * All registration happens here with no other methods. Constructing a second instance
     * registers a second set of listener objects, so each event would then be handled twice.
     */
    public EventRegistrar(PlayerEconomy plugin, EconomyManager ecoManager) {
        Bukkit.getServer().getPluginManager().registerEvents(new PlayerJoinListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new ItemRestrictionListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new InventoryClickListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new PlayerQuitListener(plugin, ecoManager), plugin);
    }
}
