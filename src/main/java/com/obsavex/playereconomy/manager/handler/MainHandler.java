package com.obsavex.playereconomy.manager.handler;

/**
 * The plugin's REST API handler: PluginBase enables it after its internals and disables it before
 * the manager shuts down; the API token commands are offered only while it is enabled.
 */
public class MainHandler {

    private volatile boolean enabled;

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
