// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Unlike Bukkit's JavaPlugin, this stub has no config, command or resource methods such as
 * getConfig, saveDefaultConfig, getCommand or getResource.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder, file;
    private final ClassLoader classLoader;
    private final Logger logger;
    private boolean enabled;

    /** Only the server's loader makes plug-ins (JavaPluginLoader.create). */
    public JavaPlugin() {
        JavaPluginLoader.Init init = JavaPluginLoader.PENDING.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.file = init.file();
        this.classLoader = init.classLoader();
        // The prefix here is always the plug-in's name, whereas Bukkit's PluginLogger uses the
        // description's prefix when one is set.
        String prefix = "[" + this.description.getName() + "] ";
        this.logger = new Logger(this.description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        this.logger.setParent(this.server.getLogger());
    }

    @Override
    public final String getName() { return this.description.getName(); }
    @Override
    public final PluginDescriptionFile getDescription() { return this.description; }
    @Override
    public final File getDataFolder() { return this.dataFolder; }
    @Override
    public Logger getLogger() { return this.logger; }
    @Override
    public final Server getServer() { return this.server; }
    @Override
    public final boolean isEnabled() { return this.enabled; }
    /** The plug-in's jar (or classes folder). */
    protected File getFile() { return this.file; }
    protected final ClassLoader getClassLoader() { return this.classLoader; }

    /** The flag changes first, so isEnabled() is already true in onEnable and false in onDisable. */
    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) this.onEnable();
        else this.onDisable();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String toString() { return this.description.getFullName(); }
}
