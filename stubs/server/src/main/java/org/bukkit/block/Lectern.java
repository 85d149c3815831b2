// Stand-in for the game server's plug-in API: a lectern's tile state; its book sits in slot 0.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Lectern extends BlockState {
    Inventory getInventory();
}
