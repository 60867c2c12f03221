/*
 * Runs the plugin's economy: the constructor builds the command framework with the message shown
 * for each framework response, setup opens the MySQL or SQLite store and creates or extends the
 * players table, and load reads every stored account into the players cache and then keeps that
 * cache sorted for balance top. The SQLite connection is opened only in setup, so setup comes
 * before load. The static instance, the inherited initialized flag and the players map are shared
 * with other classes through getInstance, the API and getEcoPlayer.
 */
package com.obsavex.playereconomy.manager;

import com.obsavex.playereconomy.api.PlayerEconomyAPI;
import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.api.eco.command.CommandRegistry;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.command.framework.CommandBuilder;
import com.obsavex.playereconomy.command.framework.handler.response.CommandResponse;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.core.EventRegistrar;
import com.obsavex.playereconomy.core.MySQLDatabase;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.player.EcoPlayerImpl;
import com.obsavex.playereconomy.utils.ConfigImpl;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.ItemMetaUtil;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicesManager;

public class EconomyManager extends PlayerEconomyAPI implements BaseManager {

    private final PlayerEconomy plugin;
    private final CommandBuilder commandManager;
    private MySQLDatabase database;

    /**
     * The manager built last; getInstance returns it, and the next constructor reads its database
     * before replacing it.
     */
    private static EconomyManager instance;

