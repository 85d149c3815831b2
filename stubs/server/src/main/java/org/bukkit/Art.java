// Stand-in for the game server's plug-in API: painting motives with their size in blocks.
package org.bukkit;

public enum Art {
    KEBAB(1, 1), AZTEC(1, 1), WANDERER(1, 2), POOL(2, 1), MATCH(2, 2), SKELETON(4, 3), POINTER(4, 4);

    private final int width, height;

    Art(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
    public int getBlockWidth() { return width; }
    public int getBlockHeight() { return height; }
}
