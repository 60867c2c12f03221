package com.obsavex.playereconomy.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values cached for the current manager; PluginBase clears them when a manager is set.
 */
public final class CacheStore {

    public static final Map<String, Object> entries = new ConcurrentHashMap<>();

    private CacheStore() {
    }
}
