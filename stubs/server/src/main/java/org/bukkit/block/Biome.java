// Stand-in for the game server's plug-in API: the biomes of the generated worlds.
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, NETHER_WASTES, THE_END;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
