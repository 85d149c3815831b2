// Stand-in for the game server's plug-in API: a player writes a sign.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    public SignChangeEvent(Block block) { super(block); }
}
