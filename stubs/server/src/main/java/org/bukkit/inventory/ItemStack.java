// Stand-in for the game server's plug-in API: a stack of items, with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private final ItemMeta meta;

    public ItemStack(Material type, ItemMeta meta) {
        this.type = type;
        this.meta = meta;
    }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }
    public ItemMeta getItemMeta() { return meta; }
    public short getDurability() { return 0; }

    @Override
    public String toString() { return type.name().toLowerCase(java.util.Locale.ROOT); }
}
