// Stand-in for the game server's plug-in API: a minecart.
package org.bukkit.entity;

public interface Minecart extends Entity {}
