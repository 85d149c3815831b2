// Stand-in for the game server's plug-in API: horse kinds that can carry a chest.
package org.bukkit.entity;

public interface ChestedHorse extends AbstractHorse {
    boolean isCarryingChest();
}
