/*
 * Ties one world to its own store; block lookups ignore coordinates and return a new reference.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

/** Stand-in for the game server's API (not served by any registry reached). */
public class ChunkStore {
    private final World world;
    private final Store<ChunkStore> store = new Store<>(this);

    public ChunkStore(World world) { this.world = world; }
    public World getWorld() { return world; }
    public Store<ChunkStore> getStore() { return store; }
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) { return new Ref<>(store); }
}
