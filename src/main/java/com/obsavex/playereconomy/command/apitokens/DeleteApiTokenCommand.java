package com.obsavex.playereconomy.command.apitokens;

import com.obsavex.playereconomy.PlayerEconomyPlugin;
import com.obsavex.playereconomy.framework.command.core.CommandContext;
import com.obsavex.playereconomy.framework.command.core.sub.SubCommand;
import com.obsavex.playereconomy.manager.rest.ApiTokens;
import com.obsavex.playereconomy.manager.rest.RestApi;
import com.obsavex.playereconomy.utils.Settings;
import com.obsavex.playereconomy.utils.PluginLogger;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.web.ApiListener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Deletes REST API tokens. Every deletion passes through a confirm step.
 */
public class DeleteApiTokenCommand extends SubCommand {

    /**
     * Holds one pending target per sender. A new request overwrites the earlier one.
     */
    private final Map<CommandSender, UUID> pendingConfirmations = new ConcurrentHashMap<>();
    private final RestApi tokenManager;

    public DeleteApiTokenCommand() {
        super(Settings.getConfig() == null ? "DELETE" :
                Settings.getConfig().getString("settings.sub-commands.apitokens-command-name")
                        + " " + Settings.getConfig().getString("settings.sub-commands.delete-subcommand-name"));

        ConfigurationSection section = Settings.getConfig() == null ? null : Settings.getConfig().getConfigurationSection("settings.sub-commands");
        ApiListener listener = ((PlayerEconomyPlugin) plugin).getListener();
        tokenManager = ((PlayerEconomyPlugin) plugin).getMainHandler();

        if (listener == null) return;
        setPermissions(new String[]{listener.getPermissionPrefix() + ".apitokens.delete"});
        setEnabled(tokenManager != null && tokenManager.isEnabled() && section != null && section.getBoolean("delete-subcommand") && section.getBoolean("apitokens-command"));
        setSenderFilter(listener.getSenderFilter());
    }

    @Override
    public void execute(CommandContext command) {
        String[] args = command.getArgs();
        CommandSender sender = command.getSender();

        // The pending target is consumed here, and this is the only place a token is deleted.
        if (args[args.length - 1].equalsIgnoreCase("confirm")) {
            UUID player = this.pendingConfirmations.remove(sender);
            if (player == null) {
                PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.no-confirmation"));
                return;
            }

            ApiTokens.deleteToken(player);
            PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.deleted-api-token"));
            return;
        }

        // With no target, the sender's own token is used, read from the sender as a Player.
        if (args.length == 2) {
            boolean canDelete = requestConfirmation(sender, ((Player) sender).getUniqueId(), false);
            // A false result means requestConfirmation has already told the sender there is no
            // token.
            if (!canDelete) return;

            PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.confirm-delete"));
            return;
        }

        ApiListener listener = ((PlayerEconomyPlugin) plugin).getListener();
        // Consoles with up to three arguments, or admin-permission holders with three or more, act
        // on the player named in args[2].
        if((args.length <= 3 && !(sender instanceof Player)) ||
                (args.length >= 3 && sender.hasPermission(listener.getPermissionPrefix() + ".admin.apitokens"))) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);

            // Players who never joined and are not online are rejected before any token lookup.
            if (!player.hasPlayedBefore() && !player.isOnline()) {
                PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.errors.no-player-joined"));
                return;
            }

            boolean canDelete = requestConfirmation(sender, player.getUniqueId(), true);
            if (!canDelete) return;

            PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.confirm-delete-other"),
                    new PlaceholderBuilder(player));
            return;
        }

        // Everything else, such as a non-admin player naming a target, gets the help lines.
        for (String help : Settings.getLang(sender).getStringList("lang.restapi.help")) {
            PluginLogger.sendMessage(sender, help);
        }
    }

    @Override
    public List<String> tabComplete(CommandContext command) {
        String[] args = command.getArgs();
        CommandSender sender = command.getSender();
        ApiListener listener = ((PlayerEconomyPlugin) plugin).getListener();
        // Token holders are suggested for the third argument only to admin senders. Everything
        // else returns null.
        if (args.length == 3 && sender.hasPermission(listener.getPermissionPrefix() + ".admin.apitokens"))
            return ApiTokens.getTokenHolders();
        return null;
    }

    /**
     * When no token exists, this tells the sender and returns false. Otherwise it records the
     * pending target, schedules its expiry and returns true. The other flag selects the "-other"
     * message key.
     */
    public boolean requestConfirmation(CommandSender sender, UUID player, boolean other) {
        String token = ApiTokens.getToken(player.toString());

        if (token == null) {
            PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.no-api-token" + (other ? "-other" : "")));
            return false;
        }

        this.pendingConfirmations.put(sender, player);
        // Expire the pending confirmation after the configured number of seconds
        ((PlayerEconomyPlugin) plugin).getPluginScheduler().runTaskLater(t -> {
            // The entry is cleared only if it still holds this target, so a used or replaced
            // request is not reported as expired.
            if(!this.pendingConfirmations.remove(sender, player)) return;
            PluginLogger.sendMessage(sender, Settings.getMessage(Settings.getLang(sender), "lang.restapi.confirmation-expired"));
        }, Settings.getConfig().getInt("settings.confirmation-time") * 20L);
        return true;
    }

}
