// Stand-in for the game server's plug-in API: a mob or player.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    boolean isLeashed();
    Entity getLeashHolder();
}
