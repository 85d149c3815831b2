// Stand-in for the game server's plug-in API: the turn of an item in a frame.
package org.bukkit;

public enum Rotation { NONE }
