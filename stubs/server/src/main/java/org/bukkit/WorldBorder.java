// Stand-in for the game server's plug-in API: a world's border.
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    double getSize();
}
