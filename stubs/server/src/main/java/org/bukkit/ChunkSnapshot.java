// Stand-in for the game server's plug-in API: an immutable copy of a chunk's blocks and biomes.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    /** x and z local (0-15), y the world height. */
    BlockData getBlockData(int x, int y, int z);
    /** Section index 0 is the lowest section of the world. */
    boolean isSectionEmpty(int sy);
    /** Null when the snapshot was taken without biomes. */
    Biome getBiome(int x, int y, int z);
}
