// Stand-in for the game server: a map item's view; its picture sits in the internal map data.
package stubserver;

import net.minecraft.world.level.saveddata.maps.MapData;
import org.bukkit.map.MapView;

public final class StubMap implements MapView {
    final MapData data = new MapData();
}

