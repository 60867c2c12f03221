/*
 * An admin subcommand that subtracts a parsed amount from one or more target players. It mirrors
 * the give subcommand: args[1] is resolved by PlayerUtils.getTargetPlayers, and args[2] is the
 * amount. The difference is that each target is checked on its own against
 * settings.balance.min-balance. A refused target produces a not-enough-money message to the
 * sender, and the other targets are still processed. The -s flag stops the target's notice.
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

public class TakeCommand extends FlaggedCommand {

    private final EconomyManager economy;

    public TakeCommand() {
        // Three positional arguments: the label, the target and the amount.
        super("take", 3);

        this.economy = EconomyManager.getInstance();

        setPermissions(new String[]{"pe.admin.take"});
        setParent(CommandSenderFilter.getMainCommand());
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.take-command-syntax"));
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
        final List<OfflinePlayer> targetPlayers = PlayerUtils.getTargetPlayers(args[1]);
        // As in give, only a single-player result is checked for having joined.
        if (targetPlayers.size() == 1 && !targetPlayers.get(0).hasPlayedBefore() && !targetPlayers.get(0).isOnline()) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }
        boolean allowDecimals = ConfigLoader.getConfig().getBoolean("settings.commands.playereconomy.allow-decimals");

        Double amount = PlayerUtils.parseAmount(args[2], null, allowDecimals);
        // Zero passes; only negative or unparsed amounts are refused.
        if (amount == null || amount < 0) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.invalid-amount"));
            return;
        }
        targetPlayers.forEach(player -> this.takeMoney(sender, amount, player, this.parseFlags(sender, args)));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // Below three arguments the base method returns a mutable empty list, which this method
        // extends at position two.
        final List<String> suggestions = super.tabComplete(context);

        if (context.getArgs().length != 2) {
            return null;
        }
        suggestions.add("*");
        suggestions.add("**");
        return suggestions;
    }

    public void takeMoney(CommandSender sender, Double amount, OfflinePlayer player, HashMap<String, Object> flags) {
        EPlayer ePlayer = this.economy.getEcoPlayer(player.getUniqueId());
        // min-balance is read as an int. For example, a balance of 50, an amount of 80 and a
        // minimum of 0 give -30, which is below 0, so the take is refused. A minimum of -100 would
        // allow it.
        if (ePlayer.getBalance() - amount < ConfigLoader.getConfig().getInt("settings.balance.min-balance")) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.not-enough-money"));
            return;
        }
        // The balance is read again, so the same difference that passed the check is written.
        ePlayer.setBalance(ePlayer.getBalance() - amount);
        PlayerUtils.sendMessageWithModifier(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.taken-money"),
                new PlaceholderBuilder(ePlayer.getOfflinePlayer()).add("%amount%", PlayerUtils.formatNumber(amount)));
        // Offline targets are debited without a notice.
        if (player.isOnline() && !flags.containsKey("s")) {
            // The text comes from the receiver's language file.
            PlayerUtils.sendMessageWithModifier(player.getPlayer(), ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player.getPlayer()), "lang.taken-money-player"),
                    new PlaceholderBuilder().add("%amount%", PlayerUtils.formatNumber(amount)));
        }
    }
}
