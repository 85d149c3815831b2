// Stand-in for the game server's plug-in API: runs plug-in tasks on the main thread (20 ticks a second) or asynchronously.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
