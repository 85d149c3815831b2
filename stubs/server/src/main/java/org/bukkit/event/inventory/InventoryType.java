// Stand-in for the game server's plug-in API: inventory kinds.
package org.bukkit.event.inventory;

public enum InventoryType { CHEST, HOPPER, JUKEBOX, LECTERN }
