package com.hypixel.hytale.component;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Store<ECS> {
    private final ECS externalData;
    public Store(ECS externalData) { this.externalData = externalData; }
    public ECS getExternalData() { return externalData; }
}
