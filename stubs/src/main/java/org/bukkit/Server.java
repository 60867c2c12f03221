// Stand-in for the Bukkit API: the server a plug-in runs in (the stand-in's is standin.StandInServer).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    boolean getOnlineMode();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    ConsoleCommandSender getConsoleSender();
    CommandMap getCommandMap();
    Collection<? extends Player> getOnlinePlayers();
    /** Online, or known (has played before), or a name never seen (with its offline-mode UUID). */
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Player getPlayer(UUID id);
    int broadcastMessage(String message);
    boolean isPrimaryThread();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    PlayerProfile createPlayerProfile(String name);
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    RegionScheduler getRegionScheduler();
}
