package com.obsavex.playereconomy.core;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.listener.InventoryClickListener;
import com.obsavex.playereconomy.listener.InventoryListener;
import com.obsavex.playereconomy.listener.PlayerJoinListener;
import com.obsavex.playereconomy.listener.PlayerQuitListener;

import org.bukkit.Bukkit;

/**
 * Registers four listeners under this plugin, so they are unregistered with it; each shares the
 * same EcoManager.
 */
public class EventRegistrar {
    public EventRegistrar(PlayerEconomy plugin, EcoManager ecoManager) {
        Bukkit.getServer().getPluginManager().registerEvents(new PlayerJoinListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new InventoryListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new InventoryClickListener(plugin, ecoManager), plugin);
        Bukkit.getServer().getPluginManager().registerEvents(new PlayerQuitListener(plugin, ecoManager), plugin);
    }
}
