// Stand-in for the game server's plug-in API: player animations.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING }
