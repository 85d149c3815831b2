// Stand-in for the game server's plug-in API: an online player.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.profile.PlayerProfile;

/**
 * Unlike the real API, this skips HumanEntity, where getGameMode and hasCooldown are declared.
 */
public interface Player extends LivingEntity, CommandSender, OfflinePlayer {
    Location getEyeLocation();
    GameMode getGameMode();
    double getHealth();
    int getFireTicks();
    boolean isSneaking();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
    boolean hasCooldown(Material material);
    PlayerProfile getPlayerProfile();
}
