/*
 * An admin subcommand that adds a parsed amount to the balance of one or more target players.
 * args[1] is resolved by PlayerUtils.getTargetPlayers, and args[2] is the amount. Flags after
 * those are parsed separately for each target. The -s flag stops the receiver's notice, while the
 * sender is still told for each target.
 */
package com.obsavex.playereconomy.command.balance;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.util.HashMap;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class GiveCommand extends FlaggedCommand {

    private final EconomyManager economy;

    public GiveCommand() {
        // Three positional arguments: the label, the target and the amount.
        super("give", 3);

        this.economy = EconomyManager.getInstance();

        setPermissions(new String[]{"pe.admin.give"});
        setParent(CommandSenderFilter.getMainCommand());
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.give-command-syntax"));
        setCondition(event -> true);
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();

        if (args.length < 3) {
            sendSyntax(context);
            return;
        }
        final List<OfflinePlayer> receivingPlayers = PlayerUtils.getTargetPlayers(args[1]);
        // Only a single-player result is checked for having joined. When a lookup yields several
        // players, every one of them is credited.
        if (receivingPlayers.size() == 1 && !receivingPlayers.get(0).hasPlayedBefore() && !receivingPlayers.get(0).isOnline()) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }

        boolean allowDecimals = ConfigLoader.getConfig().getBoolean("settings.commands.playereconomy.allow-decimals");

        // No balance is passed to the parser, unlike in pay.
        Double amount = PlayerUtils.parseAmount(args[2], null, allowDecimals);

        // Zero passes this check; only negative or unparsed amounts are refused.
        if (amount == null || amount < 0) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.invalid-amount"));
            return;
        }
        receivingPlayers.forEach(player -> this.giveMoney(sender, amount, player, this.parseFlags(sender, args)));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // The base method returns a fresh empty list below three arguments, so the adds below work
        // at position two.
        final List<String> suggestions = super.tabComplete(context);
        // "*" and "**" are offered only at the target position. Every other position returns null.
        if (context.getArgs().length != 2) {
            return null;
        }
        suggestions.add("*");
        suggestions.add("**");
        return suggestions;
    }

    public void giveMoney(CommandSender sender, Double amount, OfflinePlayer player, HashMap<String, Object> flags) {
        EPlayer ePlayer = this.economy.getEcoPlayer(player.getUniqueId());
        // The sum is written straight to the balance, with no limit checked here.
        ePlayer.setBalance(ePlayer.getBalance() + amount);
        PlayerUtils.sendMessageWithModifier(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.given-money"),
                new PlaceholderBuilder(ePlayer.getOfflinePlayer()).add("%amount%", PlayerUtils.formatNumber(amount)));
        // Offline receivers are credited without a notice.
        if (player.isOnline() && !flags.containsKey("s")) {
            // The text comes from the receiver's language file.
            PlayerUtils.sendMessageWithModifier(player.getPlayer(), ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player.getPlayer()), "lang.given-money-player"),
                    new PlaceholderBuilder().add("%amount%", PlayerUtils.formatNumber(amount)));
        }
    }
}
