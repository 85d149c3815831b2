// Stand-in for the game server's plug-in API: the block data of a rail.
package org.bukkit.block.data;

public interface Rail extends BlockData {
    Shape getShape();

    enum Shape {
        NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
        SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST
    }
}
