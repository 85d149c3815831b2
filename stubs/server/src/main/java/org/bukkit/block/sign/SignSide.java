// Stand-in for the game server's plug-in API: the text of one side of a sign.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

public interface SignSide {
    String[] getLines();
    DyeColor getColor();
    boolean isGlowingText();
}
