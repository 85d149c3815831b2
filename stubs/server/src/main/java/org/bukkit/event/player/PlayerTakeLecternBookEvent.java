// Stand-in for the game server's plug-in API: a player takes the book from a lectern.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private final Lectern lectern;

    public PlayerTakeLecternBookEvent(Player player, Lectern lectern) {
        super(player);
        this.lectern = lectern;
    }

    public Lectern getLectern() { return lectern; }
}
