// Stand-in for the Bukkit API: what a plugin.yml says about its plug-in.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Object> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.permissions = Collections.emptyMap();
    }

    /** Reads plugin.yml (plain YAML: permission nodes keep their dots); name, version and main are required. */
    public PluginDescriptionFile(Reader reader) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (!(data instanceof Map)) throw new InvalidConfigurationException("plugin.yml is not a map");
        Map<?, ?> yml = (Map<?, ?>) data;
        this.name = yml.get("name") == null ? null : yml.get("name").toString();
        this.version = yml.get("version") == null ? null : yml.get("version").toString();
        this.main = yml.get("main") == null ? null : yml.get("main").toString();
        // Bukkit throws InvalidDescriptionException here and rejects names outside letters,
        // digits, space, underscore, dot and hyphen; this stub accepts any name.
        if (this.name == null || this.version == null || this.main == null) throw new InvalidConfigurationException("plugin.yml needs name, version and main");
        Map<String, Object> perms = new LinkedHashMap<>();
        // Bukkit parses these into Permission objects; here the raw YAML values stay.
        if (yml.get("permissions") instanceof Map) ((Map<?, ?>) yml.get("permissions")).forEach((k, v) -> perms.put(String.valueOf(k), v));
        this.permissions = Collections.unmodifiableMap(perms);
    }

    public String getName() { return this.name; }
    public String getVersion() { return this.version; }
    public String getMain() { return this.main; }
    public String getFullName() { return this.name + " v" + this.version; }
    /** The permissions section: node to its map (default, children). */
    public Map<String, Object> getPermissions() { return this.permissions; }
}
