package com.obsavex.playereconomy.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plugin manager that PluginBase holds: the economy manager, or PluginBase's placeholder until
 * the first real one is set.
 */
public interface BaseManager {

    /**
     * Extra columns for a manager's table, keyed by its table name. PluginBase.setManager adds
     * them and the manager's setup creates them.
     */
    Map<String, String> tableColumns = new ConcurrentHashMap<>();

    void load();

    void enable();

    String getTableName();

    String getPrefix();

    /**
     * Called when the plugin disables or the manager is unloaded. A manager with nothing to stop
     * keeps this default.
     */
    default void shutdown() {
    }

    /**
     * Shuts the manager down, then runs the callback, for example to build its replacement.
     */
    default void unload(Runnable runnable) {
        this.shutdown();
        if (runnable != null) runnable.run();
    }
}
