// Stand-in for the game server: item metas, inventories and equipment, and the console's item names.
package stubserver;

import java.util.*;
import org.bukkit.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;

public final class Items {
    private Items() {}

    /**
     * An item by name, with an optional ":" argument: goat_horn:sing (horn kind), filled_map:7 or map:7 (map id),
     * leather_helmet:ff0000 (dye colour). "none" or "air" gives null.
     */
    static ItemStack parse(String spec) {
        String[] p = spec.split(":", 2);
        String arg = p.length > 1 ? p[1] : null;
        if (p[0].equalsIgnoreCase("map")) p[0] = "filled_map";
        if (p[0].equalsIgnoreCase("none")) return null;
        Material type = Material.matchMaterial(p[0]);
        if (type == null) throw new IllegalArgumentException("unknown item " + p[0]);
        if (type == Material.AIR) return null;
        ItemMeta meta = null;
        if (type == Material.GOAT_HORN) meta = new HornMeta((arg == null ? "ponder" : arg.toLowerCase(Locale.ROOT)) + "_goat_horn");
        else if (type == Material.FILLED_MAP) meta = new MapMeta(arg == null ? 0 : Integer.parseInt(arg));
        else if (type.name().startsWith("LEATHER_")) meta = new LeatherMeta(Color.fromRGB(arg == null ? 0xA06540 : Integer.parseInt(arg.replace("#", ""), 16)));
        else if (arg != null) throw new IllegalArgumentException(type + " takes no \":\" argument");
        return new ItemStack(type, meta);
    }

    static ItemStack book(String title, List<String> pages) { return new ItemStack(Material.WRITTEN_BOOK, new Book(title, pages)); }

    public record Book(String getTitle, List<String> getPages) implements BookMeta {
        @Override public boolean hasTitle() { return getTitle != null && !getTitle.isEmpty(); }
    }

    public record LeatherMeta(Color getColor) implements LeatherArmorMeta {}

    /** A filled map's meta (hasMapId, getMapId). */
    public record MapMeta(int getMapId) implements ItemMeta {
        /**
         * This always answers true, even for a filled_map parsed without an id, which gets id 0,
         * while Bukkit's MapMeta reports whether an id has actually been set.
         */
        public boolean hasMapId() { return true; }
    }

    /** A goat horn's meta; getInstrument().getKey() is e.g. minecraft:sing_goat_horn. */
    public record HornMeta(String kind) implements ItemMeta {
        public Instrument getInstrument() { return new Instrument(NamespacedKey.minecraft(kind)); }
    }

    public record Instrument(NamespacedKey getKey) {}

    public static class StubInventory implements Inventory {
        private final InventoryType type;
        private final Location location;
        private final ItemStack[] items;

        StubInventory(InventoryType type, Location location, int size) {
            this.type = type;
            this.location = location;
            this.items = new ItemStack[size];
        }

        void set(int slot, ItemStack item) { items[slot] = item; }

        @Override public ItemStack getItem(int slot) { return items[slot]; }
        @Override public InventoryType getType() { return type; }
        @Override public Location getLocation() { return location; }
        public ItemStack getSaddle() { return items[0]; }
    }

    /** Slot 0 the saddle, slot 1 the armour. */
    public static final class HorseInv extends StubInventory implements HorseInventory {
        HorseInv() { super(InventoryType.CHEST, null, 2); }

        @Override public ItemStack getArmor() { return getItem(1); }
    }

    /** Slot 0 the saddle, slot 1 the carpet. */
    public static final class LlamaInv extends StubInventory implements LlamaInventory {
        LlamaInv() { super(InventoryType.CHEST, null, 2); }

        @Override public ItemStack getDecor() { return getItem(1); }
    }

    public static final class Equipment implements EntityEquipment {
        final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

        @Override public ItemStack getHelmet() { return slots.get(EquipmentSlot.HEAD); }
        @Override public ItemStack getChestplate() { return slots.get(EquipmentSlot.CHEST); }
        @Override public ItemStack getLeggings() { return slots.get(EquipmentSlot.LEGS); }
        @Override public ItemStack getBoots() { return slots.get(EquipmentSlot.FEET); }
        @Override public ItemStack getItemInMainHand() { return slots.get(EquipmentSlot.HAND); }
        @Override public ItemStack getItemInOffHand() { return slots.get(EquipmentSlot.OFF_HAND); }
    }
}
