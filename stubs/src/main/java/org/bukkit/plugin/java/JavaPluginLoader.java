// Stand-in for the Bukkit API: makes a plug-in's main class and switches it on and off (called by the host).
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    /** Loads description.getMain() through the loader and makes it with the given server, folders and file. */
    public static JavaPlugin create(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader loader) throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        PENDING.set(new Init(server, description, dataFolder, file, loader));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Sets the flag and calls onEnable (true) or onDisable (false), unless already in that state. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
