// Stand-in for the game server's plug-in API: a block spreads (grass, fire).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    public BlockSpreadEvent(Block block) { super(block); }
}
