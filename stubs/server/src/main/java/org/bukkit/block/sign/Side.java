// Stand-in for the game server's plug-in API: the two sides of a sign.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
