package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game server's API (not served by any registry reached). */
public class SystemRegistry<ECS> {
    private final List<EntityEventSystem<ECS, ?>> systems = new ArrayList<>();

    public void registerSystem(EntityEventSystem<ECS, ?> system) { systems.add(system); }

    /** The server's part: hands an event to every registered system that takes its class. */
    public void dispatch(Object event, Store<ECS> store) {
        for (EntityEventSystem<ECS, ?> system : systems) system.handleEvent(event, store);
    }
}
