// Stand-in for the game server: a flat generated world with chunks loaded on demand, time and weather.
package stubserver;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.entity.*;
import org.bukkit.event.world.*;

/**
 * Models a world as generated layers plus per-chunk overrides. set stores only blocks that differ
 * from the generated terrain and swaps tile states when the material changes. Reads and chunk
 * snapshots fall back to the generated layer, and getChunkAt loads chunks and fires load events.
 */
public final class StubWorld implements World {
    static final int MIN_Y = -64, MAX_Y = 320;

    final StubServer server;
    private final String name;
    private final Environment env;
    long time;
    boolean frozen, storm, thunder;
    int border = 2000;

    /** Blocks that differ from the generated terrain, and tile states, of each chunk ever touched. */
    static final class ChunkData {
        final Map<Integer, StubBlockData> blocks = new HashMap<>();
        final Map<Integer, StubState> tiles = new HashMap<>();
    }

    private final Map<Long, ChunkData> data = new HashMap<>();
    private final Map<Long, StubChunk> loaded = new LinkedHashMap<>();
    /** Entities other than players, by id. */
    final Map<Integer, StubEntity> entities = new LinkedHashMap<>();

    StubWorld(StubServer server, String name, Environment env) {
        this.server = server;
        this.name = name;
        this.env = env;
    }

    void tick() {
        if (!frozen) time++;
    }

    static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    private static int local(int x, int y, int z) { return ((y - MIN_Y) << 8) | ((z & 15) << 4) | (x & 15); }

