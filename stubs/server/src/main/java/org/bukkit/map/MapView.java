// Stand-in for the game server's plug-in API: a map item's picture.
package org.bukkit.map;

public interface MapView {}
