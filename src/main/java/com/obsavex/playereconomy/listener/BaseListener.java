/*
 * Base for event listeners: holds the plugin and one typed dependency, which subclasses read
 * through public final fields.
 */
package com.obsavex.playereconomy.listener;

import com.obsavex.playereconomy.PlayerEconomy;

import org.bukkit.event.Listener;

public abstract class BaseListener<T> implements Listener {

    public final PlayerEconomy plugin;
    public final T data;

    public BaseListener(PlayerEconomy plugin, T data) {
        this.plugin = plugin;
        this.data = data;
    }
}
