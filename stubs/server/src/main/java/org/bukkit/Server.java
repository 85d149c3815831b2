// Stand-in for the game server's plug-in API: the server as plug-ins see it.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    File getUpdateFolderFile();
    Collection<? extends Player> getOnlinePlayers();
    CommandSender getConsoleSender();
    Spigot spigot();
    List<World> getWorlds();
    World getWorld(String name);
    int getMaxPlayers();
    String getBukkitVersion();
    boolean isPrimaryThread();
    MapView getMap(int id);

    interface Spigot {
        /** Ticks per second over the last 1, 5 and 15 minutes. */
        double[] getTPS();
        void restart();
    }
}
