// Stand-in for the Paper server: loads the plug-in and the built-in Vault and PlaceholderAPI stand-ins, runs console words, prints what players and the console see.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    private final File folder, plugins;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getLogger("Minecraft");
    final Scheduler scheduler = new Scheduler(this);
    private final Plugins pluginManager = new Plugins(this);
    private final CmdMap commandMap = new CmdMap();
    private final ConsoleCommandSender console = new Senders.Console(this);
    final WorldImpl world = new WorldImpl(this, "world");
    private final Map<String, PlayerImpl> online = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The user cache: players who have joined, by UUID (usercache.yml in the server folder). */
    private final Map<UUID, String> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Declared permissions (from each plugin.yml): node to its map of default and children. */
    private final Map<String, Map<?, ?>> permissions = new ConcurrentHashMap<>();
    private ConfigHost host;
    private volatile boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
        this.plugins = new File(folder, "plugins");
        for (Handler h : this.logger.getHandlers()) this.logger.removeHandler(h);
        this.logger.setUseParentHandlers(false);
        this.logger.setLevel(Level.ALL);
        SimpleFormatter format = new SimpleFormatter();
        this.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = format.formatMessage(record);
                StandInServer.this.print(record.getLevel().intValue() >= Level.WARNING.intValue() ? "[" + record.getLevel() + "] " + message : message);
                if (record.getThrown() != null) {
                    StandInServer.this.print(record.getThrown().toString());
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Starts a server in the folder with the plug-in (a jar, or a folder of classes with its plugin.yml) and the built-in
     * PlaceholderAPI (and Vault, unless withVault is false) stand-ins, and returns once every plug-in is enabled.
     */
    public static StandInServer start(File folder, File pluginLocation, boolean withVault) throws Exception {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.boot(pluginLocation.getAbsoluteFile(), withVault);
        return server;
    }

    private void boot(File location, boolean withVault) throws Exception {
        long start = System.currentTimeMillis();
        this.plugins.mkdirs();
        File bStats = new File(this.plugins, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            // Metrics stay off: nothing is ever sent from this machine.
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(this.folder, "usercache.yml"));
        for (String id : cache.getKeys(false)) this.known.put(UUID.fromString(id), cache.getString(id));
        PluginDescriptionFile description;
        try (URLClassLoader files = new URLClassLoader(new URL[]{location.toURI().toURL()}, null); InputStream in = files.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml in " + location);
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        this.host = new ConfigHost(location, description.getVersion());
        this.scheduler.start();
        this.onMainThread(() -> {
            List<JavaPlugin> loaded = new ArrayList<>();
            if (withVault) loaded.add(this.builtIn("Vault", "1.7.3-standin"));
            loaded.add(this.builtIn("PlaceholderAPI", "2.11.6-standin"));
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{location.toURI().toURL()}, StandInServer.class.getClassLoader());
                loaded.add(JavaPluginLoader.create(this, description, new File(this.plugins, description.getName()), location, loader));
                this.declarePermissions(description);
            } catch (Throwable t) {
                this.logger.log(Level.SEVERE, "Could not load '" + location + "' in folder '" + this.plugins + "'", t);
            }
            for (JavaPlugin p : loaded) {
                this.pluginManager.plugins.add(p);
                p.getLogger().info("Loading " + p.getDescription().getFullName());
                try {
                    p.onLoad();
                } catch (Throwable t) {
                    this.logger.log(Level.SEVERE, "Error initializing " + p.getDescription().getFullName() + " (Is it up to date?)", t);
                }
            }
            for (JavaPlugin p : loaded) this.pluginManager.enablePlugin(p);
        });
        this.print("Done (" + (System.currentTimeMillis() - start) + "ms)! Type a command, or \"stop\".");
    }

    private JavaPlugin builtIn(String name, String version) {
        try {
            return JavaPluginLoader.create(this, new PluginDescriptionFile(name, version, BuiltInPlugin.class.getName()), new File(this.plugins, name), null, StandInServer.class.getClassLoader());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void declarePermissions(PluginDescriptionFile description) {
        description.getPermissions().forEach((node, section) -> this.permissions.put(node.toLowerCase(Locale.ROOT), section instanceof Map<?, ?> m ? m : Map.of()));
    }

    /** The permissions a player has by default: declared ones whose default fits (true; op or not op), with their children. */
    Map<String, Boolean> defaultPermissions(boolean op) {
        Map<String, Boolean> out = new HashMap<>();
        this.permissions.forEach((node, section) -> {
            String def = String.valueOf(section.get("default") == null ? "op" : section.get("default")).toLowerCase(Locale.ROOT);
            boolean given = def.equals("true") || (op ? def.equals("op") || def.equals("isop") : def.equals("not op") || def.equals("notop") || def.equals("!op"));
            if (given) this.grant(node, true, out, new LinkedHashSet<>());
        });
        return out;
    }

    private void grant(String node, boolean value, Map<String, Boolean> out, Set<String> seen) {
        out.put(node, value);
        Map<?, ?> section = this.permissions.get(node);
        if (section == null || !seen.add(node)) return;
        Object children = section.get("children");
        Map<String, Boolean> list = new LinkedHashMap<>();
        if (children instanceof Map) ((Map<?, ?>) children).forEach((k, v) -> list.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
        if (children instanceof List) ((List<?>) children).forEach(k -> list.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
        list.forEach((child, v) -> this.grant(child, v == value, out, seen));
    }

    // Console words and their output.

    /**
     * Runs one console line and returns once its work on the main thread is done. Words: as NAME LINE, op NAME,
     * tab [as NAME] LINE, join NAME [LOCALE], quit NAME, chat NAME TEXT, vault NAME [deposit|withdraw AMOUNT], wait TICKS,
     * stop; any other line (or one starting with /) is a command run by the console.
     */
    public void run(String line) {
        if (this.stopped) {
            this.print("The server has stopped");
            return;
        }
        String word = line.strip().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        boolean offMain = word.equals("wait") || word.equals("stop") || word.equals("chat");
        if (offMain && !this.isPrimaryThread()) {
            this.handle(line);
            return;
        }
        try {
            this.onMainThread(() -> this.handle(line));
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Could not run '" + line + "'", e);
        }
    }

    private void onMainThread(Runnable work) throws InterruptedException, ExecutionException {
        if (this.isPrimaryThread()) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.scheduler.schedule(null, () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        }, true, 0, -1);
        done.get();
    }

    private void handle(String raw) {
        // Trailing spaces stay: "tab pay " completes the first argument.
        String line = raw.stripLeading();
        if (line.isBlank()) return;
        if (line.startsWith("/")) {
            this.dispatchCommand(this.console, line.substring(1));
            return;
        }
        String[] parts = line.split(" +", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "as" -> {
                String[] as = rest.split(" +", 2);
                PlayerImpl player = this.onlinePlayer(as[0]);
                if (player == null) this.print("Player " + as[0] + " is not online");
                else if (as.length < 2) this.print("Usage: as <name> <command line>");
                else this.dispatchCommand(player, as[1].startsWith("/") ? as[1].substring(1) : as[1]);
            }
            case "op" -> {
                if (args.length != 1) {
                    this.print("Usage: op <name>");
                    return;
                }
                this.setOp(args[0], true);
                this.print("Made " + args[0] + " a server operator");
            }
            case "tab" -> this.tab(rest);
            case "join" -> {
                if (args.length < 1 || args.length > 2) this.print("Usage: join <name> [locale]");
                else this.join(args[0], args.length > 1 ? args[1] : "en_us");
            }
            case "quit" -> {
                if (args.length != 1) this.print("Usage: quit <name>");
                else if (!this.quit(args[0])) this.print("Player " + args[0] + " is not online");
            }
            case "chat" -> {
                String[] chat = rest.split(" ", 2);
                if (chat.length < 2) this.print("Usage: chat <name> <text>");
                else this.chat(chat[0], chat[1]);
            }
            case "vault" -> this.vault(args);
            case "wait" -> {
                try {
                    this.waitTicks(Integer.parseInt(args[0]));
                } catch (RuntimeException e) {
                    this.print("Usage: wait <ticks>");
                }
            }
            case "stop" -> this.stop();
            default -> this.dispatchCommand(this.console, line);
        }
    }

    private void tab(String rest) {
        CommandSender sender = this.console;
        if (rest.startsWith("as ")) {
            String[] as = rest.substring(3).split(" ", 2);
            sender = this.onlinePlayer(as[0]);
            if (sender == null) {
                this.print("Player " + as[0] + " is not online");
                return;
            }
            rest = as.length > 1 ? as[1] : "";
        }
        List<String> completions = this.commandMap.tabComplete(sender, rest.startsWith("/") ? rest.substring(1) : rest);
        this.print(completions == null ? UNKNOWN : "Tab: " + completions);
    }

    private void join(String name, String locale) {
        if (this.onlinePlayer(name) != null) {
            this.print(name + " is already online");
            return;
        }
        PlayerImpl player = new PlayerImpl(this, name, locale, this.known.containsKey(offlineId(name)));
        this.online.put(name.toLowerCase(Locale.ROOT), player);
        this.known.put(player.getUniqueId(), name);
        this.saveUserCache();
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        this.pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) this.broadcastMessage(event.getJoinMessage());
    }

    boolean quit(String name) {
        PlayerImpl player = this.onlinePlayer(name);
        if (player == null) return false;
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        this.pluginManager.callEvent(event);
        this.online.remove(name.toLowerCase(Locale.ROOT));
        if (event.getQuitMessage() != null) this.broadcastMessage(event.getQuitMessage());
        return true;
    }

    /** Paper's order: the legacy event first, then Paper's, which starts out as cancelled as the legacy one ended. */
    private void chat(String name, String text) {
        PlayerImpl player = this.onlinePlayer(name);
        if (player == null) {
            this.print("Player " + name + " is not online");
            return;
        }
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(this.onlinePlayers()));
        this.pluginManager.callEvent(legacy);
        AsyncChatEvent paper = new AsyncChatEvent(true, player, Component.text(legacy.getMessage()));
        paper.setCancelled(legacy.isCancelled());
        this.pluginManager.callEvent(paper);
        if (paper.isCancelled()) return;
        String shown = "<" + player.getDisplayName() + "> " + PlainTextComponentSerializer.plainText().serialize(paper.message());
        for (Player p : legacy.getRecipients()) p.sendMessage(shown);
        this.console.sendMessage(shown);
    }

    private void vault(String[] args) {
        if (args.length != 1 && !(args.length == 3 && (args[1].equals("deposit") || args[1].equals("withdraw")))) {
            this.print("Usage: vault <name> [deposit|withdraw <amount>]");
            return;
        }
        Economy economy = this.pluginManager.load(Economy.class);
        if (economy == null) {
            this.print("Vault: no economy is registered");
            return;
        }
        OfflinePlayer player = this.getOfflinePlayer(args[0]);
        if (args.length == 3) {
            double amount = Double.parseDouble(args[2]);
            boolean deposit = args[1].equals("deposit");
            EconomyResponse r = deposit ? economy.depositPlayer(player, amount) : economy.withdrawPlayer(player, amount);
            this.print("Vault: " + args[1] + " " + amount + (deposit ? " to " : " from ") + args[0] + ": " + r.type
                    + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " (" + r.errorMessage + ")"));
        }
        this.print("Vault: " + args[0] + " has " + economy.getBalance(player));
    }

    /** Waits until n more ticks have passed (not on the main thread). */
    public void waitTicks(int ticks) {
        if (this.isPrimaryThread()) throw new IllegalStateException("Cannot wait on the main thread");
        try {
            this.scheduler.awaitTick(this.scheduler.currentTick() + ticks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the plug-ins (last loaded first), saves the user cache and stops the main thread and the stand-in host. */
    public synchronized void stop() {
        if (this.stopped) return;
        this.print("Stopping the server");
        try {
            this.onMainThread(() -> {
                List<JavaPlugin> all = new ArrayList<>(this.pluginManager.plugins);
                Collections.reverse(all);
                all.forEach(this.pluginManager::disablePlugin);
            });
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Could not disable the plug-ins", e);
        }
        this.stopped = true;
        this.saveUserCache();
        this.scheduler.shutdown();
        this.host.stop();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
    }

    public boolean isStopped() { return this.stopped; }

    /** A copy of the lines printed so far. */
    public List<String> output() {
        synchronized (this.output) {
            return new ArrayList<>(this.output);
        }
    }

    void print(String text) {
        synchronized (this.output) {
            for (String line : text.split("\n")) {
                this.output.add(line);
                System.out.println(line);
            }
        }
    }

    private void saveUserCache() {
        YamlConfiguration cache = new YamlConfiguration();
        synchronized (this.known) {
            this.known.forEach((id, name) -> cache.set(id.toString(), name));
        }
        try {
            cache.save(new File(this.folder, "usercache.yml"));
        } catch (IOException e) {
            this.logger.log(Level.WARNING, "Could not save the user cache", e);
        }
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    PlayerImpl onlinePlayer(String name) { return this.online.get(name.toLowerCase(Locale.ROOT)); }

    List<PlayerImpl> onlinePlayers() {
        synchronized (this.online) {
            return new ArrayList<>(this.online.values());
        }
    }

    boolean isOp(String name) { return this.ops.contains(name.toLowerCase(Locale.ROOT)); }

    void setOp(String name, boolean op) {
        if (op) this.ops.add(name.toLowerCase(Locale.ROOT));
        else this.ops.remove(name.toLowerCase(Locale.ROOT));
    }

    // The Server interface.
    @Override
    public String getName() { return "StandIn"; }
    @Override
    public String getVersion() { return "1.0.0-StandIn (MC: 1.21.1)"; }
    @Override
    public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    @Override
    public boolean getOnlineMode() { return false; }
    @Override
    public Logger getLogger() { return this.logger; }
    @Override
    public PluginManager getPluginManager() { return this.pluginManager; }
    @Override
    public BukkitScheduler getScheduler() { return this.scheduler; }
    @Override
    public ServicesManager getServicesManager() { return this.pluginManager; }
    @Override
    public ConsoleCommandSender getConsoleSender() { return this.console; }
    @Override
    public CommandMap getCommandMap() { return this.commandMap; }
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(this.onlinePlayers()); }

    /** Online, then known (played before), else a never-seen name (with its offline-mode UUID). */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        PlayerImpl player = this.onlinePlayer(name);
        if (player != null) return player;
        synchronized (this.known) {
            for (Map.Entry<UUID, String> e : this.known.entrySet()) {
                if (e.getValue().equalsIgnoreCase(name)) return new Senders.Offline(this, e.getValue(), e.getKey(), true);
            }
        }
        return new Senders.Offline(this, name, offlineId(name), false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = this.getPlayer(id);
        if (player != null) return player;
        String name = this.known.get(id);
        return new Senders.Offline(this, name, id, name != null);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl p : this.onlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /**
     * Every online player gets the message here. Bukkit sends it only to senders holding the
     * bukkit.broadcast.user permission, which players have by default.
     */
    @Override
    public int broadcastMessage(String message) {
        List<PlayerImpl> players = this.onlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        this.console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == this.scheduler.mainThread; }

    /** On the main thread only (as Paper checks); an unknown command answers the sender with one line. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!this.isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        if (this.commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage(UNKNOWN);
        return false;
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) { return new PlayerProfile(null, name); }
    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return this.scheduler; }
    @Override
    public AsyncScheduler getAsyncScheduler() { return this.scheduler; }
    @Override
    public RegionScheduler getRegionScheduler() { return this.scheduler; }
}
