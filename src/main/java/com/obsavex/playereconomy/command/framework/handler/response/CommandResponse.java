package com.obsavex.playereconomy.command.framework.handler.response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The answers the command framework hands to the handlers installed on its CommandBuilder. Values
 * that go with a response (NO_PERMISSION's "reason" and "permissions") are set just before its
 * handler runs.
 */
public enum CommandResponse {
    NO_PERMISSION, HELP, INVALID_SYNTAX, PLAYER_ONLY, CONSOLE_ONLY, ARGUMENT_PARSE;

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return this.values.get(key);
    }

    /**
     * @param value the value, or null to clear it
     */
    public CommandResponse set(String key, String value) {
        if (value == null) this.values.remove(key);
        else this.values.put(key, value);
        return this;
    }
}
