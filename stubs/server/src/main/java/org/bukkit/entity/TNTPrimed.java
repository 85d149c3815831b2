// Stand-in for the game server's plug-in API: lit TNT.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {}
