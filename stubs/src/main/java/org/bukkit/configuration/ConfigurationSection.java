// Stand-in for the Bukkit API: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    /** True when the path has a value here or in the defaults. */
    boolean contains(String path);
    /** True when the path has a value here (defaults aside). */
    boolean isSet(String path);
    String getName();
    Object get(String path);
    void set(String path, Object value);
    void addDefault(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    /** The list's strings, numbers, booleans and characters as text; an empty list when there is none. */
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
