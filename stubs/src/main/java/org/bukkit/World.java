// Stand-in for the Bukkit API: a world, with Paper's asynchronous chunk access.
package org.bukkit;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Location getSpawnLocation();
    Chunk getChunkAt(Location location);
    CompletableFuture<Chunk> getChunkAtAsync(Location location);
    /** Paper's form (its presence tells Paper from Spigot); the consumer runs on the main thread. */
    void getChunkAtAsync(Location location, Consumer<Chunk> consumer);
    Item dropItemNaturally(Location location, ItemStack item);
}
