package com.obsavex.playereconomy.internal.core;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.listener.player.LocaleDetectListener;
import com.obsavex.playereconomy.manager.BaseManager;

/**
 * Starts the framework's language handling for the manager's table.
 */
public class InternalInitializer {

    public InternalInitializer(PluginBase plugin, BaseManager manager) {
        // Listeners register only while the plugin is enabled; at load this runs again once the
        // economy's manager is set. PluginBase's placeholder manager has no table to read.
        if (!plugin.isEnabled() || manager.getTableName() == null) return;
        new LocaleDetectListener((PlayerEconomy) plugin, manager.getTableName());
    }
}
