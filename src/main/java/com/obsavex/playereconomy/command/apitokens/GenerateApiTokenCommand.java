/*
 * Creates an API token for a player and sends it to the command sender with the documentation
 * address. A target with no token gets one at once. If a token already exists, the sender is asked
 * to repeat the command ending in "confirm" within settings.confirmation-time seconds, tracked in
 * a pending map keyed by sender. The target is the player sender by default, or the name in
 * args[2] for consoles with three arguments and admin-permission holders with three or more.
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

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class GenerateApiTokenCommand extends SubCommand {

    /**
     * Pending generate requests are kept apart from the delete command's own map, so "confirm" on
     * one command never completes a request made on the other.
     */
    private final Map<CommandSender, UUID> pendingConfirmations = new ConcurrentHashMap<>();
    private final MainHandler tokenManager;

    public GenerateApiTokenCommand() {
        super(ConfigLoader.getConfig() == null ? "GENERATE" :
                ConfigLoader.getConfig().getString("settings.sub-commands.apitokens-command-name")
                        + " " + ConfigLoader.getConfig().getString("settings.sub-commands.generate-subcommand-name"));

        ConfigurationSection section = ConfigLoader.getConfig() == null ? null : ConfigLoader.getConfig().getConfigurationSection("settings.sub-commands");
        EventListener listener = plugin.getListener();
        tokenManager = plugin.getMainHandler();

        if (listener == null) return;
        setPermissions(new String[]{listener.getPermissionPrefix() + ".apitokens.generate"});
        // Requires the generate-subcommand switch as well as the parent apitokens-command switch.
        setEnabled(tokenManager != null && tokenManager.isEnabled() && section != null && section.getBoolean("generate-subcommand") && section.getBoolean("apitokens-command"));
        setSenderFilter(listener.getSenderFilter());
    }

    @Override
    public void execute(CommandContext command) {
        String[] args = command.getArgs();
        CommandSender sender = command.getSender();

        if (args[args.length - 1].equalsIgnoreCase("confirm")) {
            UUID player = this.pendingConfirmations.remove(sender);
            if (player == null) {
                EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.no-confirmation"));
                return;
            }

            // The pending entry is already removed, so the expiry task will not also report this
            // request.
            sendGeneratedToken(sender, player);
            return;
        }

        // A console starts with no target and must name one in args[2].
        UUID player = sender instanceof Player ? ((Player) sender).getUniqueId() : null;

        EventListener listener = plugin.getListener();
        // Consoles with three arguments, or admin-permission holders with three or more, act on
        // the player named in args[2]; a console naming no one gets the no-player-joined message.
        if((args.length == 3 && player == null) || (args.length >= 3 && sender.hasPermission(listener.getPermissionPrefix() + ".admin.apitokens"))) {
            OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[2]);
            // A named player who has never joined and is offline sets the target to null, even for
            // a player sender, so the error is sent instead of falling back to the sender's own
            // token.
            player = !targetPlayer.hasPlayedBefore() && !targetPlayer.isOnline() ? null : targetPlayer.getUniqueId();
        }

        if (player == null) {
            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }

        // A target with no token skips confirmation entirely; only an existing token makes the
        // sender confirm first.
        boolean exists = ApiTokens.getToken(player.toString()) != null;
        if (!exists) {
            sendGeneratedToken(sender, player);
            return;
        }

        this.pendingConfirmations.put(sender, player);
        // The lambda below needs an effectively final copy because player is reassigned above.
        UUID finalPlayer = player;
        // Expire the pending confirmation after the configured number of seconds
        plugin.getPluginScheduler().runTaskLater(t -> {
            if(!this.pendingConfirmations.remove(sender, finalPlayer)) return;
            EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.confirmation-expired"));
        }, ConfigLoader.getConfig().getInt("settings.confirmation-time") * 20L);

        EconomyUtils.sendMessageWithModifier(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.confirm-generate"), new PlaceholderBuilder(Bukkit.getOfflinePlayer(player)));
    }

    /**
     * Shared by the immediate path and the confirm path. It generates the token for the UUID and
     * fills %documentation% and %token% into the generated-api-token message.
     */
    public void sendGeneratedToken(CommandSender sender, UUID player) {
        String token = ApiTokens.generateToken(player);
        String documentation = ConfigLoader.getConfig().getString("settings.documentation", "https://docs.plugins.example/projects/" + plugin.getName().toLowerCase() + "/restapi");

        EconomyUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.restapi.generated-api-token")
                .replace("%documentation%", documentation)
                .replace("%token%", token));
    }
}
