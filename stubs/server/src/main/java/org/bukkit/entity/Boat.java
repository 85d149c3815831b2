// Stand-in for the game server's plug-in API: a boat of some wood.
package org.bukkit.entity;

public interface Boat extends Entity {
    Type getBoatType();

    enum Type { OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK, MANGROVE, CHERRY, BAMBOO }
}
