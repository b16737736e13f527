package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Universe {
    private static final Universe UNIVERSE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return UNIVERSE; }
    /** World name to world. */
    public Map<String, World> getWorlds() { return worlds; }
}
