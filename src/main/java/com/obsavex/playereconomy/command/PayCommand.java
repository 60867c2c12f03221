/*
 * Handles the player-to-player pay command, moving an amount from the sender's economy record to a
 * named receiver's. Settings such as the command name, aliases, self-pay, decimals and the minimum
 * amount are read from the main config. Each error message is read from the sender's own config.
 * Checks run in a fixed order: arguments, receiver exists, self-pay, receiver accepts payments,
 * amount valid, minimum, balance. The transfer is chained through callbacks: the sender is debited
 * first, and the receiver is credited only in that debit's callback. A per-sender lock is held
 * from the debit until the credit callback runs.
 */
package com.obsavex.playereconomy.command;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.ExecutorType;
import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.player.EcoPlayerImpl;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PayCommand extends BaseCommand {

    /**
     * Shared manager instance that supplies each player's economy record.
     */
    private final EconomyManager economy;
    /**
     * One lock per sender UUID. It is created by computeIfAbsent when a transfer starts, and taken
     * out of the map again when it is released.
     */
    private final Map<UUID, Lock> playerLocks;

    @SuppressWarnings("all")
    public PayCommand() {
        // The name comes from a static method because no instance method can run before the
        // superclass constructor.
        super(getMainCommand());

        this.economy = EconomyManager.getInstance();
        this.playerLocks = new ConcurrentHashMap<>();

        setPermissions(new String[]{"pe.pay"});
        // Only players may run this command, which is what makes the cast to Player in execute
        // hold.
        setExecutorType(ExecutorType.PLAYER_ONLY);
        setEnabled(ConfigLoader.getConfig().getBoolean("settings.commands.pay.enabled"));
        setAliases(ConfigLoader.getConfig().getStringList("settings.commands" +
                ".pay.command-aliases").toArray(new String[0]));
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.pay.command-syntax"));
        setDescription("Transfer money to another player.");
    }

    @Override
    public void execute(final CommandContext context) {
        // The sender is a Player because of the PLAYER_ONLY executor type set in the constructor.
        Player player = (Player) context.getSender();
        String[] args = context.getArgs();

        // args[0] is the receiver's name and args[1] the amount, so fewer than two shows the
        // syntax.
        if (args.length < 2) {
            sendSyntax(context);
            return;
        }
        OfflinePlayer receivingPlayer = Bukkit.getOfflinePlayer(args[0]);
        // Any name resolves to an OfflinePlayer, so a receiver must either have joined before or
        // be online now.
        if (!receivingPlayer.hasPlayedBefore() && !receivingPlayer.isOnline()) {
            PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.no-player-joined"));
            return;
        }
        boolean payOwn = ConfigLoader.getConfig().getBoolean("settings.commands.pay.pay-own");
        // The match is on the typed name, ignoring case. So "/pay steve 5" from Steve is refused
        // unless pay-own is true.
        if (args[0].equalsIgnoreCase(player.getName()) && !payOwn) {
            PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.pay-own"));
            return;
        }
        EPlayer ePlayer = this.economy.getEcoPlayer(player.getUniqueId());
        EPlayer receivingEPlayer = this.economy.getEcoPlayer(receivingPlayer.getUniqueId());

        if (!receivingEPlayer.isAcceptingPayments()) {
            PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.player-not-accepting-payments"));
            return;
        }
        boolean allowDecimals = ConfigLoader.getConfig().getBoolean("settings.commands.pay.allow-decimals");

        // The sender's balance is passed to the parser together with the decimals setting. A null
        // result means the text could not be read as an amount.
        Double amount = PlayerUtils.parseAmount(args[1], ePlayer.getBalance(), allowDecimals);
        double minPayAmount = ConfigLoader.getConfig().getDouble("settings.commands.pay.min-amount");

        // Zero and negative amounts are refused here, as is an unparsed one.
        if (amount == null || amount <= 0) {
            PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.invalid-amount"));
            return;
        }
        // Example: with min-amount 10, an amount of 5 is refused, and the message shows the
        // formatted 10 as %amount%.
        if (amount < minPayAmount) {
            PlayerUtils.sendMessageWithModifier(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player),
                    "lang.errors.min-amount-pay"), new PlaceholderBuilder().add("%amount%", PlayerUtils.formatNumber(minPayAmount)));
            return;
        }
        // The balance is checked here before the lock is taken, and the debit below subtracts from
        // the balance as read at that time.
        if (ePlayer.getBalance() < amount) {
            PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.not-enough-money"));
            return;
        }

        // The receiver is credited only from inside the sender's update callback, once the debit
        // has succeeded.
        playerLocks.computeIfAbsent(player.getUniqueId(), l -> new ReentrantLock()).lock();
        ((EcoPlayerImpl) ePlayer).updateBalance(ePlayer.getBalance() - amount, true, result -> {
            // On a successful debit the sender is told first, before the receiver is credited.
            if (result) {
                PlayerUtils.sendMessageWithModifier(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player),
                        "lang.paid-player"), new PlaceholderBuilder(receivingPlayer)
                        .add("%amount%", PlayerUtils.formatNumber(amount)));
            } else {
                // A failed debit credits nothing.
                playerLocks.remove(player.getUniqueId()).unlock();
                return;
            }
            ((EcoPlayerImpl) receivingEPlayer).updateBalance(receivingEPlayer.getBalance() + amount, true, hasSucceeded -> {
                // The sender's lock is released as soon as the credit callback runs, whether or
                // not the credit succeeded.
                playerLocks.remove(player.getUniqueId()).unlock();
                if (hasSucceeded) {
                    // A receiver who is offline still keeps the credit; they only miss the notice.
                    if (receivingPlayer.getPlayer() == null) {
                        return;
                    }
                    // The receiver's notice uses their own config and fills placeholders from the
                    // sender.
                    PlayerUtils.sendMessageWithModifier(receivingPlayer.getPlayer(), ConfigLoader.getSectionString(ConfigLoader.getConfigFor(
                                    receivingPlayer.getPlayer()), "lang.paid-received"),
                            new PlaceholderBuilder(player).add("%amount%",
                                    PlayerUtils.formatNumber(amount)));
                }
            });
        });
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        List<String> suggestions = new ArrayList<>();
        // At the amount position (two arguments) an empty list is returned, giving no suggestions.
        // At any other position the method returns null.
        if (context.getArgs().length == 2) {
            return suggestions;
        }
        return null;
    }


    /**
     * Reads the command name from settings.commands.pay.main-command. The constructor uses it as
     * the command's label.
     */
    public static String getMainCommand() {
        return ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.pay.main-command");
    }
}
