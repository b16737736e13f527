package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Stand-in for the game server's API (not served by any registry reached). */
public abstract class EntityEventSystem<ECS, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS> chunk, Store<ECS> store, CommandBuffer<ECS> commandBuffer, E event);

    public abstract Query<ECS> getQuery();

    public Set<Dependency<ECS>> getDependencies() { return Set.of(); }

    /** Called by the server for each event: handles it when it is of this system's class. */
    public void handleEvent(Object event, Store<ECS> store) {
        if (eventType.isInstance(event)) handle(0, new ArchetypeChunk<>(), store, new CommandBuffer<>(), eventType.cast(event));
    }
}
