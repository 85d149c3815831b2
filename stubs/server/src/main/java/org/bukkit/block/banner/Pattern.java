// Stand-in for the game server's plug-in API: one coloured layer of a banner.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public final class Pattern {
    private final DyeColor color;
    private final PatternType pattern;

    public Pattern(DyeColor color, PatternType pattern) {
        this.color = color;
        this.pattern = pattern;
    }

    public DyeColor getColor() { return color; }
    public PatternType getPattern() { return pattern; }
}
