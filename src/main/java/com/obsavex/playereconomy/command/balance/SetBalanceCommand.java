/*
 * Admin command that sets each target's balance to an amount given in args[2]. Targets are
 * resolved from args[1] through PlayerUtils.getTargetPlayers, and the amount is parsed and checked
 * once before being applied to every target. The sender gets a set-money message per target, and
 * online targets are also told unless the s flag is present.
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

public class SetBalanceCommand extends FlaggedCommand {

    private final EconomyManager ecoPlayerManager = EconomyManager.getInstance();

    public SetBalanceCommand() {
        super("set", 3);
        setPermissions(new String[]{"pe.admin.set"});
        setSenderFilter(CommandSenderFilter.getDefault());
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.set-command-syntax"));
        // The condition always passes, so only the permission and the sender filter restrict use.
        setCondition(context -> true);
    }

    @Override
    public void execute(CommandContext command) {
        CommandSender sender = command.getSender();
        String[] args = command.getArgs();

        // Both a target and an amount are needed; anything shorter gets the syntax line.
        if (args.length < 3) {
            sendSyntax(command);
            return;
        }
        List<OfflinePlayer> offlinePlayers = PlayerUtils.getTargetPlayers(args[1]);
        // The never-joined check runs only for a single resolved target; lists of several players
        // skip it.
        if(offlinePlayers.size() == 1 && !offlinePlayers.get(0).hasPlayedBefore()
                && !offlinePlayers.get(0).isOnline()) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }
        // Whether decimals are accepted comes from allow-decimals, and an unparseable amount comes
        // back as null.
        Double amount = PlayerUtils.parseAmount(args[2], null,
                ConfigLoader.getConfig().getBoolean("settings.commands.playereconomy.allow-decimals"));
        // Null and negative amounts are rejected, while zero passes, so "-5" fails and "0" empties
        // the balance.
        if (amount == null || amount < 0) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.invalid-amount"));
            return;
        }
        // Flags are parsed from the same arguments once per target.
        offlinePlayers.forEach(offlinePlayer -> setBalance(sender, amount, offlinePlayer, parseFlags(sender, args)));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // Adds "*" and "**" to the parent's suggestions for the target position only, and returns
        // null elsewhere.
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
     * Writes the amount directly as the new balance, replacing the old one rather than adding to
     * it, and then reports the formatted amount to the sender.
     */
    public void setBalance(CommandSender commandSender, Double amount, OfflinePlayer player, HashMap<String, Object> flags) {
        EPlayer ecoPlayer = this.ecoPlayerManager.getEcoPlayer(player.getUniqueId());

        ecoPlayer.setBalance(amount);
        PlayerUtils.sendMessageWithModifier(commandSender,
                ConfigLoader.getSectionString(ConfigLoader.getConfigFor(commandSender), "lang.set-money"),
                new PlaceholderBuilder(ecoPlayer.getOfflinePlayer())
                        .add("%amount%", PlayerUtils.formatNumber(amount)));

        // The target's notice uses the target's language file. It is skipped for offline players
        // or when the s flag is present.
        if (player.isOnline() && !flags.containsKey("s")) {
            PlayerUtils.sendMessageWithModifier(player.getPlayer(),
                    ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player.getPlayer()), "lang.set-money-player"),
                    new PlaceholderBuilder().add("%amount%", PlayerUtils.formatNumber(amount)));
        }
    }
}
