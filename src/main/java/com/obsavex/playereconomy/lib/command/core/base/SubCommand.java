package com.obsavex.playereconomy.lib.command.core.base;

import com.obsavex.playereconomy.api.eco.command.ECommand;

/**
 * A command run under a top-level command: under its parent, or under the main command when it has
 * none. Its name may have several words ("apitokens generate").
 */
public abstract class SubCommand extends BaseCommand implements ECommand {

    public SubCommand(String name) {
        super(name);
    }
}
