package com.obsavex.playereconomy.utils;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.language.LanguageStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public abstract class ConfigLoader {

    protected static boolean loaded;
    protected static String languagePath;
    protected final HashMap<String, List<String>> configBlacklist;
    protected static ConcurrentHashMap<String, ConfigEntry> configCache;
    protected final Map<String, Boolean> folderFlags;
    protected static PlayerEconomy plugin;
    public static String baseUrl;
    public static DebugLevel debugLevel;

    /**
     * Sets up the basics of the config
     * @param baseUrl The url to load config from, or null to skip remote loading
     */
    public ConfigLoader(PlayerEconomy plugin, String baseUrl, String... folders) {
        ConfigLoader.plugin = plugin;
        ConfigLoader.baseUrl = baseUrl;
        folderFlags = folders != null ? Arrays.stream(folders).collect(Collectors.toMap(s -> s, s -> false)) : null;
        // The cache is static and created only once, so it survives new loader instances. Each
        // constructor overwrites plugin and baseUrl.
        if (configCache == null) {
            configCache = new ConcurrentHashMap<>();
        }
        configBlacklist = new HashMap<>();
    }

    /**
     * Reloads the config.
     *
     * @param downloadRemoteConfig whether to download missing configs from the remote source.
     * @param finishCallback       the task to run once the files have been loaded
     */
    public void reload(boolean downloadRemoteConfig, Runnable finishCallback) {
        if (finishCallback == null) {
            finishCallback = () -> {};
        }
        // If loadAllConfigs throws, this stays false.
        loaded = false;
        if (folderFlags != null) {
            folderFlags.entrySet().forEach(k -> k.setValue(false));
        }
        boolean pass = false;
        Map<String, ConfigEntry> defaultFiles = new HashMap<>();
        try {
            if (downloadRemoteConfig) {
                pass = fetchRemoteConfigs(defaultFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Without a download, the current cache serves as the defaults map, so entries keep
            // their previous resource paths.
            loadAllConfigs(downloadRemoteConfig ? defaultFiles : new HashMap<>(configCache));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version check runs only if the remote listing succeeded. The callback still runs
        // exactly once either way, and exceptions are printed, not thrown.
        if (!pass) {
            finishCallback.run();
            return;
        }

        try {
            updateOutdatedConfigs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finishCallback.run();
    }

    private void updateOutdatedConfigs() throws Exception {
        // A missing config-version reads as 0. Any difference, not only a newer remote value,
        // starts the update.
        int localVersion = getConfig().getInt("config-version");
        YamlConfiguration newConfig = new YamlConfiguration();
        newConfig.load(new InputStreamReader(openConnection(new URL(baseUrl + "config.yml")).getInputStream()));
        int latestVersion = newConfig.getInt("config-version");
        if (localVersion == latestVersion) {
            return;
        }
        Iterator<ConfigEntry> iterator = configCache.values().iterator();
        while (iterator.hasNext()) {
            ConfigEntry entry = iterator.next();
            File localFile = entry.file;
            // Entries without a local file cannot be updated and are dropped from the cache.
            if (localFile == null) {
                iterator.remove();
                continue;
            }
            // The blacklist key is "lang" for every language file and the file name with
            // extension, such as "config.yml", for the rest. An unknown key gives an empty list.
            new ConfigUpdateTask(
                    latestVersion, 
                    entry, 
                    configBlacklist.getOrDefault(relativeConfigName(localFile).contains("lang" + File.separator) ? "lang" : localFile.getName(), new ArrayList<>())
            );
        }
    }

    private void copyDefaultFile(Map<String, ConfigEntry> defaultFiles, String localPath) throws Exception {
        if (localPath == null) {
            return;
        }
        // Version folders are dropped from the local directory. With "/" as separator,
        // "menus/1.13/shop.yml" is stored as dataFolder/menus/shop.yml and keyed "menus/shop",
        // while the download keeps the full remote path.
        File localFile = new File(plugin.getDataFolder() +
                (localPath.contains(File.separator) ?
                        File.separator + localPath.substring(0,
                                localPath.lastIndexOf(File.separator)).replaceAll(Matcher.quoteReplacement(File.separator) + "1\\.(?:8|13)", "") : ""),
                localPath.substring(localPath.lastIndexOf(File.separator) + 1));

        // The default is registered before the existence check, so an existing local file still
        // gets its remote resource path.
        defaultFiles.put(relativeConfigName(localFile).toLowerCase(), new ConfigEntry(null, localPath.replace(File.separator, "/"), null));

        if (localFile.exists()) {
            return;
        }

        // Folder flags gate whole folders. Once a flagged folder exists, its defaults are
        // downloaded only if another file was already downloaded into it during this reload. A new
        // folder therefore gets every default, while files removed from an existing one stay
        // removed.
        boolean folderFlag = folderFlags != null && folderFlags.containsKey(localFile.getParentFile().getName());
        if (localFile.getParentFile().exists() && folderFlag &&
                !folderFlags.getOrDefault(localFile.getParentFile().getName(), false)) {
            return;
        }

        localFile.getParentFile().mkdirs();
        // The URL always uses "/". An existing file returned earlier, so this copy never
        // overwrites one.
        try (InputStream in = new URL(baseUrl + localPath.replace(File.separator, "/")).openStream()) {
            Files.copy(in, Paths.get(localFile.getAbsolutePath()));
        }
        if (folderFlag) {
            folderFlags.put(localFile.getParentFile().getName(), true);
        }
    }

    private boolean fetchRemoteConfigs(Map<String, ConfigEntry> defaultFiles) throws Exception {
        List<String> configs = new ArrayList<>();
        // With no base URL nothing is listed or copied, and false skips the version check.
        boolean succeeded = listRemoteFiles(baseUrl == null ? null : new URL(baseUrl), configs, null);
        if (baseUrl != null) {
            EconomyUtils.logInfo("Found " + configs.size() + " config files to load!");
        }
        if (baseUrl != null && configs.isEmpty()) {
            EconomyUtils.logInfo("No config files found! Either there is a problem with our server (https://cdn.plugin-configs.example) or there is a problem on your end.\n Please make sure to have the website added to your firewall.\nIf it is our end, please contact us.");
        }
        for (String config : configs) {
            this.copyDefaultFile(defaultFiles, config);
        }
        return succeeded;
    }

    private void loadAllConfigs(Map<String, ConfigEntry> defaultFiles) throws Exception {
        // This is evaluated at the end of loadAllConfigs, because it reads configCache, which is
        // cleared and rebuilt in between. An unknown settings.lang falls back to "lang/en_us",
        // even if that file is absent too.
        Supplier<String> langPath = () -> {
            String path = "lang" + File.separator +
                    getConfig().getString("settings.lang", "en_US").toLowerCase();
            if (!configCache.containsKey(path)) {
                if (baseUrl != null) {
                    EconomyUtils.logInfo("Language file not found! Using default language file.");
                }
                path = "lang" + File.separator + "en_us";
            }
            return path;
        };

        // The snapshot lets a file that fails to parse keep its previous configuration. It also
        // lets files deleted since the last load be fetched again from their remembered resource
        // path; a failed fetch leaves only that file out.
        Map<String, ConfigEntry> oldConfigs = new HashMap<>(configCache);
        configCache.clear();
        for (Map.Entry<String, ConfigEntry> entry : oldConfigs.entrySet()) {
            if (entry.getValue().file != null && !entry.getValue().file.exists()) {
                try {
                    copyDefaultFile(defaultFiles, entry.getValue().resourcePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final List<File> files;
        try (Stream<Path> walk = Files.walk(plugin.getDataFolder().toPath())) {
            files = walk
                    .map(Path::toFile)
                    .filter(l -> l.getName().endsWith(".yml"))
                    .sorted((a, b) -> {
                        if (a.isDirectory()) {
                            if (b.isDirectory()) {
                                return a.compareTo(b);
                            } else {
                                return -1;
                            }
                        } else {
                            if (b.isDirectory()) {
                                return 1;
                            } else {
                                return a.compareTo(b);
                            }
                        }
                    }).collect(Collectors.toList());
        }

        for (File file : files) {
            // Get the relative path of the file relative to the plugin's directory
            String relativePath = relativeConfigName(file).toLowerCase();
            if (folderFlags != null && folderFlags.keySet().stream().anyMatch(flag -> relativePath.contains(flag + File.separator))) {
                continue;
            }

            FileConfiguration config = new YamlConfiguration();
            boolean fail = false;
            try {
                config.load(file);
            } catch (Exception e) {
                EconomyUtils.logInfo("Error loading " + relativePath + "!");
                e.printStackTrace();
                fail = true;
            }
            ConfigEntry oldConfig = oldConfigs.get(relativePath);
            // Cache keys are lowercase relative paths without extension, such as "config" or
            // "lang/en_us". Language files with no remote counterpart take the English default as
            // their resource path. Other files without one get null.
            configCache.put(relativePath, new ConfigEntry(
                    file, 
                    defaultFiles.get(relativePath) == null ? 
                        (relativePath.contains("lang" + File.separator) ? "lang/en_us.yml" : null) : defaultFiles.get(relativePath).resourcePath, 
                            fail ? (oldConfig == null ? null : oldConfig.configuration) : config)
            );
        }
        loaded = true;
        languagePath = langPath.get();
        debugLevel = DebugLevel.fromString(getConfig().getString("settings.debug"));
        EconomyUtils.logMinorDebug("Loaded configs: " + configCache);
    }
    
    /**
     * Gets the main config.yml for this plugin.
     *
     * @return the main config.yml for this plugin
     */
    public static FileConfiguration getConfig() {
        return getConfig(true);
    }

    /**
     * Gets the main config.yml for this plugin.
     *
     * @param log if to log the debug message
     *
     * @return the main config.yml for this plugin
     */
    public static FileConfiguration getConfig(boolean log) {
        // At MAJOR every call logs the whole cache. Pass false to skip that.
        if (debugLevel == DebugLevel.MAJOR && log) {
            Bukkit.getServer().getLogger().info("[" + plugin.getName() + "] [DEBUG - MAJOR] Loaded configs: " + configCache);
        }
        return getLoadedConfig(null, "config");
    }

    /**
     * Gets the language config.yml for the sender.
     *
     * @param sender the sender to get the config for
     * @return the language config.yml for the sender
     */
    public static FileConfiguration getConfigFor(CommandSender sender) {
        return getLanguageConfig(!(sender instanceof Player) ? null : ((Player) sender).getUniqueId());
    }

    /**
     * Gets the default language config.yml.
     *
     * @return the default language config.yml
     */
    public static FileConfiguration getDefaultLanguageConfig() {
        return getLanguageConfig(null);
    }

    /**
     * Gets the language loaded for the uuid
     *
     * @return the language loaded for the uuid
     */
    public static FileConfiguration getLanguageConfig(UUID uuid) {
        return getLanguageConfigByCode(LanguageStore.getLanguage(uuid));
    }

    private static FileConfiguration getLanguageConfigByCode(String code) {
        // A null code means the server default language, and an unknown code falls back to it.
        String localPath = (code == null ? languagePath : "lang" + File.separator + code);
        FileConfiguration config = getLoadedConfig(null, localPath);
        if (config == null) {
            EconomyUtils.logMinorDebug("Language file: " + code + " not found!");
            config = getLoadedConfig(null, languagePath);
        }
        return config;
    }

    /**
     * Gets the expansions config.
     *
     * @return the expansions config
     */
    public static FileConfiguration getExpansionsConfig() {
        return getLoadedConfig(null, "expansions");
    }

    /**
     * Checks if a configuration exists in a parent folder.
     *
     * @param parent  the parent folder
     * @param fileName the name of the file
     *
     * @return true if it exists, false if not
     */
    public static boolean configExists(String parent, String fileName) {
        File parentFolder = PlayerEconomy.getPlugin().getDataFolder();
        if (parent == null) {
            return new File(parentFolder, fileName + ".yml").exists();
        }
        return new File(new File(parentFolder, parent), fileName + ".yml").exists();
    }

    /**
     * Returns if configs have loaded
     *
     * @return if configs have loaded
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Gets a section's string.
     *
     * @param section the section to get the string from
     * @param key the key to get the string from
     * @return the section's string
     */
    public static String getSectionString(ConfigurationSection section, String key) {
        return getSectionString(section, key, "");
    }

    /**
     * Gets a section's string.
     * Defaults to a defaultValue.
     *
     * @param section the section to get the string from
     * @param defaultValue the default value
     * @param key the key to get the string from
     * 
     * @return the section's string
     */
    public static String getSectionString(ConfigurationSection section, String key, String defaultValue) {
        if (section == null)
            return defaultValue;
        return section.getString(key, defaultValue);
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        return openConnection(url, 5);
    }

    /**
     * Opens a connection.
     * 
     * @param url       the url to open a connection to
     * @param timeout   the number of seconds to wait for the connection
     * 
     * @return the HttpURLConnection
     */
    public static HttpURLConnection openConnection(URL url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("User-Agent", "Mozilla/4.0");
        // The timeout is in seconds for both connecting and reading; the default 5 gives 5000 ms
        // each.
        connection.setConnectTimeout(timeout * 1000); // seconds to milliseconds
        connection.setReadTimeout(timeout * 1000); // seconds to milliseconds
        return connection;
    }

    /**
     * Lists all the files in a remote repository as well as all the contents in any subdirectory.
     * 
     * @param link  the link to start reading from
     * @param fileList the list of the items in the link to save into
     * @param previousLink the root link the listing started from
     * 
     * @return true if nothing went wrong
     */
    public boolean listRemoteFiles(URL link, List<String> fileList, URL previousLink) {
        if (link == null) {
            return false;
        }
        if (previousLink == null) {
            previousLink = link;
        }
        try (Scanner scanner = new Scanner(openConnection(link).getInputStream())) {
            // This parses an HTML directory listing. Each row with this marker carries an href up
            // to the closing quote. Absolute hrefs are skipped, and hrefs ending in "/" are
            // subfolders read recursively.
            String hyperlink = "</td><td><a href=\"";
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (!line.contains(hyperlink)) {
                    continue;
                }
                String folder = line.split(hyperlink)[1].split("\">")[0];
                if (folder.startsWith("/")) {
                    continue;
                }
                if (folder.endsWith("/")) {
                    // The recursive result is ignored, so a failing subfolder does not make the
                    // root listing return false.
                    listRemoteFiles(new URL(link + folder), fileList, previousLink);
                    continue;
                }
                // Root ".../configuration/" plus folder "lang/" and href "en_us.yml" gives
                // "lang/en_us.yml", using the platform separator.
                String value = (link.toString().replace(previousLink.toString(), "") + folder).replace("/", File.separator);
                // Files in a "1.8" folder are kept only before 1.13, and files in a "1.13" folder
                // only from 1.13 on.
                if ((value.contains(File.separator + "1.8" + File.separator) && isVersion13Plus())
                        || (value.contains(File.separator + "1.13" + File.separator) && !isVersion13Plus())) {
                    continue;
                }
                fileList.add(value);
            }
            return true;
        } catch (Throwable e) {
            EconomyUtils.logInfo("There has been an issue while trying to download files from " + link
                    + ": " + e.getMessage() + ". Turn on debug mode in the config.yml for the stack trace.");
            // The stack trace is printed only once the main config is cached and a debug level was
            // parsed.
            if (ConfigLoader.configCache.get("config") != null && ConfigLoader.debugLevel != null) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean isVersion13Plus() {
        // The lookup returns null where that Material name is missing, which is taken to mean a
        // server older than 1.13.
        return Material.getMaterial("MAGENTA_STAINED_GLASS_PANE") != null;
    }

    private String relativeConfigName(File file) {
        // The file must lie under the data folder and have an extension.
        // ".../PlayerEconomy/lang/en_us.yml" gives "lang/en_us", not lowercased.
        String relativePath = file.getAbsolutePath().substring(plugin.getDataFolder().getAbsolutePath().length() + 1);
        return relativePath.substring(0, relativePath.lastIndexOf("."));
    }

    /**
     * file is null for entries that only describe a remote default. configuration is null when a
     * parse failed with nothing earlier to keep.
     */
    public static class ConfigEntry {

        public File file;
        public String resourcePath;
        public FileConfiguration configuration;

        public ConfigEntry(File file, String resourcePath, FileConfiguration configuration) {
            this.file = file;
            this.resourcePath = resourcePath;
            this.configuration = configuration;
        }

        public File takeFile() {
            File file = this.file;
            this.file = null;
            return file;
        }

        public String takePath() {
            String resourcePath = this.resourcePath;
            this.resourcePath = null;
            return resourcePath;
        }

        public FileConfiguration getConfiguration() {
            if (configuration == null) {
                EconomyUtils.logInfo("The following error that will be thrown IS NOT A PLUGIN ISSUE. DO NOT REPORT IT, YOU HAVE A CONFIG ERROR OR A CONFIG WASN'T LOADED. READ THE CONFIG ERROR ON LOAD.");
                return null;
            }
            return configuration;
        }
    }

    /**
     * Gets a loaded configuration.

     * @param parent the parent folder
     * @param fileName the name of the file
     *
     * @return the loaded configuration
     * Returns null if the configuration could not be found in the cache
     */
    protected static FileConfiguration getLoadedConfig(String parent, String fileName) {
        // Only a key built with a parent is lowercased. A bare name is used as given, so it must
        // already match the lowercase cache key.
        String key = parent == null ? fileName : (parent + File.separator + fileName).toLowerCase();
        if (configCache != null && configCache.containsKey(key)) {
            return configCache.get(key).getConfiguration();
        }
        return null;
    }
}
