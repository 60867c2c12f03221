// Stand-in for the server's world: chunks on demand and the items dropped in it.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class WorldImpl implements World {
    private final StandInServer server;
    private final String name;
    final List<ItemEntity> items = new CopyOnWriteArrayList<>();

    WorldImpl(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return this.name; }
    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    @Override
    public Chunk getChunkAt(Location location) { return new ChunkImpl(this, (int) Math.floor(location.getX()) >> 4, (int) Math.floor(location.getZ()) >> 4); }
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(Location location) { return CompletableFuture.completedFuture(this.getChunkAt(location)); }

    /** The consumer runs on the main thread. */
    @Override
    public void getChunkAtAsync(Location location, Consumer<Chunk> consumer) {
        Chunk chunk = this.getChunkAt(location);
        if (this.server.isPrimaryThread()) consumer.accept(chunk);
        else this.server.scheduler.schedule(null, () -> consumer.accept(chunk), true, 0, -1);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item keeps the exact location here, unlike Bukkit's dropItemNaturally, which
        // scatters the drop by a small random offset.
        ItemEntity entity = new ItemEntity(location.clone(), item.clone());
        this.items.add(entity);
        return entity;
    }

    @Override
    public String toString() { return "CraftWorld{name=" + this.name + "}"; }

    record ChunkImpl(World getWorld, int getX, int getZ) implements Chunk {
    }

    /** An item lying in this world until it is removed. */
    final class ItemEntity implements Item {
        private final UUID id = UUID.randomUUID();
        private final Location location;
        private final ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            this.location = location;
            this.stack = stack;
        }

        @Override
        public UUID getUniqueId() { return this.id; }
        @Override
        public String getName() { return "Item"; }
        @Override
        public Location getLocation() { return this.location.clone(); }
        @Override
        public World getWorld() { return WorldImpl.this; }
        @Override
        public boolean isValid() { return WorldImpl.this.items.contains(this); }
        @Override
        public void remove() { WorldImpl.this.items.remove(this); }
        @Override
        public EntityScheduler getScheduler() { return WorldImpl.this.server.scheduler.forEntity(this); }
        @Override
        public ItemStack getItemStack() { return this.stack; }
        @Override
        public String toString() { return "CraftItem{" + this.stack + "}"; }
    }
}
