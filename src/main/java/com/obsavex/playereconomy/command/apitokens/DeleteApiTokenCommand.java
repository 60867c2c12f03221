/*
 * Deletes a player's API token in two steps. The first call checks that the target has a token and
 * records a pending confirmation keyed by the sender. A later call whose last argument is
 * "confirm" takes that entry and deletes the token. A task scheduled for
 * settings.confirmation-time seconds later drops the entry if it is still unused. Players with two
 * arguments target themselves, consoles and admin-permission holders name a target, and every
 * other case gets the help lines.
 */
package com.obsavex.playereconomy.command.apitokens;

import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;
import com.obsavex.playereconomy.manager.rest.ApiTokens;
import com.obsavex.playereconomy.manager.handler.MainHandler;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.listener.EventListener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class DeleteApiTokenCommand extends SubCommand {

    /**
     * Maps each sender to the one player UUID waiting on their confirmation, so a newer request
     * from the same sender replaces the older one. Both execute and the expiry task read and
     * remove entries.
     */
    private final Map<CommandSender, UUID> pendingConfirmations = new ConcurrentHashMap<>();
    private final MainHandler tokenManager;

    public DeleteApiTokenCommand() {
        // With a config loaded, the name is the apitokens command name plus a space plus the
        // delete name. Without one, it is just "DELETE".
        super(ConfigLoader.getConfig() == null ? "DELETE" :
                ConfigLoader.getConfig().getString("settings.sub-commands.apitokens-command-name")
                        + " " + ConfigLoader.getConfig().getString("settings.sub-commands.delete-subcommand-name"));

        ConfigurationSection section = ConfigLoader.getConfig() == null ? null : ConfigLoader.getConfig().getConfigurationSection("settings.sub-commands");
        EventListener listener = plugin.getListener();
        tokenManager = plugin.getMainHandler();

        if (listener == null) return;
        setPermissions(new String[]{listener.getPermissionPrefix() + ".apitokens.delete"});
        // Both the delete-subcommand switch and the parent apitokens-command switch must be true.
        setEnabled(tokenManager != null && tokenManager.isEnabled() && section != null && section.getBoolean("delete-subcommand") && section.getBoolean("apitokens-command"));
        setSenderFilter(listener.getSenderFilter());
    }

    @Override
    public void execute(CommandContext command) {
        String[] args = command.getArgs();
        CommandSender sender = command.getSender();

        // This check runs before any target handling, so a trailing "confirm" always completes a
        // pending request and is never read as a player name.
        if (args[args.length - 1].equalsIgnoreCase("confirm")) {
            // Removing the entry makes each confirmation single-use, and the later expiry task
            // then finds nothing and stays silent.
            UUID player = this.pendingConfirmations.remove(sender);
            if (player == null) {
                EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.no-confirmation"));
                return;
            }

            ApiTokens.deleteToken(player);
            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.deleted-api-token"));
            return;
        }

        // With no target, a player's own token is used; a console gets the help lines below.
        if (args.length == 2 && sender instanceof Player) {
            // A false result means the player has no token and the no-api-token message has
            // already been sent.
            boolean canDelete = requestConfirmation(sender, ((Player) sender).getUniqueId(), false);
            if (!canDelete) return;

            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.confirm-delete"));
            return;
        }

        EventListener listener = plugin.getListener();
        // Consoles with three arguments, or admin-permission holders with three or more, act on
        // the player named in args[2].
        if((args.length == 3 && !(sender instanceof Player)) ||
                (args.length >= 3 && sender.hasPermission(listener.getPermissionPrefix() + ".admin.apitokens"))) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[2]);

            // A name that has never joined and is not online is rejected before any token lookup.
            if (!player.hasPlayedBefore() && !player.isOnline()) {
                EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
                return;
            }

            // Passing true selects the "-other" variant of the no-token message.
            boolean canDelete = requestConfirmation(sender, player.getUniqueId(), true);
            if (!canDelete) return;

            EconomyUtils.sendMessageWithModifier(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.confirm-delete-other"),
                    new PlaceholderBuilder(player));
            return;
        }

        // Reached for any other case, for example a player giving three arguments without the
        // admin permission, or a console giving two.
        for (String help : ConfigLoader.getConfigFor(sender).getStringList("lang.restapi.help")) {
            EconomyUtils.sendMessage(sender, help.replace("%documentation%", ConfigLoader.getConfig().getString("settings.documentation", "https://docs.plugins.example/projects/" + plugin.getName().toLowerCase() + "/restapi")));
        }
    }

    @Override
    public List<String> tabComplete(CommandContext command) {
        String[] args = command.getArgs();
        CommandSender sender = command.getSender();
        EventListener listener = plugin.getListener();
        // Only admin-permission holders get suggestions for the target position, and these are the
        // current token holders.
        if (args.length == 3 && sender.hasPermission(listener.getPermissionPrefix() + ".admin.apitokens"))
            return ApiTokens.getTokenHolders();
        return null;
    }

    /**
     * Looks up the token by the UUID's string form. If there is none, it sends the matching
     * no-api-token message and returns false. Otherwise it stores the pending entry, schedules its
     * expiry and returns true, leaving the confirm prompt to the caller.
     */
    public boolean requestConfirmation(CommandSender sender, UUID player, boolean other) {
        String token = ApiTokens.getToken(player.toString());

        if (token == null) {
            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.no-api-token" + (other ? "-other" : "")));
            return false;
        }

        this.pendingConfirmations.put(sender, player);
        // Expire the pending confirmation after the configured number of seconds
        plugin.getPluginScheduler().runTaskLater(t -> {
            // The two-argument remove succeeds only if this same sender-player pair is still
            // pending, so a confirmed request or one replaced by a newer request is neither
            // removed nor reported as expired.
            if(!this.pendingConfirmations.remove(sender, player)) return;
            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.confirmation-expired"));
        }, ConfigLoader.getConfig().getInt("settings.confirmation-time") * 20L);
        return true;
    }

}
