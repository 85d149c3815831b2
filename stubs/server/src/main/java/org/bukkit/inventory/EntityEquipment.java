// Stand-in for the game server's plug-in API: what a mob wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
}
