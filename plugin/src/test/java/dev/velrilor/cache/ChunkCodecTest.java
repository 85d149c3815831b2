/*
 * Checks ChunkCodec by encoding a synthetic chunk from a block lookup and decoding it back. The
 * first test reads the block data as big-endian unsigned shorts that index the palette, one
 * section at a time. The second applies a biome function to the same meta and checks the palette
 * order and the per-cell keys.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ChunkCodecTest {

    /** Stone below y 0, a diamond at (3, -20, 5), air from y 0 up; sections from y 16 up are empty. */
    private static String block(int x, int y, int z) {
        if (x == 3 && y == -20 && z == 5) return "minecraft:diamond_ore";
        return y < 0 ? "minecraft:stone" : "minecraft:air";
    }

    private static final ChunkCodec.BlockLookup LOOKUP = new ChunkCodec.BlockLookup() {
        @Override
        public boolean isSectionEmpty(int sectionY) {
            return sectionY >= 1;
        }

        @Override
        public Object blockAt(int x, int y, int z) {
            return block(x, y, z);
        }
    };

    @Test
    void paletteAndIndicesDecodeBackToTheBlocks() {
        ChunkCodec.EncodedChunk encoded = ChunkCodec.encodeChunk("world", 2, -3, 7L, -32, 64, LOOKUP, Function.<String>identity());
        JsonObject meta = encoded.getMeta();
        // With minY -32 and height 64 there are four sections, -2 to 1, and section 1 reports
        // empty, so only three are listed.
        assertEquals("[-2,-1,0]", meta.get("sections").toString());
        assertEquals(-32, meta.get("minY").getAsInt());
        // Each listed section holds 4096 blocks at two bytes each.
        assertEquals(3 * 8192, encoded.getData().length);
        JsonArray palette = meta.getAsJsonArray("palette");
        ByteBuffer data = ByteBuffer.wrap(encoded.getData());
        JsonArray sections = meta.getAsJsonArray("sections");
        for (int s = 0; s < sections.size(); s++) {
            int sy = sections.get(s).getAsInt();
            for (int i = 0; i < 4096; i++) {
                // x varies fastest, then z, then y, e.g. i 3155 in section -2 gives x 3, z 5, y
                // -20, the diamond.
                int x = i & 15, z = (i >> 4) & 15, y = sy * 16 + (i >> 8);
                // Masking with 0xFFFF reads the short as unsigned, so palette indices above 32767
                // stay positive.
                assertEquals(block(x, y, z), palette.get(data.getShort() & 0xFFFF).getAsString());
            }
        }
    }

    @Test
    void biomesAreOneKeyPerCellOfEachPresentSection() {
        JsonObject meta = ChunkCodec.encodeChunk("world", 0, 0, 1L, -32, 64, LOOKUP, Function.<String>identity()).getMeta();
        // Cells below y -16 are a desert; x is sampled at the cell centre.
        ChunkCodec.applyBiomes(meta, -32, (x, y, z) -> y < -16 ? "minecraft:desert" : x == 2 ? "minecraft:river" : "minecraft:plains");
        assertEquals("[\"minecraft:desert\",\"minecraft:river\",\"minecraft:plains\"]", meta.get("biomePalette").toString());
        JsonArray biomes = meta.getAsJsonArray("biomes");
        // Each section has 64 biome cells.
        assertEquals(3 * 64, biomes.size());
        assertEquals(0, biomes.get(63).getAsInt());
        // Index 64 is the first cell of section -1, sampled at x 2 (river), and index 65 is the
        // next cell along x, centred at x 6 (plains).
        assertEquals(1, biomes.get(64).getAsInt());
        assertEquals(2, biomes.get(65).getAsInt());
    }
}
