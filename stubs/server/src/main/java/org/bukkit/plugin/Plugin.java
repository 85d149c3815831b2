// Stand-in for the game server's plug-in API: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
    boolean isEnabled();
}
