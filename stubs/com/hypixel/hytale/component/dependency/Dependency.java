package com.hypixel.hytale.component.dependency;

/** Stand-in for the game server's API (not served by any registry reached). */
public interface Dependency<ECS> {}
