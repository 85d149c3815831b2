// Stand-in for the game server's plug-in API: a lightning bolt.
package org.bukkit.entity;

public interface LightningStrike extends Entity {}
