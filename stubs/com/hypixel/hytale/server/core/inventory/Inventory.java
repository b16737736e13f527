package com.hypixel.hytale.server.core.inventory;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Inventory {
    private final ItemContainer hotbar = new ItemContainer();
    private final byte activeHotbarSlot = 0;

    public ItemContainer getHotbar() { return hotbar; }
    public byte getActiveHotbarSlot() { return activeHotbarSlot; }
}
