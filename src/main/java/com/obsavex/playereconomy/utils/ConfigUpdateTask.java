package com.obsavex.playereconomy.utils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings one local configuration file up to the host's version: keys the host's copy has and the
 * local file lacks are added, the user's values stay, blacklisted paths are left out and the new
 * config-version is written.
 */
public class ConfigUpdateTask {

    public ConfigUpdateTask(int latestVersion, ConfigLoader.ConfigEntry entry, List<String> blacklist) {
        // Files with no counterpart on the host have nothing to merge.
        if (entry.file == null || entry.resourcePath == null || ConfigLoader.baseUrl == null) return;
        try {
            YamlConfiguration remote = new YamlConfiguration();
            try (Reader reader = new InputStreamReader(ConfigLoader.openConnection(new URL(ConfigLoader.baseUrl + entry.resourcePath)).getInputStream(), StandardCharsets.UTF_8)) {
                remote.load(reader);
            }
            // Read again from disk: a file that does not parse is left as it is.
            YamlConfiguration local = new YamlConfiguration();
            local.load(entry.file);
            int added = 0;
            for (String key : remote.getKeys(true)) {
                if (remote.isConfigurationSection(key) || local.contains(key) || isBlacklisted(key, blacklist) || hasValueAbove(local, key)) continue;
                local.set(key, remote.get(key));
                added++;
            }
            if (remote.contains("config-version")) local.set("config-version", latestVersion);
            local.save(entry.file);
            entry.configuration = local;
            EconomyUtils.logInfo("Updated " + entry.file.getName() + " to config version " + latestVersion + ", " + added + " new keys.");
        } catch (Exception e) {
            EconomyUtils.logInfo("Could not update " + entry.file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * "settings.pay" blacklists "settings.pay" and everything under it.
     */
    private static boolean isBlacklisted(String key, List<String> blacklist) {
        return blacklist.stream().anyMatch(path -> key.equals(path) || key.startsWith(path + "."));
    }

    /**
     * True when the user set a value where the host has a section, e.g. "a: 1" locally and
     * "a.b: 2" on the host: adding "a.b" would replace the user's "a".
     */
    private static boolean hasValueAbove(YamlConfiguration local, String key) {
        for (int dot = key.indexOf('.'); dot != -1; dot = key.indexOf('.', dot + 1)) {
            String parent = key.substring(0, dot);
            if (local.contains(parent) && !local.isConfigurationSection(parent)) return true;
        }
        return false;
    }
}
