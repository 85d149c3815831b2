// Stand-in for the game server: entities (mobs, vehicles, hanging things) with the properties the console sets.
package stubserver;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;
import org.bukkit.material.*;

public class StubEntity implements Entity {
    final StubServer server;
    final int id;
    final EntityType type;
    StubWorld world;
    double x, y, z;
    float yaw, pitch;
    boolean removed;
    StubEntity vehicle;
    final List<StubEntity> passengers = new ArrayList<>();

    StubEntity(StubWorld world, EntityType type, double x, double y, double z) {
        this.server = world.server;
        this.id = server.nextEntityId();
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A new entity of the type's class, not yet in its world. */
    static StubEntity create(StubWorld w, EntityType t, double x, double y, double z) {
        return switch (t) {
            case PLAYER -> throw new IllegalArgumentException("players join, they are not spawned");
            case SHEEP -> new Sheep(w, t, x, y, z);
            case PIG, STRIDER -> new Saddled(w, t, x, y, z);
            case HORSE -> new Horse(w, t, x, y, z);
            case DONKEY, MULE, LLAMA, TRADER_LLAMA -> new ChestHorse(w, t, x, y, z);
            case ARMOR_STAND -> new Stand(w, t, x, y, z);
            case MINECART -> new Cart(w, t, x, y, z);
            case BOAT, CHEST_BOAT -> new BoatEntity(w, t, x, y, z);
            case TNT -> new Tnt(w, t, x, y, z);
            case FALLING_BLOCK -> new Falling(w, t, x, y, z);
            case ITEM_FRAME, GLOW_ITEM_FRAME -> new Frame(w, t, x, y, z);
            case PAINTING -> new PaintingEntity(w, t, x, y, z);
            case LEASH_KNOT -> new Hitch(w, t, x, y, z);
            case LIGHTNING_BOLT -> new Bolt(w, t, x, y, z);
            default -> new Mob(w, t, x, y, z);
        };
    }

    /** Width and height in blocks. */
    double[] size() {
        return switch (type) {
            case PLAYER -> new double[] {0.6, 1.8};
            case ZOMBIE, SKELETON, VILLAGER -> new double[] {0.6, 1.95};
            case CREEPER -> new double[] {0.6, 1.7};
            case COW, SHEEP -> new double[] {0.9, 1.3};
            case PIG -> new double[] {0.9, 0.9};
            case STRIDER -> new double[] {0.9, 1.7};
            case CHICKEN, RABBIT -> new double[] {0.4, 0.7};
            case WOLF, CAT, FOX -> new double[] {0.6, 0.8};
            case PARROT, FROG -> new double[] {0.5, 0.9};
            case AXOLOTL -> new double[] {0.75, 0.42};
            case HORSE, DONKEY, MULE -> new double[] {1.3965, 1.6};
            case LLAMA, TRADER_LLAMA -> new double[] {0.9, 1.87};
            case ARMOR_STAND -> new double[] {0.5, 1.975};
            case MINECART -> new double[] {0.98, 0.7};
            case BOAT, CHEST_BOAT -> new double[] {1.375, 0.5625};
            case TNT, FALLING_BLOCK -> new double[] {0.98, 0.98};
            case ITEM_FRAME, GLOW_ITEM_FRAME -> new double[] {0.75, 0.75};
            case LEASH_KNOT -> new double[] {0.375, 0.5};
            // Types not listed get zero width and height here, while most entity types in the game
            // have a nonzero box.
            default -> new double[] {0, 0};
        };
    }

    @Override public int getEntityId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public StubWorld getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public double getWidth() { return size()[0]; }
    @Override public double getHeight() { return size()[1]; }
    @Override public boolean isValid() { return !removed; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    @Override public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (StubEntity e : world.allEntities()) {
            // Only positions are compared here; the game matches entities whose bounding boxes
            // meet this entity's box grown by dx, dy and dz, so large or offset entities can
            // differ.
            if (e != this && Math.abs(e.x - x) <= dx && Math.abs(e.y - y) <= dy && Math.abs(e.z - z) <= dz) near.add(e);
        }
        return near;
    }

    /** Moves the entity and its passengers. */
    void moveTo(StubWorld w, double nx, double ny, double nz, float nyaw, float npitch) {
        world = w;
        x = nx;
        y = ny;
        z = nz;
        yaw = nyaw;
        pitch = npitch;
        for (StubEntity p : passengers) p.moveTo(w, nx, ny + getHeight(), nz, p.yaw, p.pitch);
    }

    /** Gets into a vehicle, or out of one with null. */
    void ride(StubEntity v) {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = v;
        if (v != null) {
            v.passengers.add(this);
            moveTo(v.world, v.x, v.y + v.getHeight(), v.z, yaw, pitch);
        }
    }

    void remove() {
        removed = true;
        world.entities.remove(id);
        ride(null);
        for (StubEntity p : new ArrayList<>(passengers)) p.ride(null);
    }

    /** Sets one console key (see the spawn verb). */
    void set(String key, String value) {
        switch (key) {
            case "yaw" -> yaw = Float.parseFloat(value);
            case "variant" -> as(Mob.class, key).variant = value.toLowerCase(Locale.ROOT);
            case "baby" -> as(Mob.class, key).baby = Boolean.parseBoolean(value);
            case "color" -> as(Sheep.class, key).color = Console.named(DyeColor.class, value);
            case "saddle" -> {
                boolean on = Boolean.parseBoolean(value);
                if (this instanceof Saddled s) s.saddle = on;
                else as(Horse.class, key).inventory.set(0, on ? new ItemStack(Material.SADDLE, null) : null);
            }
            case "chest" -> as(ChestHorse.class, key).chest = Boolean.parseBoolean(value);
            case "armor" -> as(Horse.class, key).inventory.set(1, Items.parse(value));
            case "helmet", "chestplate", "leggings", "boots", "mainhand", "offhand" -> as(Living.class, key).equipment.slots.put(
                    EquipmentSlot.values()[List.of("helmet", "chestplate", "leggings", "boots", "mainhand", "offhand").indexOf(key)],
                    Items.parse(value));
            case "leash" -> as(Living.class, key).leash = value.equals("off") ? null : server.entity(value);
            case "boat" -> as(BoatEntity.class, key).wood = Console.named(Boat.Type.class, value);
            case "block" -> as(Falling.class, key).data = StubBlockData.parse(value);
            default -> throw new IllegalArgumentException("unknown key " + key);
        }
    }

    private <T> T as(Class<T> kind, String key) {
        if (!kind.isInstance(this)) throw new IllegalArgumentException(key + " does not apply to " + type.name().toLowerCase(Locale.ROOT));
        return kind.cast(this);
    }

    @Override
    public String toString() { return type.name().toLowerCase(Locale.ROOT) + " " + id; }

    public static class Living extends StubEntity implements LivingEntity {
        final Items.Equipment equipment = new Items.Equipment();
        StubEntity leash;

        Living(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public Items.Equipment getEquipment() { return equipment; }
        @Override public boolean isLeashed() { return leash != null && leash.isValid(); }
        @Override public Entity getLeashHolder() { return isLeashed() ? leash : null; }
    }

    /** A mob with a variant (getVariant, read by name) that may be a baby. */
    public static class Mob extends Living implements org.bukkit.entity.Ageable {
        String variant;
        boolean baby;

        Mob(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        public Variant getVariant() { return variant == null ? null : new Variant(NamespacedKey.minecraft(variant)); }
        @Override public boolean isAdult() { return !baby; }
        @Override double[] size() {
            double[] s = super.size();
            return baby ? new double[] {s[0] / 2, s[1] / 2} : s;
        }
    }

    public record Variant(NamespacedKey getKey) {}

    public static final class Sheep extends Mob implements Colorable {
        DyeColor color = DyeColor.WHITE;

        Sheep(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public DyeColor getColor() { return color; }
    }

    /** Pigs and striders, which wear a saddle themselves. */
    public static final class Saddled extends Mob {
        boolean saddle;

        Saddled(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        public boolean hasSaddle() { return saddle; }
    }

    public static class Horse extends Mob implements AbstractHorse {
        final Items.StubInventory inventory;

        Horse(StubWorld w, EntityType t, double x, double y, double z) {
            super(w, t, x, y, z);
            inventory = t == EntityType.LLAMA || t == EntityType.TRADER_LLAMA ? new Items.LlamaInv() : new Items.HorseInv();
        }

        @Override public org.bukkit.inventory.AbstractHorseInventory getInventory() {
            return (org.bukkit.inventory.AbstractHorseInventory) inventory;
        }
    }

    public static final class ChestHorse extends Horse implements ChestedHorse {
        boolean chest;

        ChestHorse(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public boolean isCarryingChest() { return chest; }
    }

    public static final class Stand extends Living implements ArmorStand {
        Stand(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }
    }

    public static final class Cart extends StubEntity implements Minecart {
        Cart(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }
    }

    public static final class BoatEntity extends StubEntity implements Boat {
        Boat.Type wood = Boat.Type.OAK;

        BoatEntity(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public Boat.Type getBoatType() { return wood; }
    }

    public static final class Tnt extends StubEntity implements TNTPrimed {
        Tnt(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }
    }

    public static final class Falling extends StubEntity implements FallingBlock {
        StubBlockData data = StubBlockData.of(Material.SAND);

        Falling(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public StubBlockData getBlockData() { return data; }
    }

    public static final class Bolt extends StubEntity implements LightningStrike {
        Bolt(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }
    }

    /** Item frames, paintings and lead knots. */
    public abstract static class HangingEntity extends StubEntity implements org.bukkit.entity.Hanging {
        BlockFace facing = BlockFace.SOUTH;

        HangingEntity(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public BlockFace getFacing() { return facing; }
    }

    public static final class Frame extends HangingEntity implements ItemFrame {
        ItemStack item;

        Frame(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public ItemStack getItem() { return item; }
        /**
         * Always NONE in this stub, whatever the frame holds; in the game an item frame reports
         * the rotation of its item, which players change by clicking.
         */
        @Override public Rotation getRotation() { return Rotation.NONE; }
    }

    public static final class PaintingEntity extends HangingEntity implements Painting {
        Art art = Art.KEBAB;

        PaintingEntity(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }

        @Override public Art getArt() { return art; }
        @Override double[] size() { return new double[] {art.getBlockWidth(), art.getBlockHeight()}; }
    }

    public static final class Hitch extends HangingEntity implements LeashHitch {
        Hitch(StubWorld w, EntityType t, double x, double y, double z) { super(w, t, x, y, z); }
    }
}
