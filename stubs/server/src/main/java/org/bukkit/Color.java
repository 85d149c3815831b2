// Stand-in for the game server's plug-in API: an RGB colour (leather armour).
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public int asRGB() { return rgb; }
}
