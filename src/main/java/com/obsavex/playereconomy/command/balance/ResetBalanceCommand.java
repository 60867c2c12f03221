/*
 * Admin command that sets each target's balance to settings.balance.default-balance. Targets come
 * from args[1] through PlayerUtils.getTargetPlayers, and tab completion adds "*" and "**" for that
 * position. Every reset is reported to the sender, and online targets are told too unless the s
 * flag is given.
 */
package com.obsavex.playereconomy.command.balance;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.command.CommandSenderFilter;

import java.util.HashMap;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class ResetBalanceCommand extends FlaggedCommand {

    private final EconomyManager ecoPlayerManager = EconomyManager.getInstance();

    public ResetBalanceCommand() {
        super("reset", 2);
        setPermissions(new String[]{"pe.admin.reset"});
        setSenderFilter(CommandSenderFilter.getDefault());
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.reset-command-syntax"));
        // The condition always passes, so only permission and sender filter limit who can run
        // this.
        setCondition(context -> true);
    }

    @Override
    public void execute(CommandContext command) {
        CommandSender sender = command.getSender();
        String[] args = command.getArgs();

        // The target argument is required; with only the command word, the syntax line is sent
        // instead.
        if (args.length < 2) {
            sendSyntax(command);
            return;
        }
        List<OfflinePlayer> offlinePlayers = PlayerUtils.getTargetPlayers(args[1]);
        // The never-joined check applies only when exactly one target resolved, so multi-player
        // results are reset without it.
        if(offlinePlayers.size() == 1 && !offlinePlayers.get(0).hasPlayedBefore()
                && !offlinePlayers.get(0).isOnline()) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }
        // Read with getInt, so the default balance is always a whole number before widening to
        // double.
        double reset = ConfigLoader.getConfig().getInt("settings.balance.default-balance");
        // Flags are parsed again from the same arguments for each target, so every target sees the
        // same flags.
        offlinePlayers.forEach(player -> resetBalance(sender, reset, player, parseFlags(sender, args)));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // Extends the parent's suggestions only for the target position and returns null for every
        // other position.
        List<String> list = super.tabComplete(context);
        String[] args = context.getArgs();
        if (args.length == 2) {
            list.add("*");
            list.add("**");
            return list;
        }
        return null;
    }

    /**
     * Looks up the economy player by UUID, writes the balance, and reports the formatted amount to
     * the sender with the target's placeholders.
     */
    public void resetBalance(CommandSender commandSender, Double reset, OfflinePlayer player, HashMap<String, Object> flags) {
        EPlayer ecoPlayer = this.ecoPlayerManager.getEcoPlayer(player.getUniqueId());

        ecoPlayer.setBalance(reset);
        PlayerUtils.sendMessageWithModifier(commandSender, ConfigLoader.getSectionString(
                ConfigLoader.getConfigFor(commandSender), "lang.reset-money"),
                new PlaceholderBuilder(ecoPlayer.getOfflinePlayer()).add("%amount%", PlayerUtils.formatNumber(reset))
        );

        // The target's notice uses the target's language file. It is skipped for offline players
        // or when the s flag is present.
        if (player.isOnline() && !flags.containsKey("s")) {
            PlayerUtils.sendMessageWithModifier(player.getPlayer(),
                    ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player.getPlayer()), "lang.reset-money-player"),
                    new PlaceholderBuilder().add("%amount%", PlayerUtils.formatNumber(reset)));
        }
    }

}
