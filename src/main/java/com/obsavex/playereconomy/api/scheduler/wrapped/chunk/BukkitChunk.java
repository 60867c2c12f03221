package com.obsavex.playereconomy.api.scheduler.wrapped.chunk;

import org.bukkit.Chunk;

/**
 * A chunk handed over once the scheduler has it loaded.
 */
public class BukkitChunk {

    private final Chunk chunk;

    public BukkitChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return this.chunk;
    }
}
