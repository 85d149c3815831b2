// Stand-in for the game server: a map item's saved picture, 128 x 128 colour bytes.
package net.minecraft.world.level.saveddata.maps;

public final class MapData {
    public final byte[] colors = new byte[128 * 128];
}
