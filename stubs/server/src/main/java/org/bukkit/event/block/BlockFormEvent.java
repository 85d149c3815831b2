// Stand-in for the game server's plug-in API: a block forms (snow, ice, obsidian).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    public BlockFormEvent(Block block) { super(block); }
}
