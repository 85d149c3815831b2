// Stand-in for the game server's plug-in API: a painting.
package org.bukkit.entity;

import org.bukkit.Art;

public interface Painting extends Hanging {
    Art getArt();
}
