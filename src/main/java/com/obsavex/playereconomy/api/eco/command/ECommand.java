package com.obsavex.playereconomy.api.eco.command;

/**
 * A sub-command of a {@link CommandRegistry}.
 */
public interface ECommand {

    String getName();
}
