package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game server's API (not served by any registry reached). */
public class AssetMap<T> {
    private final List<String> keys = new ArrayList<>();
    private final Map<String, T> assets = new HashMap<>();

    /** Keys are numbered in the order they are first registered. */
    public synchronized void register(String key, T asset) { if (assets.put(key, asset) == null) keys.add(key); }

    /** Integer.MIN_VALUE when the key is unknown. */
    public synchronized int getIndex(String key) { int index = keys.indexOf(key); return index < 0 ? Integer.MIN_VALUE : index; }

    public synchronized T getAsset(String key) { return assets.get(key); }
}
