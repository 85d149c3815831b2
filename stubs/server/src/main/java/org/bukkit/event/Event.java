// Stand-in for the game server's plug-in API: the base of all events.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Meaningful for events that implement Cancellable. */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
