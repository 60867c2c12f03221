// Stand-in for OlzieDatabase (as PlayerEconomy relocates it): the per-plugin database instances, by package key.
package com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OlzieDatabase {
    private static final Map<String, OlzieDatabase> INSTANCES = new ConcurrentHashMap<>();
    private final String key;

    private OlzieDatabase(String key) {
        this.key = key;
    }

    /** The instance for this key (a plug-in's package, e.g. com.obsavex.playereconomy), made on first use. */
    public static OlzieDatabase getInstance(String key) { return INSTANCES.computeIfAbsent(key, OlzieDatabase::new); }

    /** Closes this instance: the next getInstance for its key makes a new one. */
    public void shutdown() { INSTANCES.remove(this.key, this); }
}
