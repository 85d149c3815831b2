// Stand-in for the game server: a player profile with its skin textures.
package stubserver;

import java.net.*;
import java.util.*;
import org.bukkit.profile.*;

/**
 * One object serves as both profile and textures; a null or malformed skin string gives a null
 * skin URL.
 */
public final class StubProfile implements PlayerProfile, PlayerTextures {
    private final UUID id;
    private final String name;
    private final String skin;
    private final boolean slim;

    StubProfile(UUID id, String name, String skin, boolean slim) {
        this.id = id;
        this.name = name;
        this.skin = skin;
        this.slim = slim;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public PlayerTextures getTextures() { return this; }
    @Override public SkinModel getSkinModel() { return slim ? SkinModel.SLIM : SkinModel.CLASSIC; }

    @Override
    public URL getSkin() {
        try {
            return skin == null ? null : URI.create(skin).toURL();
        } catch (MalformedURLException | IllegalArgumentException bad) {
            return null;
        }
    }
}
