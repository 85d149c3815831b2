// Stand-in for the game server's plug-in API: the static facade over the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Here any later setServer call replaces this server, whereas Bukkit throws when the server is
     * set a second time.
     */
    private static volatile Server server;

    private Bukkit() {}

    /** Server side: points the facade at a newly started server. */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Server.Spigot spigot() { return server.spigot(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static MapView getMap(int id) { return server.getMap(id); }
}
