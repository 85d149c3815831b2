// Stand-in for the game server's plug-in API: a block kind with its state properties.
package org.bukkit.block.data;

public interface BlockData {
    /** As the game writes it: minecraft:name[key=value,...], keys sorted. */
    String getAsString();
}
