package com.obsavex.playereconomy.api.eco.command;

import java.util.List;

/**
 * A command that holds sub-commands, such as the plug-in's main command.
 */
public interface CommandRegistry {

    /**
     * @return the sub-commands, in the order they were added
     */
    List<ECommand> getCommands();

    /**
     * Adds a sub-command unless one of the same name is already there.
     */
    void addSubCommand(ECommand command);
}
