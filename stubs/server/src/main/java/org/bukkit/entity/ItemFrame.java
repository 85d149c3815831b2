// Stand-in for the game server's plug-in API: an item frame (or glow item frame).
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();
    Rotation getRotation();
}
