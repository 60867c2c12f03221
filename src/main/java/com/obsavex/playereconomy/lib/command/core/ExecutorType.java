package com.obsavex.playereconomy.lib.command.core;

/**
 * Which senders may run a command.
 */
public enum ExecutorType {
    ALL, PLAYER_ONLY, CONSOLE_ONLY
}
