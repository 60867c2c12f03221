/*
 * Toggles whether a player accepts payments; the flag it flips is the one the pay command checks
 * on the receiver. Any sender may run it. Without the admin permission, or without an argument,
 * the sender's own record is toggled. An admin who names a player toggles that player's record
 * instead, provided the player has joined before or is online. Each message is read from the
 * sender's config.
 */
package com.obsavex.playereconomy.command;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@SuppressWarnings({"all"})
public class PayToggleCommand extends BaseCommand {

    // Shared manager that supplies the economy record to toggle.
    private final EconomyManager economy;

    public PayToggleCommand() {
        super(getMainCommand());

        this.economy = EconomyManager.getInstance();

        setPermissions(new String[]{"pe.paytoggle"});
        setEnabled(ConfigLoader.getConfig().getBoolean("settings.commands.paytoggle.enabled"));
        setAliases(ConfigLoader.getConfig().getStringList("settings.commands" +
                ".paytoggle.command-aliases").toArray(new String[0]));
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.paytoggle.command-syntax"));
        setDescription("Toggle the ability to receive payments from other players.");
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();

        // The console has no record of its own to toggle, so it must name a player.
        if (!(sender instanceof Player) && args.length == 0) {
            sendSyntax(context);
            return;
        }
        // Stays null until a record is chosen. Null after both lookups means no player was found.
        EPlayer ePlayer = null;
        // A sender without pe.admin.paytoggle always toggles their own record, even if they typed
        // a name. For example, "/paytoggle Steve" from such a player flips the sender's own flag.
        if (!sender.hasPermission("pe.admin.paytoggle") || args.length == 0) {
            ePlayer = this.economy.getEcoPlayer(((Player) sender).getUniqueId());
        }

        // Reached only by an admin sender who gave a name. args[0] exists here because the
        // no-argument case was resolved above.
        if (ePlayer == null) {

            OfflinePlayer playerToCheck = Bukkit.getOfflinePlayer(args[0]);
            // A name that has neither joined nor is online leaves ePlayer null.
            if (playerToCheck.hasPlayedBefore() || playerToCheck.isOnline()) {
                ePlayer = this.economy.getEcoPlayer(playerToCheck.getUniqueId());
            }
        }

        if (ePlayer == null) {
            PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.errors.no-player-joined"));
            return;
        }
        // The flag is read again after the flip, so the message key becomes
        // "lang.paytoggle-enabled" or "lang.paytoggle-disabled" to match the new state.
        ePlayer.setAcceptingPayments(!ePlayer.isAcceptingPayments());
        PlayerUtils.sendMessage(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.paytoggle-" + (ePlayer.isAcceptingPayments() ? "enabled" : "disabled")));
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        List<String> suggestions = new ArrayList<>();
        // Only admins get anything at the first argument: an empty suggestion list. In every other
        // case the method returns null.
        if (!context.getSender().hasPermission("pe.admin.paytoggle")) {
            return null;
        }
        if (context.getArgs().length != 1) {
            return null;
        }
        return suggestions;
    }

    public static String getMainCommand() {
        return ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.paytoggle.main-command");
    }
}
