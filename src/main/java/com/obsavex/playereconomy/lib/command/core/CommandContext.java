package com.obsavex.playereconomy.lib.command.core;

import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;

import org.bukkit.command.CommandSender;

/**
 * One run of a command: the sender, the label typed, the arguments, the top-level command and the
 * sub-command matched under it (null when there is none).
 */
public class CommandContext {

    private final CommandSender sender;
    private final String label;
    private String[] args;
    private final BaseCommand command;
    private final SubCommand subCommand;

    public CommandContext(CommandSender sender, String label, String[] args, BaseCommand command, SubCommand subCommand) {
        this.sender = sender;
        this.label = label;
        this.args = args;
        this.command = command;
        this.subCommand = subCommand;
    }

    public CommandSender getSender() {
        return this.sender;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * For a sub-command these start with its name's words, for a top-level command they follow
     * the label.
     */
    public String[] getArgs() {
        return this.args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public BaseCommand getCommand() {
        return this.command;
    }

    public SubCommand getSubCommand() {
        return this.subCommand;
    }
}
