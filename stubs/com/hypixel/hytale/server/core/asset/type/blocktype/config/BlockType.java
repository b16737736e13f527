package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Stand-in for the game server's API (not served by any registry reached). */
public class BlockType {
    /** Air: index 0 of the block asset map. */
    public static final String EMPTY = "Empty";
    private static final AssetMap<BlockType> ASSET_MAP = new AssetMap<>();
    static { ASSET_MAP.register(EMPTY, new BlockType()); }

    public static AssetMap<BlockType> getAssetMap() { return ASSET_MAP; }
}
