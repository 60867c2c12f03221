package com.obsavex.playereconomy.api;

import com.obsavex.playereconomy.api.expansion.ExpansionRegistry;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.utils.DebugLevel;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin base over JavaPlugin: what a plugin built on this framework offers.
 */
public abstract class OlziePluginAPI extends JavaPlugin {

    /**
     * Registers the framework's own listeners and expansions.
     */
    protected abstract void registerInternals();

    public abstract ExpansionRegistry getExpansionRegistry();

    public abstract PluginScheduler<?, ?> getPluginScheduler();

    /**
     * @return the class loader that loaded the plugin and its libraries
     */
    public abstract ClassLoader getClazzLoader();

    /**
     * @return the plugin's jar
     */
    @Override
    public File getFile() {
        return super.getFile();
    }

    public abstract void debug(String message, DebugLevel level);
}
