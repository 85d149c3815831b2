// Stand-in for the game server's plug-in API: the slots of a block or entity.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    ItemStack getItem(int slot);
    InventoryType getType();
    /** The block holding it; null for entities' inventories. */
    Location getLocation();
}
