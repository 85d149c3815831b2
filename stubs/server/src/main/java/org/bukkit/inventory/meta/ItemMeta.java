// Stand-in for the game server's plug-in API: extra data of an item.
package org.bukkit.inventory.meta;

public interface ItemMeta {}
