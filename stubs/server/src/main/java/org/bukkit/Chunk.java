// Stand-in for the game server's plug-in API: a loaded 16x16 column of a world.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
    BlockState[] getTileEntities();
    Entity[] getEntities();
}
