/*
 * On join, rebuilds the player's economy entry off the main thread: the held entry is removed from
 * the manager's players map, fetched again through getEcoPlayer, the balance ranking is re-sorted
 * and the player's name refreshed.
 */
package com.obsavex.playereconomy.listener;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.manager.EconomyManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener extends BaseListener<EconomyManager> {

    public PlayerJoinListener(PlayerEconomy plugin, EconomyManager ecoManager) {
        super(plugin, ecoManager);
    }

    /**
     * LOWEST priority makes this run before other handlers of the same join event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getPluginScheduler().runTaskAsync(task -> {
            // Drop the held entry, then look the player up again
            EPlayer ecoPlayer = data.getEcoPlayer(player.getUniqueId());
            data.players.remove(ecoPlayer.getUUID());
            EPlayer ecoPlayerAfter = data.getEcoPlayer(player.getUniqueId());
            data.sortBalanceTop();
            ecoPlayerAfter.refreshName();
        });
    }
}
