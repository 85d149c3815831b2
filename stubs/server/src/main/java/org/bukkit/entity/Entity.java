// Stand-in for the game server's plug-in API: any entity of a world.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    double getWidth();
    double getHeight();
    boolean isValid();
    List<Entity> getPassengers();
    boolean isInsideVehicle();
    List<Entity> getNearbyEntities(double x, double y, double z);
}
