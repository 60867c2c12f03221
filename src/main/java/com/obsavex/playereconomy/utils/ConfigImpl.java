/*
 * Exposes the config loader through EConfig: the constructor sets the remote base URL, hands
 * itself to queued callbacks and publishes itself, while the other methods delegate number
 * formatting to EconomyUtils and read strings from the cached language files.
 */
package com.obsavex.playereconomy.utils;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.eco.EConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConfigImpl extends ConfigLoader implements EConfig {
    public ConfigImpl(PlayerEconomy plugin) {
        // Passing null as the folder list leaves folderFlags null, so no folder is skipped during
        // loading.
        super(plugin, System.getProperty("playereconomy.config-url", "https://cdn.plugin-configs.example/playereconomy/configuration/"), null);
        configBlacklist.forEach((k, v) -> configBlacklist.put(k, new ArrayList<>(v)));
        apis.forEach(c -> c.accept(this));
        apis.clear();
        instance.set(this);
    }

    @Override
    public void addConfigBlacklist(String configPath, List<String> configsToRemove) {
        // Paths are appended to any existing list, so duplicates are kept.
        configBlacklist.computeIfAbsent(configPath, k -> new ArrayList<>()).addAll(configsToRemove);
    }

    @Override
    public String formatNumber(double value, boolean compact) {
        return EconomyUtils.formatNumberMaybeShort(value, compact);
    }

    @Override
    public String formatNumberShort(double value) {
        return EconomyUtils.formatShortNumber(value);
    }

    @Override
    public String getLanguageValue(String key) {
        return getSectionString(getDefaultLanguageConfig(), key);
    }

    @Override
    public String getLanguageValue(UUID uuid, String key) {
        // Falls back to the default language file when the player's one isn't cached; a missing
        // key yields an empty string.
        return getSectionString(getLanguageConfig(uuid), key);
    }
}
