package com.hypixel.hytale.component.query;

/** Stand-in for the game server's API (not served by any registry reached). */
public interface Query<ECS> {}
