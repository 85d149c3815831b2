// Stand-in for the game server's plug-in API: a lead knot on a fence.
package org.bukkit.entity;

public interface LeashHitch extends Hanging {}
