// Stand-in for the game server's plug-in API: a world with its chunks, blocks, players, time and weather.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    int getSeaLevel();
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    Chunk[] getLoadedChunks();
    boolean isChunkGenerated(int cx, int cz);
    boolean isChunkLoaded(int cx, int cz);
    Chunk getChunkAt(int cx, int cz);
    Block getBlockAt(int x, int y, int z);
    List<Player> getPlayers();
    long getTime();
    boolean hasStorm();
    boolean isThundering();

    enum Environment { NORMAL, NETHER, THE_END }
}