    /** Bedrock at the bottom, then stone, dirt and grass (overworld), netherrack or end stone, up to y 63. */
    StubBlockData generated(int y) {
        if (y < MIN_Y || y > 63) return StubBlockData.of(Material.AIR);
        if (y == MIN_Y) return StubBlockData.of(Material.BEDROCK);
        return StubBlockData.of(switch (env) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
        });
    }

    Biome biome() {
        return switch (env) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> Biome.PLAINS;
        };
    }

    private ChunkData chunkData(int cx, int cz) { return data.computeIfAbsent(chunkKey(cx, cz), k -> new ChunkData()); }

    StubBlockData data(int x, int y, int z) {
        ChunkData c = y < MIN_Y || y >= MAX_Y ? null : data.get(chunkKey(x >> 4, z >> 4));
        StubBlockData d = c == null ? null : c.blocks.get(local(x, y, z));
        return d != null ? d : generated(y);
    }

    StubState tile(int x, int y, int z) {
        ChunkData c = data.get(chunkKey(x >> 4, z >> 4));
        return c == null ? null : c.tiles.get(local(x, y, z));
    }

    /** Sets a block; a new kind of block drops the old tile state and gets a fresh one where it has any. */
    void set(int x, int y, int z, StubBlockData d) {
        if (y < MIN_Y || y >= MAX_Y) throw new IllegalArgumentException("y " + y + " is outside " + MIN_Y + ".." + (MAX_Y - 1));
        ChunkData c = chunkData(x >> 4, z >> 4);
        int k = local(x, y, z);
        Material old = data(x, y, z).type;
        if (d.equals(generated(y))) c.blocks.remove(k);
        else c.blocks.put(k, d);
        if (old != d.type) {
            c.tiles.remove(k);
            StubState tile = StubState.create(new StubBlock(this, x, y, z), d.type);
            if (tile != null) c.tiles.put(k, tile);
        }
    }

    boolean unload(int cx, int cz) { return loaded.remove(chunkKey(cx, cz)) != null; }

    /** Non-player entities and online players of this world. */
    List<StubEntity> allEntities() {
        List<StubEntity> all = new ArrayList<>(entities.values());
        for (StubPlayer p : server.players.values()) if (p.online && p.world == this) all.add(p);
        return all;
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return env; }
    /**
     * The range is -64 to 320 in every environment here, while the real Nether and End run from 0
     * to 256.
     */
    @Override public int getMinHeight() { return MIN_Y; }
    @Override public int getMaxHeight() { return MAX_Y; }
    @Override public int getSeaLevel() { return 63; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    @Override public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    @Override public boolean isChunkLoaded(int cx, int cz) { return loaded.containsKey(chunkKey(cx, cz)); }
    @Override public StubBlock getBlockAt(int x, int y, int z) { return new StubBlock(this, x, y, z); }
    @Override public long getTime() { return Math.floorMod(time, 24000L); }
    @Override public boolean hasStorm() { return storm; }
    @Override public boolean isThundering() { return thunder; }

    @Override
    public WorldBorder getWorldBorder() {
        // Each call builds a new border with a fixed centre at 0,0 and only a size, and nothing on
        // it writes back to the world.
        return new WorldBorder() {
            @Override public Location getCenter() { return new Location(StubWorld.this, 0, 0, 0); }
            @Override public double getSize() { return border; }
        };
    }

    /** Chunks inside the border are generated, and so is any chunk loaded before. */
    @Override
    public boolean isChunkGenerated(int cx, int cz) {
        // A real server reports only chunks whose terrain was actually generated, so a
        // never-visited chunk inside the border reads false there but true here.
        int half = border / 2;
        return data.containsKey(chunkKey(cx, cz))
                || cx * 16 + 15 >= -half && cx * 16 < half && cz * 16 + 15 >= -half && cz * 16 < half;
    }

    /** Loads the chunk if needed, firing ChunkLoadEvent and EntitiesLoadEvent. */
    @Override
    public Chunk getChunkAt(int cx, int cz) {
        StubChunk c = loaded.get(chunkKey(cx, cz));
        if (c == null) {
            c = new StubChunk(cx, cz);
            loaded.put(chunkKey(cx, cz), c);
            chunkData(cx, cz);
            server.fire(new ChunkLoadEvent(c));
            server.fire(new EntitiesLoadEvent(c));
        }
        return c;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StubPlayer p : server.players.values()) if (p.online && p.world == this) out.add(p);
        return out;
    }

    public final class StubChunk implements Chunk {
        private final int cx, cz;

        StubChunk(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
        }

        @Override public World getWorld() { return StubWorld.this; }
        @Override public int getX() { return cx; }
        @Override public int getZ() { return cz; }

        @Override
        public BlockState[] getTileEntities() {
            return chunkData(cx, cz).tiles.values().toArray(new BlockState[0]);
        }

        @Override
        public Entity[] getEntities() {
            List<Entity> in = new ArrayList<>();
            for (StubEntity e : allEntities()) if ((int) Math.floor(e.x) >> 4 == cx && (int) Math.floor(e.z) >> 4 == cz) in.add(e);
            return in.toArray(new Entity[0]);
        }

        @Override
        public ChunkSnapshot getChunkSnapshot(boolean maxY, boolean biomes, boolean climate) {
            Map<Integer, StubBlockData> copy = new HashMap<>(chunkData(cx, cz).blocks);
            Biome biome = biomes ? biome() : null;
            return new ChunkSnapshot() {
                @Override
                public BlockData getBlockData(int x, int y, int z) {
                    StubBlockData d = y < MIN_Y || y >= MAX_Y ? null : copy.get(local(x, y, z));
                    return d != null ? d : generated(y);
                }

                @Override
                public boolean isSectionEmpty(int sy) {
                    int low = MIN_Y + sy * 16;
                    if (low <= 63) return false;
                    for (Map.Entry<Integer, StubBlockData> e : copy.entrySet()) {
                        if ((e.getKey() >> 12) == sy && e.getValue().type != Material.AIR) return false;
                    }
                    return true;
                }

                @Override public Biome getBiome(int x, int y, int z) { return biome; }
            };
        }

        @Override
        public String toString() { return "chunk " + name + " " + cx + " " + cz; }
    }
}
