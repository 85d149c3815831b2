// Stand-in for the game server's plug-in API: an entity hung on a block face.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getFacing();
}
