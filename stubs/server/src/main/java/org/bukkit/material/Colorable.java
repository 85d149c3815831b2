// Stand-in for the game server's plug-in API: a mob with a dye colour (sheep).
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {
    DyeColor getColor();
}
