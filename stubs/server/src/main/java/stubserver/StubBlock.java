// Stand-in for the game server: one block position of a world, read live.
package stubserver;

import org.bukkit.*;
import org.bukkit.block.*;

/**
 * Holds only a world and coordinates, so type, data and state are looked up in the world on each
 * call; blocks are equal when world and coordinates match.
 */
public final class StubBlock implements Block {
    private final StubWorld world;
    private final int x, y, z;

    StubBlock(StubWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public StubWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return getBlockData().type; }
    @Override public StubBlockData getBlockData() { return world.data(x, y, z); }
    @Override public StubBlock getRelative(BlockFace f) { return new StubBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }

    /** The tile state where the block has one, else a plain state of its current kind. */
    @Override
    public BlockState getState() {
        StubState tile = world.tile(x, y, z);
        return tile != null ? tile : new StubState(this, getType());
    }

    void set(StubBlockData d) { world.set(x, y, z, d); }

    StubState tile() { return world.tile(x, y, z); }

    @Override
    public boolean equals(Object o) { return o instanceof StubBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
