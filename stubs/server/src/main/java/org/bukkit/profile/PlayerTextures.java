// Stand-in for the game server's plug-in API: a profile's skin.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** Null when the profile has no skin. */
    URL getSkin();
    SkinModel getSkinModel();

    enum SkinModel { CLASSIC, SLIM }
}
