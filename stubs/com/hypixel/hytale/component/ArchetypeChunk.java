package com.hypixel.hytale.component;

/** Stand-in for the game server's API (not served by any registry reached). */
public class ArchetypeChunk<ECS> {}
