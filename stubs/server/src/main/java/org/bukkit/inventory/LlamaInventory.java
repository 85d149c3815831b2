// Stand-in for the game server's plug-in API: a llama's inventory, with its carpet.
package org.bukkit.inventory;

public interface LlamaInventory extends AbstractHorseInventory {
    ItemStack getDecor();
}
