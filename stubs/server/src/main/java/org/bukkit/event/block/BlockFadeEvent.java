// Stand-in for the game server's plug-in API: a block fades (ice melts, snow goes).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    public BlockFadeEvent(Block block) { super(block); }
}
