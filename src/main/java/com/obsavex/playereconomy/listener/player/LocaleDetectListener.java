/*
 * On join, runs JoinHandler and then reconciles the player's stored language with the client
 * locale, all off the main thread. When settings.attempt-detect-lang is true, a locale that
 * differs from the stored language is saved; when false, a stored language that differs from the
 * locale is cleared to null.
 */
package com.obsavex.playereconomy.listener.player;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.manager.BaseManager;
import com.obsavex.playereconomy.language.LanguageStore;
import com.obsavex.playereconomy.listener.BaseListener;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.join.JoinHandler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

public class LocaleDetectListener extends BaseListener<BaseManager> {

    private final String language;

    public LocaleDetectListener(PlayerEconomy plugin, String language) {
        // No manager is passed, so the inherited data field is null for this listener.
        super(plugin, null);

        // Registers itself, so constructing the object is enough to start receiving join events.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        this.language = language;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getPluginScheduler().runTaskAsync(task -> {
            new JoinHandler(player, plugin, language).handle();
            // Any exception during detection is swallowed; the JoinHandler call above runs outside
            // this try.
            try {
                boolean attemptDetect = ConfigLoader.getConfig().getBoolean("settings.attempt-detect-lang");
                String locale = player.getLocale().toLowerCase();
                EconomyUtils.logMinorDebug("Player " + player.getName() + " has locale " + locale);
                String playerLanguage = LanguageStore.getLanguage(player.getUniqueId());
                EconomyUtils.logMinorDebug("Player " + player.getName() + " has language " + playerLanguage);
                // Example: detection off with no stored language stops here, while detection off
                // with stored language en and locale en_us falls through to setLanguage with null.
                if (!attemptDetect && playerLanguage == null) return;
                if (locale == null && playerLanguage == null) return;
                if (locale != null && locale.equalsIgnoreCase(playerLanguage)) return;
                LanguageStore.setLanguage(player.getUniqueId(), (!attemptDetect ? null : locale));
            } catch (Throwable ignored) {}
        });
    }
}
