// Stand-in for the game server's plug-in API: whoever runs a command, the console or a player.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    Spigot spigot();

    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
