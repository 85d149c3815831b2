// Stand-in for the game server's plug-in API: the registered event handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {}

    /** Removes every handler the plug-in registered. */
    public static void unregisterAll(Plugin plugin) {
        ((stubserver.StubServer) Bukkit.getServer()).unregisterAll(plugin);
    }
}
