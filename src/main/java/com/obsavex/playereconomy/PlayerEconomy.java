/*
 * Ties the economy plugin into the shared PluginBase lifecycle. onLoad registers the economy
 * expansion, then installs the listener, the main handler and the economy manager; installing the
 * manager triggers the base's internal registration. onEnable turns the plugin off when the Vault
 * expansion is not enabled. Otherwise the reload callback builds an EconomyManager, runs the
 * startup check, starts the economy, and registers the update checker and metrics charts.
 * onDisable saves accounts and releases the economy's database and service before the base tears
 * down the shared resources.
 */
package com.obsavex.playereconomy;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.expansions.EconomyExpansion;
import com.obsavex.playereconomy.expansions.VaultExpansion;
import com.obsavex.playereconomy.listener.EventListener;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.manager.ExpansionManager;
import com.obsavex.playereconomy.manager.PlayerEconomyManager;
import com.obsavex.playereconomy.manager.StartupCheck;
import com.obsavex.playereconomy.manager.handler.MainHandler;
import com.obsavex.playereconomy.utils.ConfigImpl;
import com.obsavex.playereconomy.utils.PlayerUtils;
import com.obsavex.playereconomy.utils.PluginMetrics;
import com.obsavex.playereconomy.utils.updater.UpdateChecker;

import org.bukkit.Bukkit;

public class PlayerEconomy extends PluginBase {

    /**
     * The same instance that PluginBase keeps, typed as this plugin.
     */
    public static PlayerEconomy getInstance() {
        // The cast holds because onLoad stores this same object as the base instance; before
        // onLoad runs, this returns null.
        return (PlayerEconomy) PluginBase.getInstance();
    }

    public static PlayerEconomy getPlugin() {
        return getInstance();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ((ExpansionManager) this.getExpansionRegistry()).registerExpansion(new EconomyExpansion());
        // Set before the manager, whose internals enable the main handler.
        this.setListener(new EventListener("pe", CommandSenderFilter.getDefault()));
        this.setMainHandler(new MainHandler());
        this.setManager(new PlayerEconomyManager());
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // disabled is the static flag shared with PluginBase; once it is set, enabling goes no
        // further.
        if (disabled) return;

        if (!this.getExpansionRegistry().getExpansion(VaultExpansion.class).isEnabled()) {
            PlayerUtils.logInfo("Cannot find vault, disabling...");
            // Setting the flag before disablePlugin makes the onDisable it triggers return at
            // once, so it never touches an economy that was never built.
            disabled = true;
            Bukkit.getServer().getPluginManager().disablePlugin(this);
            return;
        }

        PlayerUtils.logInfo("Vault found, now enabling " + this.getName() + "...");

        // All economy setup runs inside the callback handed to reload, not directly in onEnable.
        new ConfigImpl(this).reload(true, () -> {
            EconomyManager economyManager = new EconomyManager(this);
            economyManager.setup();
            // When the startup check says to stop, the economy is not started, and no update check
            // or metrics are registered.
            if (new StartupCheck(this, economyManager).shouldStop()) return;

            economyManager.start();
            new UpdateChecker(this, this.getFile(), 110532, "%prefix% &c" + this.getName() + " v%new%&b is out! You are still running &cv%current%&b!", null).check();
            int pluginId = 11009;
            PluginMetrics.Registrar.register(this, pluginId, metrics -> {
                // The sum of every account's top balance is truncated to int; for example, top
                // balances 10.7 and 5.6 sum to 16.3 and are reported as 16.
                metrics.addCustomChart(new PluginMetrics.IntegerChart("balance_amount", () -> (int) economyManager.getEcoPlayers().stream()
                        .mapToDouble(EPlayer::getTopBalance).sum()));
                metrics.addCustomChart(new PluginMetrics.StringChart("server_database_types", () -> EconomyManager.usingMySQL.get() ? "MySQL" : "SQLite"));
            });
        });
    }

    @Override
    public void onDisable() {
        if (disabled) return;
        // Uses the static EconomyManager instance, since the manager built in onEnable was only a
        // local variable.
        EconomyManager eco = EconomyManager.getInstance();
        eco.shutdown();
        try {
            // Null passes no completion callback. The accounts are saved while the database is
            // still open.
            eco.saveData(null);
            // The economy's own database is closed here only when MySQL is in use.
            if (EconomyManager.usingMySQL.get()) eco.getDatabase().close();
            eco.getServiceManager().unregister(this);
        } catch (Throwable t) {
            // Any failure is printed and swallowed, so super.onDisable below still runs.
            t.printStackTrace();
        }
        // The base shuts down the main handler, expansions, scheduler, database and commands, and
        // unregisters the listeners.
        super.onDisable();
    }
}
