// Stand-in for the game server's plug-in API: a banner pattern kind, named by its key (e.g. minecraft:stripe_top).
package org.bukkit.block.banner;

import org.bukkit.NamespacedKey;

public final class PatternType {
    private final NamespacedKey key;

    public PatternType(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
}
