/*
 * Reloads the plugin in order: it unregisters the parent command and all event listeners, resets
 * the scheduler's executors, then reloads the config. After the config reload, the current manager
 * is unloaded. Then an async task builds a new EconomyManager, reloads expansions, loads and
 * enables the manager, and re-adds the saved subcommands. The "reloaded" message is sent only at
 * the end of that task.
 */
package com.obsavex.playereconomy.command.balance;

import com.obsavex.playereconomy.api.eco.command.CommandRegistry;
import com.obsavex.playereconomy.api.eco.command.ECommand;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.ConfigImpl;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;

public class ReloadCommand extends SubCommand {

    private final EconomyManager economy;

    public ReloadCommand() {
        super("reload");

        this.economy = EconomyManager.getInstance();

        setPermissions(new String[]{"pe.admin.reload"});
        setParent(CommandSenderFilter.getMainCommand());
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.reloading"));
        // The registry is captured before unloading, so its subcommands can be copied into the new
        // manager afterwards.
        final CommandRegistry commandRegistry = this.economy.getCommandRegistry();
        this.economy.getCommandManager().unregisterCommands(new BaseCommand[]{this.getParentCommand()});
        // This drops every listener registered under plugin before the new manager is enabled.
        HandlerList.unregisterAll(plugin);
        PluginScheduler.setExecutors();
        // Each step runs only from the callback of the step before it, so the config is reloaded
        // before the unload, and the unload finishes before the rebuild starts.
        new ConfigImpl(this.economy.getPlugin()).reload(false, () ->
            this.economy.unload(() -> this.economy.getPlugin().getPluginScheduler().runTaskAsync(l -> {
                // Anonymous command classes are filtered out, so only named subcommand classes
                // carry over.
                final List<ECommand> subCommands = commandRegistry.getCommands().stream().filter(cmd -> !cmd.getClass()
                        .isAnonymousClass()).collect(Collectors.toList());
                EconomyManager manager = new EconomyManager(this.economy.getPlugin());
                this.economy.getPlugin().getExpansionRegistry().reloadExpansions();
                // load runs before enable, and the subcommands are added only after both.
                manager.load();
                manager.enable();
                subCommands.forEach(manager.getCommandRegistry()::addSubCommand);
                PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.reloaded"));
            })));
    }
}
