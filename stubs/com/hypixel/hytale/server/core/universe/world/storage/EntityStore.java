package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

/** Stand-in for the game server's API (not served by any registry reached). */
public class EntityStore {
    private final World world;
    public EntityStore(World world) { this.world = world; }
    public World getWorld() { return world; }
}
