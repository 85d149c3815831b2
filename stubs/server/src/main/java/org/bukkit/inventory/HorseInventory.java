// Stand-in for the game server's plug-in API: a horse's inventory, with its armour.
package org.bukkit.inventory;

public interface HorseInventory extends AbstractHorseInventory {
    ItemStack getArmor();
}
