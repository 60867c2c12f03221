/*
 * On quit, removes the player's UUID from LanguageStore's static cache so entries do not build up
 * for players who have left.
 */
package com.obsavex.playereconomy.listener;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.language.LanguageStore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener extends BaseListener<EconomyManager> {

    public PlayerQuitListener(PlayerEconomy plugin, EconomyManager ecoManager) {
        super(plugin, ecoManager);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        LanguageStore.cache.remove(event.getPlayer().getUniqueId());
    }
}
