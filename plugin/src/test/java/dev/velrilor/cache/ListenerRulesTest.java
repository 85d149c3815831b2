/*
 * Pins down the static helpers the listeners use to turn game objects into the short names and
 * indexes sent to the map: a music disc's name, a goat horn's type index, and whether a
 * block-state string counts as decor.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubserver.Items;

/** The names the sound and decor listeners derive from blocks and items. */
class ListenerRulesTest {

    @Test
    void discAndHornNames() {
        assertEquals("cat", SoundEventListener.getDiscName(Material.MUSIC_DISC_CAT));
        assertEquals("13", SoundEventListener.getDiscName(Material.MUSIC_DISC_13));
        // A block that is not a disc, and a null material, both give an empty name instead of
        // throwing.
        assertEquals("", SoundEventListener.getDiscName(Material.JUKEBOX));
        assertEquals("", SoundEventListener.getDiscName(null));
        assertEquals(2, SoundEventListener.hornTypeIndex(new ItemStack(Material.GOAT_HORN, new Items.HornMeta("seek_goat_horn"))));
        assertEquals(7, SoundEventListener.hornTypeIndex(new ItemStack(Material.GOAT_HORN, new Items.HornMeta("dream_goat_horn"))));
        // Horns are told apart by the instrument in their meta, and a horn with no meta falls back
        // to index 0.
        assertEquals(0, SoundEventListener.hornTypeIndex(new ItemStack(Material.GOAT_HORN, null)));
    }

    @Test
    void decorBlocksAreRecognisedByTheirState() {
        // States are matched with their bracketed properties attached, so a suffix such as
        // [rotation=4] must not stop a match; dragon_head is refused even though player_head is
        // accepted.
        assertTrue(DecorListener.matchesDecorPattern("minecraft:oak_wall_sign[facing=north,waterlogged=false]"));
        assertTrue(DecorListener.matchesDecorPattern("minecraft:red_banner[rotation=4]"));
        assertTrue(DecorListener.matchesDecorPattern("minecraft:player_head"));
        assertTrue(DecorListener.matchesDecorPattern("minecraft:lectern[facing=east,has_book=true,powered=false]"));
        assertFalse(DecorListener.matchesDecorPattern("minecraft:dragon_head"));
        assertFalse(DecorListener.matchesDecorPattern("minecraft:stone"));
    }
}
