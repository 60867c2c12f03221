package com.obsavex.playereconomy.listener;

import com.obsavex.playereconomy.command.CommandSenderFilter;

/**
 * What the REST API's commands take from the plugin: the prefix of their permissions and the
 * filter of who may use them.
 */
public class EventListener {

    private final String permissionPrefix;
    private final CommandSenderFilter senderFilter;

    public EventListener(String permissionPrefix, CommandSenderFilter senderFilter) {
        this.permissionPrefix = permissionPrefix;
        this.senderFilter = senderFilter;
    }

    /**
     * @return the prefix of the commands' permissions, such as "pe" for "pe.apitokens"
     */
    public String getPermissionPrefix() {
        return this.permissionPrefix;
    }

    public CommandSenderFilter getSenderFilter() {
        return this.senderFilter;
    }
}
