package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3i;

/** Stand-in for the game server's API (not served by any registry reached). */
public class BlockHarvestUtils {
    /** The game's harvesting is not rebuilt: the block is simply broken (set to air) in the chunk store's world. */
    public static void performBlockDamage(Vector3i pos, ItemStack tool, ItemTool itemTool, float damage, int setBlockSettings,
                                          boolean dropItems, Ref<ChunkStore> chunkRef, CommandBuffer<EntityStore> commandBuffer,
                                          Store<ChunkStore> chunkStore) {
        chunkStore.getExternalData().getWorld().setBlock(pos.x, pos.y, pos.z, BlockType.EMPTY);
    }
}
