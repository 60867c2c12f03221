/*
 * Runs the plugin lifecycle through a static instance. onLoad records the instance and reads the
 * load-debug system property. It then queues and loads relocated runtime libraries, installs a
 * placeholder manager, a scheduler and an expansion manager, and loads expansions. The subclass
 * then calls setManager with its real manager. While the placeholder is still in place, that call
 * registers the plugin with the expansion manager, and it then runs registerInternals. onDisable
 * shuts down the main handler, manager, expansions, scheduler, database and command instances,
 * then the listeners; the static disabled flag makes onEnable and onDisable stop early.
 */
package com.obsavex.playereconomy;

import com.obsavex.playereconomy.antipiracy.AntiPiracy;
import com.obsavex.playereconomy.api.OlziePluginAPI;
import com.obsavex.playereconomy.api.expansion.ExpansionRegistry;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.utils.DebugLevel;
import com.obsavex.playereconomy.cache.CacheStore;
import com.obsavex.playereconomy.command.framework.CommandBuilder;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.expansions.VaultExpansion;
import com.obsavex.playereconomy.internal.core.InternalInitializer;
import com.obsavex.playereconomy.listener.player.ChatWaitListener;
import com.obsavex.playereconomy.libs.Library;
import com.obsavex.playereconomy.libs.dependency.Dependency;
import com.obsavex.playereconomy.libs.loader.LibraryManager;
import com.obsavex.playereconomy.listener.EventListener;
import com.obsavex.playereconomy.manager.BaseManager;
import com.obsavex.playereconomy.manager.ExpansionManager;
import com.obsavex.playereconomy.manager.handler.MainHandler;
import com.obsavex.playereconomy.relocate.com.obsavex.olziedatabase.OlzieDatabase;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.utils.SchedulerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * A class to extend when creating the plugin
 */
public abstract class PluginBase extends OlziePluginAPI {
    
    /**
     * Set at the start of onLoad and read by the static getters, so it is null until the plugin
     * loads.
     */
    private static PluginBase instance;
    /**
     * Static flags shared by every user of this class: disabled makes onEnable and onDisable
     * return early, enabled holds the last recorded enabled state, and debugLoad gates debugLog
     * output.
     */
    public static boolean disabled, enabled, debugLoad;

    private BaseManager manager;
    private ExpansionManager expansionRegistry;
    private MainHandler mainHandler;
    private PluginScheduler<?, ?> scheduler;
    private EventListener listener;
    /**
     * Filled by addLibrary during onLoad, loaded in one pass, then cleared.
     */
    private final List<Library> libraries = new ArrayList<>();

