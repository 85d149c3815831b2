// Stand-in for the game server's plug-in API: a player head's tile state.
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface Skull extends BlockState {
    PlayerProfile getOwnerProfile();
    OfflinePlayer getOwningPlayer();
}