    /**
     * Insertion order is balance-top order after each sortBalanceTop; accounts added since the
     * last sort sit at the end until the next one.
     */
    public Map<UUID, EPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());

    public EconomyManager(PlayerEconomy plugin) {
        this.plugin = plugin;
        // Cleared here and set only at the end of a successful load, so the API reads as not ready
        // in between.
        initialized = false;

        // A rebuilt manager (reload) keeps the MySQL database, which only setup() creates.
        if (instance != null) this.database = instance.database;
        instance = this;

        ExpansionManager.loadExpansions(false, plugin);

        new EventRegistrar(plugin, this);

        this.commandManager = new CommandBuilder(plugin, plugin.getClass())
                .withDefaults().handler(CommandResponse.NO_PERMISSION, context -> {
                    // The framework sets these on the shared enum constant just before it calls
                    // this handler; permissions arrive as one string joined by ", ".
                    String reason = CommandResponse.NO_PERMISSION.get("reason");
                    String permissionString = CommandResponse.NO_PERMISSION.get("permissions");
                    String message = null;
                    CommandSender target = context.getSender();
                    // With "pe.admin, pe.give" the keys lang.no-permission.pe.admin and then
                    // lang.no-permission.pe.give are tried, and the first one the sender's
                    // language config has wins.
                    String[] permissions = permissionString == null ? new String[]{} : permissionString.split(", ");
                    for (String perm : permissions) {
                        message = ConfigLoader.getConfigFor(target).getString("lang.no-permission." + perm);
                        if (message != null) break;
                    }
                    // With no per-permission message, the general no-permission text is used; a
                    // missing reason or permission list becomes an empty string in the
                    // placeholders.
                    PlayerUtils.sendMessageWithModifier(target, message != null ? message : ConfigLoader.getSectionString(ConfigLoader.getConfigFor(target), "lang.errors.no-permission"),
                            new PlaceholderBuilder().add("%permission%", permissionString != null ? permissionString : "")
                                    .add("%reason%", reason != null ? reason : ""));
                }).handler(CommandResponse.HELP, context -> {
                    CommandSender player = context.getSender();
                    // Players and the console get separate help lists, each line with %cmd% set to
                    // the label typed.
                    List<String> help = ConfigLoader.getConfigFor(player).getStringList("lang." + (context.getSender() instanceof Player ? "help-player" : "help-console"));
                    help.forEach(msg -> PlayerUtils.sendMessageWithModifier(player, msg, new PlaceholderBuilder().add("%cmd%", context.getLabel())));
                }).handler(CommandResponse.INVALID_SYNTAX, context -> {
                    boolean hasSubCommand = false;
                    if (context.getSubCommand() != null) hasSubCommand = true;
                    CommandSender player = context.getSender();
                    // A matched sub-command's syntax is shown in preference to the top-level
                    // command's.
                    PlayerUtils.sendMessageWithModifier(player, ConfigLoader.getConfigFor(player).getString("lang.errors.command-syntax", "%prefix% &cIncorrect syntax, use:\n%syntax%"), new PlaceholderBuilder()
                            .add("%syntax%", hasSubCommand ? context.getSubCommand().getSyntax(context)
                                    : context.getCommand().getSyntax(context)));
                }).handler(CommandResponse.PLAYER_ONLY, context -> {
                    CommandSender player = context.getSender();
                    PlayerUtils.sendMessage(player, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(player), "lang.errors.player-only"));
                }).handler(CommandResponse.CONSOLE_ONLY, context -> {
                    CommandSender target = context.getSender();
                    PlayerUtils.sendMessage(target, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(target), "lang.errors.console-only"));
                }).handler(CommandResponse.ARGUMENT_PARSE, context -> {
                    String[] args = context.getArgs();
                    PlaceholderExpansion expansion = PlayerEconomy.getInstance()
                            .getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
                    // PlaceholderAPI placeholders in the arguments are filled without a player, in
                    // place in the same array; while PlaceholderAPI is disabled each argument
                    // comes back unchanged.
                    for (int i = 0; i < args.length; i++) {
                        args[i] = expansion.setPlaceholders(args[i]);
                    }
                    context.setArgs(args);
                    return context;
                }).finish().build();
    }

    @Override
    public void setup() {
        // PluginBase.setManager adds this manager's extra table columns, so it has to run before
        // tableColumns is read below.
        this.plugin.setManager(this);
        try {
            String tableName;
            if (ConfigImpl.getConfig().getBoolean("settings.database.mysql.enabled")) {
                this.database = new MySQLDatabase(this.plugin, this);
                tableName = getTableName();
            } else {
                PlayerUtils.logInfo("SQLite database is enabling...");
                // The SQLite file is data/database.db in the plugin's data folder, created empty
                // with its folder when missing.
                File file = new File(plugin.getDataFolder() + File.separator + "data", "database.db");
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                connectSQLite();
                tableName = getTableName();
            }

            Connection con = getConnection();
            // The extra column definitions for this table are spliced in as one string between
            // logs and the primary key.
            String[] tables = {
                    tableName + "(uuid VARCHAR(191), name LONGTEXT, balance DOUBLE, logs LONGTEXT, " + tableColumns.get(tableName) + ", PRIMARY KEY(uuid))"
            };
            for (String table : tables) {
                try (PreparedStatement statement = con.prepareStatement("CREATE TABLE IF NOT EXISTS " + table)) {
                    statement.execute();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // add any columns missing from an older table; failures mean the column already exists
                String[] tableParts = table.split("s\\(");
                // Commas inside tableColumns also split here, so each extra column gets its own
                // ALTER attempt.
                String[] columns = tableParts[1].split(",");
                // The text splits at the first "s(": "playereconomy_players(uuid VARCHAR(191),
                // name LONGTEXT, ..." gives "playereconomy_player" and "uuid VARCHAR(191), name
                // LONGTEXT, ...", so the ALTER below adds the "s" back; the columns are then that
                // rest split at each comma.
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i].trim();
                    if (column.contains("PRIMARY KEY")) continue;
                    // Only the first two words of a column are kept, so " balance DOUBLE" becomes
                    // "ADD COLUMN balance DOUBLE" and "uuid VARCHAR(191)" becomes "uuid VARCHAR";
                    // a closing parenthesis is cut only from the last entry.
                    try (PreparedStatement statement = con.prepareStatement("ALTER TABLE " + tableParts[0] + "s ADD COLUMN " +
                            (column.endsWith(")") && (i + 1) == columns.length ? column.substring(0, column.length() - 1) : column).replaceAll("(\\w+ \\w+).*", "$1"))) {
                        statement.execute();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Without the close setting no timer is started, for either database.
            if (!ConfigImpl.getConfig().getBoolean("settings.database.mysql.close")) return;
            if (usingMySQL.get()) {
                try {
                    // Every 18000 ticks (15 minutes at 20 ticks a second) the closeConnection flag
                    // is raised; once there is no active connection the timer cancels itself.
                    this.plugin.getPluginScheduler().runTaskTimerAsync(bukkitTask -> {
                        if (activeConnection.get() == null) {
                            bukkitTask.cancel();
                            return;
                        }
                        closeConnection.set(true);
                    }, 18000, 18000);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public String getTableName() {
        return "playereconomy_players";
    }

    @Override
    public void load() {
        // Set at once, before the players are read, so the API instance is this manager even while
        // initialized is still false.
        PlayerEconomyAPI.instance = this;
        // The reads run off the main thread; a failed read returns early, leaving the timer
        // unstarted, the waiting plugins uncalled and initialized false.
        this.plugin.getPluginScheduler().runTaskAsync(bukkitTask -> {
            try {
                if (usingMySQL.get()) {
                    this.getDatabase().connect();
                }
                PlayerUtils.logInfo("Loading players...");
                try (PreparedStatement statement = getConnection().prepareStatement("SELECT uuid FROM playereconomy_players");
                     ResultSet set = statement.executeQuery()) {
                    while (set.next()) {
                        EcoPlayerImpl account = new EcoPlayerImpl(UUID.fromString(set.getString("uuid")));
                        PlayerUtils.logMinorDebug("Currently loading player: " + account.getUUID());
                        // An account cached meanwhile (a join, a command) is newer than this read.
                        this.players.putIfAbsent(account.getUUID(), account);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                return;
            }
            // The setting is in seconds: 60 gives a sort every 1200 ticks, the first one right
            // away.
            this.plugin.getPluginScheduler().runTaskTimerAsync(sortTask -> this.sortBalanceTop(), 0, ConfigImpl.getConfig().getInt("settings.balancetop.update-interval") * 20);
            // Iterates a copy, and a consumer that throws is logged without stopping the others.
            new ArrayList<>(apis).forEach(consumer -> {
                try {
                    consumer.accept(this);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
            });
            // Set before the waiting consumers are cleared, so the count logged below is of those
            // just called.
            initialized = true;
            if (apis.size() == 0) return;
            PlayerUtils.logInfo(apis.size() + " plugins have just listened for the " + plugin.getName() + " API");
            apis.clear();
        });
    }

    @Override
    public void unload(Runnable runnable) {
        // The callback runs before the cache is cleared, so it can still see the old accounts.
        BaseManager.super.unload(runnable);
        this.players.clear();
    }

    public void start() {
        this.load();
        this.enable();
    }

    @Override
    public void enable() {
        // A rebuilt manager (reload) takes the old one's place in the plugin, which also registers
        // the internal listeners again that the reload unregistered.
        if (this.plugin.getManager() != this) this.plugin.setManager(this);
    }

    @Override
    public void shutdown() {
        // The API is not ready again until the next manager has loaded its players.
        initialized = false;
    }

    /**
     * Writes every cached account, then runs the callback if it is not null.
     */
    public void saveData(Runnable callback) {
        // Works on the snapshot from getEcoPlayers, so accounts added while saving are left for
        // the next save.
        this.getEcoPlayers().forEach(player -> ((EcoPlayerImpl) player).save());
        if (callback != null) callback.run();
    }

    public ServicesManager getServiceManager() {
        return Bukkit.getServicesManager();
    }

    @Override
    public String getPrefix() {
        return "playereconomy";
    }

    public MySQLDatabase getDatabase() {
        return database;
    }

    @Override
    public CommandRegistry getCommandRegistry() {
        // The top-level command named as the main command, or null when it is not registered.
        return (CommandRegistry) commandManager.getCommands().stream().filter(x -> x.getName().equals(CommandSenderFilter.getMainCommand())).findFirst().orElse(null);
    }

    public CommandBuilder getCommandManager() {
        return commandManager;
    }

    public static EconomyManager getInstance() {
        return instance;
    }

    @Override
    public List<EPlayer> getEcoPlayers() {
        // A copy, so callers can iterate while accounts are added or the cache is re-sorted.
        return new ArrayList<>(this.players.values());
    }

    public synchronized void sortBalanceTop() {
        // Sorts in place, in EPlayer's natural order, holding the map's lock so that no account
        // put meanwhile is lost.
        synchronized (this.players) {
            // Keys are unique, so the merge function never runs; the LinkedHashMap keeps the
            // sorted order for the putAll below.
            Map<UUID, EPlayer> sorted = this.players.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (x, y) -> x, LinkedHashMap::new));
            this.players.clear();
            this.players.putAll(sorted);
        }

        // Runs after the sort, so each account updates against the new order.
        this.players.forEach((x, y) -> y.updateTopBalance());
    }

    @Override
    public PlayerEconomy getPlugin() {
        return plugin;
    }

    @Override
    public synchronized EPlayer getEcoPlayer(UUID uuid) {
        // A null UUID yields null. Any other unknown UUID gets a new account cached on first
        // request; synchronized, so two threads cannot make two accounts of one player.
        if (uuid == null) return null;
        // Both lookups run under this method's lock, so two threads cannot both miss the same UUID
        // and create two accounts here.
        if (this.players.containsKey(uuid)) return this.players.get(uuid);

        EcoPlayerImpl player = new EcoPlayerImpl(uuid);
        this.players.put(uuid, player);
        return player;
    }

    @Override
    public void sendMessage(CommandSender player, String message) {
        PlayerUtils.sendMessage(player, message);
    }

    @Override
    public ItemStack createConfigItem(ConfigurationSection section, boolean classic) {
        return ItemMetaUtil.createItem(section, classic);
    }
}
