// Stand-in for the game server's plug-in API: lightning strikes a world.
package org.bukkit.event.weather;

import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class LightningStrikeEvent extends Event implements Cancellable {
    private final LightningStrike bolt;

    public LightningStrikeEvent(LightningStrike bolt) { this.bolt = bolt; }

    public LightningStrike getLightning() { return bolt; }
}
