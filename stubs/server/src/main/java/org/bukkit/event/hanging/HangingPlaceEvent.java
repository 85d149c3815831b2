// Stand-in for the game server's plug-in API: an item frame or painting is hung up.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingPlaceEvent extends Event implements Cancellable {
    private final Hanging entity;

    public HangingPlaceEvent(Hanging entity) { this.entity = entity; }

    public Hanging getEntity() { return entity; }
}
