// Stand-in for the game server's plug-in API: an armour stand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {}
