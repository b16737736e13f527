package com.hypixel.hytale.component;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Ref<ECS> {
    private final Store<ECS> store;
    public Ref(Store<ECS> store) { this.store = store; }
    public boolean isValid() { return store != null; }
}
