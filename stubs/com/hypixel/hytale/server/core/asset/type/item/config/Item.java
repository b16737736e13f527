package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server's API (not served by any registry reached). */
public class Item {
    private static final AssetMap<Item> ASSET_MAP = new AssetMap<>();
    private final ItemTool tool;

    public Item(ItemTool tool) { this.tool = tool; }
    public static AssetMap<Item> getAssetMap() { return ASSET_MAP; }
    public ItemTool getTool() { return tool; }
}
