package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Stand-in for the game server's API (not served by any registry reached). */
public class RootDependency<ECS> implements Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
