// Stand-in for the Bukkit API: the static front door to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Until setServer runs, getServer is null and every other call here throws
     * NullPointerException. Bukkit throws when a server is already set, but this stub's setServer
     * replaces any server and also accepts null.
     */
    public static Server getServer() { return server; }
    /** Set by the host when it starts (null once it stops). */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static PlayerProfile createPlayerProfile(String name) { return server.createPlayerProfile(name); }
}
