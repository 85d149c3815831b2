// Stand-in for the game server's plug-in API: a class holding event handlers.
package org.bukkit.event;

public interface Listener {}
