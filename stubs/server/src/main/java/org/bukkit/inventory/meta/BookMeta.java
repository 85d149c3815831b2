// Stand-in for the game server's plug-in API: a written book's title and pages.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean hasTitle();
    String getTitle();
    List<String> getPages();
}
