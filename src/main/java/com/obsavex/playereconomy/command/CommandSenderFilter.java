package com.obsavex.playereconomy.command;

import com.obsavex.playereconomy.utils.ConfigLoader;

import org.bukkit.command.CommandSender;

/**
 * Decides which senders may use a command, before its permissions are checked. A refused sender
 * gets the NO_PERMISSION response with the returned reason.
 */
@FunctionalInterface
public interface CommandSenderFilter {

    /**
     * @return null when the sender may use the command, otherwise the reason it may not
     */
    String check(CommandSender sender);

    /**
     * @return the filter that lets every sender through
     */
    static CommandSenderFilter getDefault() {
        return sender -> null;
    }

    /**
     * @return the main command's name, under which the sub-commands without a parent run
     */
    static String getMainCommand() {
        return ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.main-command");
    }
}
