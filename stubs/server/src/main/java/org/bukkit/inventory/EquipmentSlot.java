// Stand-in for the game server's plug-in API: the equipment slots.
package org.bukkit.inventory;

public enum EquipmentSlot { HEAD, CHEST, LEGS, FEET, HAND, OFF_HAND }
