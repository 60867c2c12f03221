// Stand-in for the Bukkit API: something in a world, with Folia's per-entity scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    String getName();
    Location getLocation();
    World getWorld();
    /** False once removed (a player: once offline). */
    boolean isValid();
    void remove();
    EntityScheduler getScheduler();
}
