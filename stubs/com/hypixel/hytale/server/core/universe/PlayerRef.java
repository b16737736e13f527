/*
 * Pairs a player with a transform; any other component type gives null.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the game server's API (not served by any registry reached). */
public class PlayerRef {
    private final Player player;
    private final Transform transform;

    public PlayerRef(Player player, Transform transform) { this.player = player; this.transform = transform; }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<EntityStore, T> type) { return type == Player.getComponentType() ? (T) player : null; }
    public Transform getTransform() { return transform; }
}
