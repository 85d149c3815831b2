// Stand-in for the game server's plug-in API: how a player clicked.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
