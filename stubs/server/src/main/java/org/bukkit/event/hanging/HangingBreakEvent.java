// Stand-in for the game server's plug-in API: an item frame or painting is taken down.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakEvent extends Event implements Cancellable {
    private final Hanging entity;

    public HangingBreakEvent(Hanging entity) { this.entity = entity; }

    public Hanging getEntity() { return entity; }
}
