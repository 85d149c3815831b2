// Stand-in for the game server's plug-in API: a mob that can be a baby.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    boolean isAdult();
}
