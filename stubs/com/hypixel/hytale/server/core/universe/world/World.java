package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the game server's API (not served by any registry reached). */
public class World {
    private final List<PlayerRef> playerRefs = new CopyOnWriteArrayList<>();
    private final ChunkStore chunkStore = new ChunkStore(this);
    /** Block ids by position, from the BlockType asset map; a position not held is air (0). */
    private final Map<Vector3i, Integer> blocks = new ConcurrentHashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread worldThread = new Thread(task, "world");
        worldThread.setDaemon(true);
        return worldThread;
    });

    public List<PlayerRef> getPlayerRefs() { return playerRefs; }
    public ChunkStore getChunkStore() { return chunkStore; }
    /** Runs the task on the world's own thread. */
    public void execute(Runnable task) { thread.execute(task); }

    public int getBlock(int x, int y, int z) { return blocks.getOrDefault(new Vector3i(x, y, z), 0); }
    public void setBlock(int x, int y, int z, String blockTypeKey) {
        blocks.put(new Vector3i(x, y, z), BlockType.getAssetMap().getIndex(blockTypeKey));
    }
}
