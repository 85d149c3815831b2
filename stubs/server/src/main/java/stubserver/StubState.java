// Stand-in for the game server: block states, and the tile states of signs, banners, heads, lecterns and jukeboxes.
package stubserver;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.banner.*;
import org.bukkit.block.sign.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.profile.*;

/**
 * Holds tile data for the stub's blocks: create picks a state class by material, and each state
 * exposes its fields only through getters, with no setters.
 */
public class StubState implements org.bukkit.block.BlockState {
    final StubBlock block;
    private final Material type;

    StubState(StubBlock block, Material type) {
        this.block = block;
        this.type = type;
    }

    /** The tile state a freshly set block of this kind gets, or null. */
    static StubState create(StubBlock b, Material type) {
        String n = type.name();
        if (n.endsWith("_SIGN")) return new SignState(b, type);
        if (n.endsWith("_BANNER")) return new BannerState(b, type);
        // Only player heads get a skull state here; on the real server every mob head has one.
        if (n.equals("PLAYER_HEAD") || n.equals("PLAYER_WALL_HEAD")) return new SkullState(b, type);
        if (type == Material.LECTERN) return new LecternState(b, type);
        if (type == Material.JUKEBOX) return new JukeboxState(b, type);
        return null;
    }

    @Override public StubBlock getBlock() { return block; }
    @Override public Material getType() { return type; }
    @Override public Location getLocation() { return block.getLocation(); }

    public static final class SignState extends StubState implements Sign {
        final SideText front = new SideText(), back = new SideText();

        SignState(StubBlock b, Material t) { super(b, t); }

        @Override public SignSide getSide(Side side) { return side == Side.FRONT ? front : back; }
    }

    public static final class SideText implements SignSide {
        String[] lines = {"", "", "", ""};
        DyeColor color = DyeColor.BLACK;
        boolean glowing;

        @Override public String[] getLines() { return lines.clone(); }
        @Override public DyeColor getColor() { return color; }
        @Override public boolean isGlowingText() { return glowing; }
    }

    public static final class BannerState extends StubState implements Banner {
        final List<Pattern> patterns = new ArrayList<>();

        BannerState(StubBlock b, Material t) { super(b, t); }

        @Override public List<Pattern> getPatterns() { return new ArrayList<>(patterns); }
    }

    public static final class SkullState extends StubState implements Skull {
        StubPlayer owner;
        StubProfile profile;

        SkullState(StubBlock b, Material t) { super(b, t); }

        @Override public PlayerProfile getOwnerProfile() { return profile; }
        @Override public StubPlayer getOwningPlayer() { return owner; }
    }

    public static final class LecternState extends StubState implements Lectern {
        final Items.StubInventory inventory;

        LecternState(StubBlock b, Material t) {
            super(b, t);
            inventory = new Items.StubInventory(InventoryType.LECTERN, b.getLocation(), 1);
        }

        @Override public Items.StubInventory getInventory() { return inventory; }
    }

    /** The disc a jukebox holds, in slot 0 of its inventory. */
    public static final class JukeboxState extends StubState {
        /**
         * Unlike a real jukebox's state, this does not implement Bukkit's Jukebox interface.
         */
        final Items.StubInventory inventory;

        JukeboxState(StubBlock b, Material t) {
            super(b, t);
            inventory = new Items.StubInventory(InventoryType.JUKEBOX, b.getLocation(), 1);
        }

        ItemStack record() { return inventory.getItem(0); }
    }
}
