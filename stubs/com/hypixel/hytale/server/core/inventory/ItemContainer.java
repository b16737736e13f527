package com.hypixel.hytale.server.core.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game server's API (not served by any registry reached). */
public class ItemContainer {
    private final Map<Short, ItemStack> slots = new ConcurrentHashMap<>();

    public ItemStack getItemStack(short slot) { return slots.get(slot); }
    public void setItemStackForSlot(short slot, ItemStack stack) { slots.put(slot, stack); }
}
