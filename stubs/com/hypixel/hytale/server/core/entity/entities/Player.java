package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();
    private final Inventory inventory = new Inventory();

    public static ComponentType<EntityStore, Player> getComponentType() { return COMPONENT_TYPE; }
    public Inventory getInventory() { return inventory; }
}
