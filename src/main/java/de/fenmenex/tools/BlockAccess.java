package de.fenmenex.tools;

import com.hypixel.hytale.server.core.universe.world.World;

/**
 * Block reads and writes by position, for AoE mining and hoe till-assist. Call them on the
 * world's own thread.
 */
final class BlockAccess {

    private BlockAccess() {}

    /** The block id at the position, from the BlockType asset map; 0 is air. */
    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    /** Sets the block at the position to the block type with the given key. */
    static void setBlock(World world, int x, int y, int z, String blockTypeKey) {
        world.setBlock(x, y, z, blockTypeKey);
    }
}
