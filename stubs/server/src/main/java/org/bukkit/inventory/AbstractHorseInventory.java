// Stand-in for the game server's plug-in API: a horse-like mob's inventory.
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {
    ItemStack getSaddle();
}
