package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Encodes a chunk for {@code world:chunk:snapshot}; the gateway decodes the same format.
 * <p>
 * Meta (the message payload): {@code world, cx, cz, version, minY, maxY}, {@code palette} (the
 * block state strings of the chunk) and {@code sections} (the world section indices present,
 * ascending; a section index is {@code floorDiv(y, 16)}). Sections run from
 * {@code floorDiv(minY, 16)} to the one holding {@code maxY - 1}; empty sections are left out.
 * <p>
 * Data (the binary attachment "data"): for each present section, in the order of
 * {@code sections}, 4096 unsigned 16-bit big-endian indices into {@code palette}; inside a
 * section the index of local (x, y, z) is {@code (y * 16 + z) * 16 + x}. Rows below minY or from
 * maxY up are air.
 * <p>
 * Biomes ({@link #applyBiomes}): {@code biomePalette} (biome keys) and {@code biomes}, a flat
 * array of indices into it, 64 per present section in the order of {@code sections}; inside a
 * section the 4x4x4 cell (cx, cy, cz) has index {@code (cy * 4 + cz) * 4 + cx} and is sampled at
 * its centre.
 */
public final class ChunkCodec {

    private static final String AIR = "minecraft:air";

    /** The blocks of one chunk: x and z local (0-15), y the world height. */
    public interface BlockLookup {
        boolean isSectionEmpty(int sectionY);

        Object blockAt(int x, int y, int z);
    }

    /** The biome key at local x and z and world y. */
    public interface BiomeLookup {
        String biomeAt(int x, int y, int z);
    }

    /** The meta and the binary data of an encoded chunk. */
    public static final class EncodedChunk {
        private final JsonObject meta;
        private final byte[] data;

        EncodedChunk(JsonObject meta, byte[] data) {
            this.meta = meta;
            this.data = data;
        }

        public JsonObject getMeta() {
            return meta;
        }

        public byte[] getData() {
            return data;
        }
    }

    private ChunkCodec() {}

    @SuppressWarnings("unchecked")
    public static <T> EncodedChunk encodeChunk(String world, int cx, int cz, long version, int minY, int maxY,
                                               BlockLookup lookup, Function<T, String> stateOf) {
        Map<String, Integer> palette = new LinkedHashMap<>();
        JsonArray sections = new JsonArray();
        int first = Math.floorDiv(minY, 16);
        int last = Math.floorDiv(maxY - 1, 16);
        ByteBuffer data = ByteBuffer.allocate((last - first + 1) * 8192);
        for (int sy = first; sy <= last; sy++) {
            if (lookup.isSectionEmpty(sy)) continue;
            sections.add(sy);
            for (int ly = 0; ly < 16; ly++) {
                int y = sy * 16 + ly;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        String state = y < minY || y >= maxY ? AIR : stateOf.apply((T) lookup.blockAt(x, y, z));
                        data.putShort((short) (int) palette.computeIfAbsent(state, k -> palette.size()));
                    }
                }
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("world", world);
        meta.addProperty("cx", cx);
        meta.addProperty("cz", cz);
        meta.addProperty("version", version);
        meta.addProperty("minY", minY);
        meta.addProperty("maxY", maxY);
        JsonArray states = new JsonArray();
        palette.keySet().forEach(states::add);
        meta.add("palette", states);
        meta.add("sections", sections);
        byte[] bytes = new byte[data.position()];
        data.flip();
        data.get(bytes);
        return new EncodedChunk(meta, bytes);
    }

    /** Adds biomePalette and biomes for the sections listed in the meta. */
    public static void applyBiomes(JsonObject meta, int minY, BiomeLookup lookup) {
        int maxY = meta.get("maxY").getAsInt();
        Map<String, Integer> palette = new LinkedHashMap<>();
        JsonArray biomes = new JsonArray();
        for (JsonElement section : meta.getAsJsonArray("sections")) {
            int sy = section.getAsInt();
            for (int cy = 0; cy < 4; cy++) {
                // The centre of a cell may lie outside the world in a partial section.
                int y = Math.max(minY, Math.min(maxY - 1, sy * 16 + cy * 4 + 2));
                for (int cz = 0; cz < 4; cz++) {
                    for (int cx = 0; cx < 4; cx++) {
                        String key = lookup.biomeAt(cx * 4 + 2, y, cz * 4 + 2);
                        biomes.add(palette.computeIfAbsent(key, k -> palette.size()));
                    }
                }
            }
        }
        JsonArray keys = new JsonArray();
        palette.keySet().forEach(keys::add);
        meta.add("biomePalette", keys);
        meta.add("biomes", biomes);
    }
}
