// Stand-in for the game server: block kinds with their state properties, written as the game writes them.
package stubserver;

import java.util.*;
import java.util.regex.*;
import org.bukkit.*;
import org.bukkit.block.data.*;

/**
 * Only the kinds named in this list, plus the coloured standing banners, count as blocks in this
 * stub, and of() throws for any other material; the game gives block data for every block
 * material.
 */
public class StubBlockData implements BlockData {
    /** The block kinds and their default properties; other materials are items only. */
    private static final String BLOCKS = "air stone dirt grass_block[snowy=false] bedrock netherrack end_stone"
            + " water[level=0] lava[level=0] cobblestone oak_planks oak_log[axis=y] glass sand gravel ice snow[layers=1]"
            + " obsidian tnt[unstable=false] oak_fence[east=false,north=false,south=false,waterlogged=false,west=false]"
            + " piston[extended=false,facing=north] rail[shape=north_south,waterlogged=false]"
            + " note_block[instrument=harp,note=0,powered=false] jukebox[has_record=false]"
            + " lectern[facing=north,has_book=false,powered=false] oak_sign[rotation=0,waterlogged=false]"
            + " oak_wall_sign[facing=north,waterlogged=false] player_head[powered=false,rotation=0]"
            + " player_wall_head[facing=north,powered=false] white_carpet red_carpet";
    private static final Pattern STATE = Pattern.compile("(?:minecraft:)?([a-z0-9_]+)(?:\\[(.*)])?");
    private static final Map<Material, StubBlockData> DEFAULTS = new EnumMap<>(Material.class);

    static {
        for (String spec : BLOCKS.split(" ")) define(spec);
        for (DyeColor c : DyeColor.values()) define(c.name().toLowerCase(Locale.ROOT) + "_banner[rotation=0]");
    }

    private static void define(String spec) {
        Matcher m = STATE.matcher(spec);
        m.matches();
        Material type = Material.valueOf(m.group(1).toUpperCase(Locale.ROOT));
        DEFAULTS.put(type, make(type, props(new TreeMap<>(), m.group(2))));
    }

    private static TreeMap<String, String> props(TreeMap<String, String> into, String list) {
        if (list != null && !list.isEmpty()) {
            for (String kv : list.split(",")) {
                String[] p = kv.split("=", 2);
                if (p.length != 2) throw new IllegalArgumentException("bad block property " + kv);
                // Any key and value is accepted here, even one the block does not have; the game's
                // state parser throws for an unknown property or value.
                into.put(p[0].trim(), p[1].trim());
            }
        }
        return into;
    }

    private static StubBlockData make(Material type, TreeMap<String, String> props) {
        return type == Material.RAIL ? new RailData(type, props) : new StubBlockData(type, props);
    }

    final Material type;
    private final TreeMap<String, String> props;
    private final String text;

    StubBlockData(Material type, TreeMap<String, String> props) {
        this.type = type;
        this.props = props;
        StringBuilder sb = new StringBuilder("minecraft:").append(type.name().toLowerCase(Locale.ROOT));
        if (!props.isEmpty()) {
            StringBuilder list = new StringBuilder();
            props.forEach((k, v) -> list.append(list.length() == 0 ? "" : ",").append(k).append('=').append(v));
            sb.append('[').append(list).append(']');
        }
        text = sb.toString();
    }

    static boolean isBlock(Material type) { return DEFAULTS.containsKey(type); }

    static StubBlockData of(Material type) {
        StubBlockData d = DEFAULTS.get(type);
        if (d == null) throw new IllegalArgumentException(type + " is not a block");
        return d;
    }

    /** A material name or a full state such as minecraft:note_block[note=5]; unnamed properties keep their defaults. */
    static StubBlockData parse(String spec) {
        Matcher m = STATE.matcher(spec.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) throw new IllegalArgumentException("bad block " + spec);
        Material type = Material.matchMaterial(m.group(1));
        if (type == null) throw new IllegalArgumentException("unknown material " + m.group(1));
        return of(type).with(m.group(2));
    }

    /** A copy with some properties changed, e.g. "has_record=true". */
    StubBlockData with(String list) {
        return list == null || list.isEmpty() ? this : make(type, props(new TreeMap<>(props), list));
    }

    String get(String key) { return props.get(key); }

    @Override public String getAsString() { return text; }
    @Override public boolean equals(Object o) { return o instanceof StubBlockData d && d.text.equals(text); }
    @Override public int hashCode() { return text.hashCode(); }
    @Override public String toString() { return text; }

    public static final class RailData extends StubBlockData implements Rail {
        RailData(Material type, TreeMap<String, String> props) { super(type, props); }

        @Override public Shape getShape() { return Shape.valueOf(get("shape").toUpperCase(Locale.ROOT)); }
    }
}
