package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Archetype<ECS> implements Query<ECS> {
    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(); }
}
