// Stand-in for the game server's plug-in API: horses, donkeys, mules and llamas.
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;

public interface AbstractHorse extends Ageable {
    AbstractHorseInventory getInventory();
}
