// Stand-in for Vault's API: the economy a plug-in provides through the services manager.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();
    String getName();
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
