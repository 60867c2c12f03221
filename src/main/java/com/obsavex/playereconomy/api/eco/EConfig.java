package com.obsavex.playereconomy.api.eco;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The plug-in's configuration as other plug-ins see it.
 */
public interface EConfig {

    /**
     * Run once against the first configuration created, then cleared.
     */
    List<Consumer<EConfig>> apis = new CopyOnWriteArrayList<>();
    /**
     * The configuration in use, set once it is created.
     */
    AtomicReference<EConfig> instance = new AtomicReference<>();

    /**
     * Keeps the given paths of a file ("config.yml", or "lang" for every language file) out of
     * configuration updates.
     */
    void addConfigBlacklist(String configPath, List<String> configsToRemove);

    String formatNumber(double value, boolean compact);

    String formatNumberShort(double value);

    String getLanguageValue(String key);

    String getLanguageValue(UUID uuid, String key);
}
