/*
 * Registers a Vault Economy backed by EconomyManager's EPlayer accounts when this expansion
 * enables, and unregisters that same instance when it disables. Withdrawals and deposits lock the
 * account, reject negative amounts and, for withdrawals, a result below the configured minimum
 * balance. They then set the new balance and read it back to see whether it was kept. Every
 * failure reports an amount of 0 together with the balance the account still holds.
 */
package com.obsavex.playereconomy.expansions;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.manager.ExpansionManager;
import com.obsavex.playereconomy.utils.ConfigLoader;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

/**
 * Offers the plugin's economy to other plugins as Vault's Economy while Vault is enabled.
 */
public class EconomyExpansion extends ExpansionManager.Expansion {

    /**
     * The registered Economy, kept as an Object so Vault's classes load only when Vault is there.
     */
    private Object provider;

    public EconomyExpansion() {
        super("Vault");
    }

    @Override
    protected void enable(PluginBase plugin) {
        // Registered at Normal priority, so Bukkit's getRegistration returns a provider registered
        // at a higher priority instead of this one.
        Economy economy = new PlayerEconomyProvider(plugin);
        Bukkit.getServicesManager().register(Economy.class, economy, plugin, ServicePriority.Normal);
        this.provider = economy;
    }

    @Override
    protected void disable() {
        // The instance stored at enable is the one unregistered, and clearing the field lets a
        // later enable store a fresh provider.
        Bukkit.getServicesManager().unregister(Economy.class, this.provider);
        this.provider = null;
    }

    /**
     * Balances are the accounts that EconomyManager keeps.
     */
    private static class PlayerEconomyProvider implements Economy {

        private final PluginBase plugin;

        PlayerEconomyProvider(PluginBase plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean isEnabled() {
            // Reports false until EconomyManager has an instance, because account lookups go
            // through that instance.
            return this.plugin.isEnabled() && EconomyManager.getInstance() != null;
        }

        @Override
        public String getName() {
            return this.plugin.getName();
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return account(player).getBalance();
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return this.getBalance(player) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            EPlayer account = account(player);
            // Locked like the account's own balance updates, so no change is lost between
            // reading and writing.
            synchronized (account) {
                double balance = account.getBalance();
                if (amount < 0) return failure(balance, "Cannot withdraw a negative amount");
                // A missing min-balance setting reads as 0, so with a balance of 50, withdrawing
                // 50 leaves 0 and succeeds, while withdrawing 60 would leave -10 and fails.
                if (balance - amount < ConfigLoader.getConfig().getDouble("settings.balance.min-balance"))
                    return failure(balance, "Insufficient funds");
                return update(account, balance - amount, amount);
            }
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            EPlayer account = account(player);
            synchronized (account) {
                double balance = account.getBalance();
                // Refusing a negative deposit keeps depositPlayer from lowering a balance without
                // the minimum-balance check.
                if (amount < 0) return failure(balance, "Cannot deposit a negative amount");
                return update(account, balance + amount, amount);
            }
        }

        private static EPlayer account(OfflinePlayer player) {
            // Accounts are found by the player's UUID, so offline players are looked up the same
            // way as online ones.
            return EconomyManager.getInstance().getEcoPlayer(player.getUniqueId());
        }

        private static EconomyResponse update(EPlayer account, double balance, double amount) {
            // The balance is read back and compared exactly: if an account holding 100 is set to
            // 80 but still reads 100, the caller gets a failure that shows 100.
            account.setBalance(balance);
            // An account that cannot save its new balance keeps the old one.
            if (account.getBalance() != balance) return failure(account.getBalance(), "Cannot save the balance");
            // On success the response carries the requested amount and the new balance.
            return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
        }

        private static EconomyResponse failure(double balance, String message) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, message);
        }
    }
}
