// Stand-in for the game server's plug-in API: a banner's tile state.
package org.bukkit.block;

import java.util.List;
import org.bukkit.block.banner.Pattern;

public interface Banner extends BlockState {
    List<Pattern> getPatterns();
}
