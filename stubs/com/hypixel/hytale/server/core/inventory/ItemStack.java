package com.hypixel.hytale.server.core.inventory;

/** Stand-in for the game server's API (not served by any registry reached). */
public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) { this.itemId = itemId; this.quantity = quantity; }
    public String getItemId() { return itemId; }
    public boolean isEmpty() { return itemId == null || quantity <= 0; }
}
