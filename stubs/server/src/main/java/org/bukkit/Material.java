// Stand-in for the game server's plug-in API: the block and item kinds this stand-in knows.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, NETHERRACK, END_STONE, WATER, LAVA, COBBLESTONE, OAK_PLANKS, OAK_LOG,
    GLASS, SAND, GRAVEL, ICE, SNOW, OBSIDIAN, TNT, OAK_FENCE, PISTON, RAIL, NOTE_BLOCK, JUKEBOX, LECTERN,
    OAK_SIGN, OAK_WALL_SIGN, PLAYER_HEAD, PLAYER_WALL_HEAD, WHITE_CARPET, RED_CARPET,
    WHITE_BANNER, ORANGE_BANNER, MAGENTA_BANNER, LIGHT_BLUE_BANNER, YELLOW_BANNER, LIME_BANNER, PINK_BANNER,
    GRAY_BANNER, LIGHT_GRAY_BANNER, CYAN_BANNER, PURPLE_BANNER, BLUE_BANNER, BROWN_BANNER, GREEN_BANNER,
    RED_BANNER, BLACK_BANNER,
    GOAT_HORN, FILLED_MAP, WRITTEN_BOOK, MUSIC_DISC_13, MUSIC_DISC_CAT, MUSIC_DISC_PIGSTEP, SADDLE,
    LEATHER_HORSE_ARMOR, IRON_HORSE_ARMOR, GOLDEN_HORSE_ARMOR, DIAMOND_HORSE_ARMOR,
    LEATHER_HELMET, LEATHER_CHESTPLATE, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, IRON_SWORD,
    BOW, SHIELD;

    /** Accepts "oak_sign", "OAK_SIGN" or "minecraft:oak_sign"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        // Bukkit also strips non-word characters and treats any run of whitespace as one
        // underscore; this stub does neither, so oak_sign! gives null here.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
