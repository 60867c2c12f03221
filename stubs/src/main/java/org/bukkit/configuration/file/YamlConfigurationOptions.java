// Stand-in for the Bukkit API: a YAML configuration's header and copy-defaults switch.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() { return this.header; }
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }
    public boolean copyDefaults() { return this.copyDefaults; }
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
