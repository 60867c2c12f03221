package com.obsavex.playereconomy.expansions;

import com.obsavex.playereconomy.manager.ExpansionManager;

import java.util.List;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Fills PlaceholderAPI's placeholders while that plugin is enabled; otherwise text stays as it is.
 */
public class PlaceholderExpansion extends ExpansionManager.Expansion {

    public PlaceholderExpansion() {
        super("PlaceholderAPI");
    }

    public String setPlaceholders(String text) {
        return this.setPlaceholders((OfflinePlayer) null, text);
    }

    public String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || !this.isEnabled()) return text;
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /**
     * A sender that is no player (the console) fills the placeholders without a player.
     */
    public String setPlaceholders(CommandSender sender, String text) {
        return this.setPlaceholders(sender instanceof OfflinePlayer ? (OfflinePlayer) sender : null, text);
    }

    public List<String> setPlaceholders(CommandSender sender, List<String> lines) {
        return lines.stream().map(line -> this.setPlaceholders(sender, line)).collect(Collectors.toList());
    }
}