    public void onLoad() {
        long start = System.currentTimeMillis();
        PluginBase.instance = this;
        String loadDebug = System.getProperty("olzieplugin.load.debug");
        // Only the text true, in any letter case, turns load debugging on; a missing or other
        // value leaves it off.
        PluginBase.debugLoad = loadDebug != null && loadDebug.equalsIgnoreCase("true");
        // Library failures are printed and loading carries on, so the manager, scheduler and
        // expansions below are still created.
        try {
            PluginBase.debugLog("OlziePluginAPI is now loading...");
            LibraryManager libraryManager = LibraryManager.create(this, "libraries");
            PluginBase.debugLog("OlziePluginAPI is now adding libraries:");
            this.addLibrary("net{}kyori", "adventure-text-minimessage", "4.26.1", "net{}kyori{}adventure,net{}kyori{}option", "Adventure MiniMessage", null);
            this.addLibrary("net{}kyori", "adventure-platform-bukkit", "4.4.1", "net{}kyori{}adventure,net{}kyori{}option", "Adventure Bukkit", null);
            this.addLibrary("net{}kyori", "option", "1.1.0", "net{}kyori{}option", "Kyori Option", null);
            this.addLibrary("de{}svenkubiak", "jBCrypt", "0.4", null, "JBCrypt", null);
            this.addLibrary("com{}obsavex", "fatjavalin", "1.0.0", null, "Javalin", null, "https://repo.libraries.example/");
            this.addLibrary("com{}obsavex", "olziedatabase", "1.1.0", "com{}obsavex{}olziedatabase", "OlzieDatabase", null, "https://repo.libraries.example/");
            // Turns off the Reflections logger; any failure doing so is ignored.
            try { Configurator.setLevel("org.reflections.Reflections", Level.OFF); } catch (Throwable ignored) { }
            PluginBase.debugLog("OlziePluginAPI is now loading libraries...");
            this.libraries.forEach(libraryManager::loadLibrary);
            if (libraryManager.hasDownloadedLibraries()) {
                this.getLogger().info(this.getName() + " has successfully downloaded and relocated all libraries!");
            }
            PluginBase.debugLog("OlziePluginAPI has now finished loading libraries...");
            // Emptied after loading so the queued descriptions are not kept, and a later
            // addLibrary starts from an empty list.
            this.libraries.clear();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        PluginBase.debugLog("OlziePluginAPI is now loading default plugin manager...");
        // Cache entries are cleared before the placeholder is installed; setManager clears them
        // again for the real manager.
        CacheStore.entries.clear();
        // A do-nothing placeholder with no table name and an empty prefix. setManager checks for
        // an anonymous manager class like this one to decide whether to register the plugin with
        // the expansion manager.
        this.manager = new BaseManager() {
            @Override
            public void load() {
            }

            @Override
            public void enable() {
            }

            @Override
            public String getTableName() {
                return null;
            }

            @Override
            public String getPrefix() {
                return "";
            }
        };
        PluginBase.debugLog("OlziePluginAPI initialised default plugin manager. Found " + this.getManager());

        PluginBase.debugLog("OlziePluginAPI is now loading default plugin scheduler...");
        // The scheduler factory takes a PlayerEconomy, so this instance must be one.
        this.scheduler = SchedulerFactory.createScheduler((PlayerEconomy) this);
        PluginBase.debugLog("OlziePluginAPI initialised default plugin scheduler. Found " + this.getPluginScheduler());

        PluginBase.debugLog("OlziePluginAPI is now loading default plugin expansion manager...");
        this.expansionRegistry = new ExpansionManager();
        PluginBase.debugLog("OlziePluginAPI initialised default plugin expansion manager. Found " + this.getExpansionRegistry());

        PluginBase.debugLog("OlziePluginAPI is now loading expansions...");
        // Runs after the expansion manager above exists, since loaded expansions go into it.
        ExpansionManager.loadExpansions(true, this);
        PluginBase.debugLog("OlziePluginAPI has now finished loading expansions...");
        long end = System.currentTimeMillis();
        PluginBase.debugLog("OlziePluginAPI has now finished loading! Took " + (end - start) + "ms.");
    }

    public void onEnable() {
        PluginBase.debugLog("OlziePluginAPI is now enabling...");
        // For a LicensedPlugin, the AntiPiracy log runs before anything else.
        if (this instanceof LicensedPlugin) { AntiPiracy.log(true); }
        // enabled is set even for a disabled plugin; the disabled check comes after it.
        PluginBase.enabled = true;
        if (PluginBase.disabled) return;

        PluginBase.debugLog("OlziePluginAPI is now enabled!");
    }

    public void onDisable() {
        if (PluginBase.disabled) return;
        // Records the server's current view of whether the plugin is enabled.
        PluginBase.enabled = this.isEnabled();
        // The main handler is disabled before the manager shuts down, and only if one was set.
        if (this.mainHandler != null) { this.mainHandler.disable(); }
        this.manager.shutdown();
        // After this, getManager returns null.
        this.manager = null;

        this.expansionRegistry.shutdownExpansions();

        EconomyUtils.logInfo("Shutting down plugin scheduler...");
        // Every scheduled task is cancelled before the scheduler reference is dropped.
        this.scheduler.cancelAllTasks();
        EconomyUtils.logInfo("Plugin scheduler has now been disabled!");
        this.scheduler = null;

        if (this instanceof LicensedPlugin) { AntiPiracy.shutdown(); }

        // Needs at least three package segments, or indexing throws. For example,
        // com.obsavex.playereconomy.x yields "com.obsavex.playereconomy", the key for this
        // plugin's database and command instances.
        String[] parts = this.getClass().getPackage().getName().split("\\.");
        String pluginKey = parts[0] + "." + parts[1] + "." + parts[2];
        // Each shutdown has its own try, so a failure in the database step does not skip the
        // command step; errors are discarded.
        try {
            EconomyUtils.logInfo("Shutting down OlzieDatabase...");
            OlzieDatabase.getInstance(pluginKey).shutdown();
            EconomyUtils.logInfo("OlzieDatabase has now been disabled!");
        } catch (Throwable ignored) { }

        try {
            EconomyUtils.logInfo("Shutting down OlzieCommand...");
            CommandBuilder.getInstance(pluginKey).shutdown();
            EconomyUtils.logInfo("OlzieCommand has now been disabled!");
        } catch (Throwable ignored) { }

        EconomyUtils.logInfo("Unregistering all events...");
        // Removes every listener registered for this plugin, including the ChatWaitListener added
        // in registerInternals.
        HandlerList.unregisterAll(this);
        EconomyUtils.logInfo("All events have now been unregistered!");

        EconomyUtils.logInfo("OlziePluginAPI has now been disabled!");
    }

    @Override
    protected void registerInternals() {
        // Must come before the EconomyUtils.logInfo call below.
        EconomyUtils.initialize();
        // Receives whichever manager is current, which is why setManager assigns the manager
        // before calling this.
        new InternalInitializer(this, this.manager);
        // Listeners register only while enabled; the economy's manager runs this again on enable.
        if (this.isEnabled()) Bukkit.getPluginManager().registerEvents(new ChatWaitListener((PlayerEconomy) this, this.manager), this);
        EconomyUtils.logInfo("OlziePluginAPI has now loading internal expansions...");

        // Each built-in expansion is registered on its own, so a failure skips only that
        // expansion.
        try {this.expansionRegistry.registerExpansion(new PlaceholderExpansion()); } catch (Throwable ignored) { }

        try {this.expansionRegistry.registerExpansion(new VaultExpansion()); } catch (Throwable ignored) { }

        // Enabled last, after the built-in expansions are registered, and only if a handler was
        // set before setManager.
        if (this.mainHandler != null) { this.mainHandler.enable(); }
    }

    /**
     * @param manager the class to use
     * @param <T>     The plugin manager
     * @return The plugin manager that was set
     */
    public <T extends BaseManager> T setManager(T manager) {
        // True while the current manager is an anonymous class, as the onLoad placeholder is, so
        // the plugin is registered with the expansion manager when the placeholder is being
        // replaced.
        if (this.manager.getClass().isAnonymousClass()) {
            this.expansionRegistry.registerPlugin(this);
        }
        // A null manager keeps the placeholder but still runs registerInternals; null is returned.
        if (manager == null) {
            this.registerInternals();
            return null;
        }
        this.manager = manager;
        // Records the extra columns lang, cooldown and api_secret under the new manager's table
        // name.
        BaseManager.tableColumns.put(this.manager.getTableName(), "lang LONGTEXT, cooldown LONGTEXT, api_secret LONGTEXT");

        // Cache entries from the previous manager are dropped.
        CacheStore.entries.clear();

        // Runs after the assignment, so InternalInitializer and ChatWaitListener get the new
        // manager.
        this.registerInternals();
        return manager;
    }

    public void addLibrary(String groupid, String artifactid, String version, String relocation, String name, List<Dependency> excludeDependencies) {
        // Passing a null URL gives the default repository choice.
        this.addLibrary(groupid, artifactid, version, relocation, name, excludeDependencies, null);
    }

    public void addLibrary(String groupid, String artifactid, String version, String relocation, String name, List<Dependency> excludeDependencies, String customUrl) {
        // The jar suffix carries the lowercased plugin name, so each plugin keeps its own
        // relocated copy. Without a custom URL, Maven Central is used; a system property may point
        // every library at one repository.
        Library.Builder libraryBuilder = Library.builder()
                .groupId(groupid).artifactId(artifactid).jarSuffix("-relocated-" + this.getName().toLowerCase() + ".jar")
                .resolveTransitiveDependencies(true).version(version).name(name).repository(System.getProperty("playereconomy.library-url", customUrl == null ? "https://repo1.maven.org/maven2/" : customUrl));

        // Takes a comma-separated list of prefixes. For example, "a.b" is relocated to
        // "com.obsavex.playereconomy.relocate.a.b" for this class's package.
        if (relocation != null)
            for (String r : relocation.split(",")) {
                libraryBuilder = libraryBuilder.relocate(r, this.getClass().getPackage().getName() + ".relocate." + r);
            }

        // A null exclusion list is treated as empty.
        for (Dependency artifact : excludeDependencies == null ? Collections.<Dependency>emptyList() : excludeDependencies) {
            libraryBuilder.excludeDependency(artifact);
        }

        // The library is only queued here; onLoad loads the whole list at once.
        this.libraries.add(libraryBuilder.build());
        PluginBase.debugLog("Added library: " + name + ", " + groupid + ", " + artifactid + ", " + version + ", " + relocation + ", " + customUrl + " to the list of libraries.");
    }

    /**
     * A debug load message
     *
     * @param message The message to send
     */
    public static void debugLog(String message) {
        // Messages are dropped unless onLoad found load debugging turned on through the system
        // property.
        if (PluginBase.debugLoad) {
            PluginBase.getInstance().getLogger().info(message);
        }
    }

    /**
     * Obtain the instance of the {@link PluginBase} class.
     */
    public static PluginBase getInstance() {
        return PluginBase.instance;
    }

    /**
     * @return The plugin manager
     */
    public BaseManager getManager() {
        return this.manager;
    }

    /**
     * @return Obtain the {@link ExpansionManager} from the internal instance.
     */
    @Override
    public ExpansionRegistry getExpansionRegistry() {
        return this.expansionRegistry;
    }

    /**
     * @return Obtain the {@link PluginScheduler} from the
     * internal instance.
     */
    @Override
    public PluginScheduler<?, ?> getPluginScheduler() {
        return this.scheduler;
    }

    /**
     * @return The Plugin's {@link MainHandler} class
     */
    public MainHandler getMainHandler() {
        return this.mainHandler;
    }


    /**
     * @param mainHandler The main handler for your plugin to use.
     */
    public void setMainHandler(MainHandler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * @return The Plugin's {@link EventListener} class
     */
    public EventListener getListener() {
        return this.listener;
    }

    /**
     * @param listener The event listener for your plugin to use.
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public ClassLoader getClazzLoader() {
        // Exposes the plugin's own class loader under the API's method name.
        return this.getClassLoader();
    }

    @Override
    @NotNull
    public File getFile() { return super.getFile(); }

    @Override
    public void debug(String message, DebugLevel level) {
        // Forwards to EconomyUtils, which decides how each level is logged.
        EconomyUtils.logDebug(message, level);
    }
}
