/*
 * Tracks non-player entities in each allowed world and sends their state as "mob:update" JSON
 * through the bridge. scanWorld gathers entities either from indexed chunk squares or from a fixed
 * radius around each player, and builds a Snapshot of each one: rounded position, yaw, size, type
 * and a signature string of visual traits. It compares these with the per-world map stored by the
 * previous scan, sending every mob on the first scan and every fullScanInterval scans, and
 * otherwise only changed mobs plus removed ids. Entities that ride or carry passengers are kept in
 * pendingEntities so broadcastUpdates can resend their changes between scans. The state lives in
 * plain HashMaps; only the two filter fields set by applyFilters are volatile.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LeashHitch;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.LlamaInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.material.Colorable;

public final class MobTracker
{
    /**
     * Search distance in blocks on each axis for getNearbyEntities, used only when the world has
     * no chunk index entry.
     */
    private static final double searchRadius = 96.0;

    /**
     * Cap on entities gathered per world per scan; both gathering paths stop adding once it is
     * reached, so later players or chunks may contribute nothing.
     */
    private static final int maxEntities = 400;

    /**
     * Per-axis change above which a snapshot counts as moved; with positions rounded to
     * hundredths, a 0.05 move on one axis is a change and a 0.02 move is not.
     */
    private static final double positionTolerance = 0.03;

    /**
     * Yaw difference in whole degrees at or above which a snapshot counts as turned: 3 degrees is
     * a change, 2 is not.
     */
    private static final int yawTolerance = 3;

    /**
     * Number of scans after which a full update is forced; the counter restarts at 0 after each
     * full update.
     */
    private static final int fullScanInterval = 120;

    /**
     * Values compared between scans to decide whether an entity must be resent, plus the JSON
     * built for it.
     */
    static final class Snapshot
    {
        final double posX;

        final double posY;

        final double posZ;

        final double width;

        final double height;

        /**
         * Whole degrees: the entity yaw rounded, or for a minecart on a rail the yaw taken from
         * the rail shape.
         */
        final long yaw;

        final String type;

        /**
         * Concatenated visual traits; any difference in this string counts as a change, even when
         * position and yaw are within tolerance.
         */
        final String signature;

        /**
         * Filled in by snapshot() after construction, and reused when a kept snapshot is resent in
         * a full update.
         */
        JsonObject json;

        Snapshot(double x, double y, double z, long yaw, double width,
                 double height, String type, String signature)
        {
            this.posX = x;
            this.posY = y;
            this.posZ = z;
            this.yaw = yaw;
            this.width = width;
            this.height = height;
            this.type = type;
            this.signature = signature;
        }

        boolean differsFrom(Snapshot other)
        {
            // Smallest angular distance between the two yaws, in degrees
            long yawDelta = Math.abs(((yaw - other.yaw) % 360 + 540) % 360 - 180);

            // Width and height are compared exactly, which works because both are rounded before
            // storing. Yaw example: 359 against 1 gives 358, then (358 + 540) % 360 = 178, minus
            // 180 is -2, so the distance is 2 and below tolerance; the +540 keeps Java's negative
            // remainders from producing values outside -180..180.
            return Math.abs(posX - other.posX) > positionTolerance
                || Math.abs(posY - other.posY) > positionTolerance
                || Math.abs(posZ - other.posZ) > positionTolerance
                || yawDelta >= yawTolerance
                || width != other.width
                || height != other.height
                || !type.equals(other.type)
                || !signature.equals(other.signature);
        }

    }

    private final Settings config;

    /**
     * Checked for a connection before any work, and receives every emitted payload.
     */
    private final GatewayClient bridge;

    /**
     * World name to entity id to the last snapshot sent for it; when a world has no map, its next
     * scan is a full update.
     */
    private final Map<String, Map<Integer, Snapshot>> worldSnapshots = new HashMap<>();

    /**
     * Scans since the last full update, per world.
     */
    private final Map<String, Integer> tickCounters = new HashMap<>();

    /**
     * Per world, the entities from the latest scan that ride something or carry passengers; each
     * scan replaces the list for its world.
     */
    private final Map<String, List<Entity>> pendingEntities = new HashMap<>();

    /**
     * Null until applyFilters is first called, in which case only the config filter limits which
     * worlds are scanned.
     */
    private volatile Set<String> allowedWorlds;

    /**
     * World name to entries of {chunkX, chunkZ, radius}; a world with an entry is scanned by
     * chunks instead of around players.
     */
    private volatile Map<String, List<int[]>> chunkIndex;

    public MobTracker(Settings config, GatewayClient bridge)
    {
        this.config = config;
        this.bridge = bridge;
    }

    /**
     * Replaces both filters. Worlds newly present in allowedWorlds lose their stored snapshots so
     * their next scan sends every mob; snapshots of worlds dropped from the set stay untouched.
     * allowedWorlds is iterated, so it must not be null.
     */
    public void applyFilters(Set<String> allowedWorlds,
                             Map<String, List<int[]>> chunkIndex)
    {
        Set<String> previous = this.allowedWorlds;
        this.allowedWorlds = allowedWorlds;
        this.chunkIndex = chunkIndex;

        for (String world : allowedWorlds)
        {
            // On the first call previous is null, so every listed world is reset.
            if (previous == null || !previous.contains(world))
            {
                worldSnapshots.remove(world);
            }
        }
    }

    /**
     * Drops all per-world state so every world starts over with a full update; the filters are
     * kept.
     */
    public void clear()
    {
        worldSnapshots.clear();
        tickCounters.clear();
        pendingEntities.clear();
    }

    /**
     * Scans each world that passes both the config filter and the current allowed set; when
     * sending is disabled or the bridge is down, nothing runs and stored snapshots stay as they
     * were.
     */
    public void updateWorlds()
    {
        if (!config.isSendMobs() || !bridge.isConnected())
        {
            return;
        }

        for (World world : Bukkit.getWorlds())
        {
            if (!config.isWorldAllowed(world.getName()))
            {
                continue;
            }

            // Reads the volatile field once so the null check and contains use the same set.
            Set<String> allowed = allowedWorlds;

            if (allowed != null && !allowed.contains(world.getName()))
            {
                continue;
            }

            scanWorld(world);
        }
    }

    private Snapshot snapshot(Entity entity)
    {
        Location location = entity.getLocation();
        String type = entityTypeName(entity);
        String skin = entitySkin(entity, type);
        // Riding takes precedence, so an entity that is both riding and sitting reports "riding".
        String pose = entity.isInsideVehicle() ? "riding" : isSitting(entity) ? "sitting" : null;
        boolean saddle = entity instanceof LivingEntity && hasSaddle(entity);
        boolean chest = entity instanceof ChestedHorse && ((ChestedHorse) entity).isCarryingChest();
        ItemStack armorStack = armorItem(entity);
        String armor = armorName(armorStack);
        // Color is only looked up when an armor item was found; -1 stands for no color in both the
        // signature and the JSON.
        int armorColor = armor == null ? -1 : armorColorRgb(armorStack);
        double[] leash = leashPosition(entity);
        String variant = entityVariant(entity);
        boolean baby = entity instanceof Ageable && !((Ageable) entity).isAdult();
        String sheepColor = entity instanceof Colorable
            && ((Colorable) entity).getColor() != null
            ? ((Colorable) entity).getColor().name().toLowerCase(Locale.ROOT) : null;
        // Equipment enters the signature as its JSON text, and leash coordinates are multiplied by
        // ten and rounded, so a holder at x 10.26 or 10.29 gives 103 and such small moves do not
        // change the signature.
        JsonObject equipment = equipmentJson(entity);
        // Captures every visual property so that any change triggers a resend
        String signature = (variant == null ? "" : variant) + "|" + baby + "|" + sheepColor
            + "|" + equipment + "|" + (skin == null ? "" : skin)
            + "|" + (pose == null ? "" : pose) + "|" + saddle + "|" + chest + "|"
            + armor + "|" + armorColor + "|"
            + (leash == null ? "" : Math.round(leash[0] * 10) + "," + Math.round(leash[1] * 10) + ","
            + Math.round(leash[2] * 10) + "," + (int) leash[3]);
        // Minecarts standing on or directly above a rail take their yaw from the rail and append
        // the tilt to the signature; off a rail they use the entity yaw. Example: on an
        // ASCENDING_NORTH rail the yaw is 90 and the tilt -45.
        int[] rail = entity instanceof Minecart ? railRotation(location) : null;
        long yaw = rail != null ? rail[0] : Math.round(location.getYaw());

        if (rail != null)
        {
            signature += "|" + rail[1];
        }

        // Position and size are rounded to hundredths here, so the JSON and later comparisons use
        // the same values.
        Snapshot snapshot = new Snapshot(
            roundToCents(location.getX()),
            roundToCents(location.getY()),
            roundToCents(location.getZ()),
            yaw,
            roundToCents(entity.getWidth()),
            roundToCents(entity.getHeight()),
            type,
            signature
        );

        // Optional keys below are only added when present or true, so the receiver sees an absent
        // key instead of false, null or zero.
        JsonObject json = new JsonObject();
        json.addProperty("id", entity.getEntityId());
        json.addProperty("type", type);

        if (entity instanceof FallingBlock)
        {
            json.addProperty("block", ((FallingBlock) entity).getBlockData().getAsString());
        }

        json.addProperty("x", snapshot.posX);
        json.addProperty("y", snapshot.posY);
        json.addProperty("z", snapshot.posZ);
        json.addProperty("yaw", snapshot.yaw);
        json.addProperty("w", snapshot.width);
        json.addProperty("h", snapshot.height);

        if (skin != null)
        {
            json.addProperty("skin", skin);
        }

        // Tilt is omitted when it is 0, as on flat or curved rails.
        if (rail != null && rail[1] != 0)
        {
            json.addProperty("tilt", rail[1]);
        }

        if (pose != null)
        {
            json.addProperty("pose", pose);
        }

        if (saddle)
        {
            json.addProperty("saddle", true);
        }

        if (chest)
        {
            json.addProperty("chest", true);
        }

        if (leash != null)
        {
            JsonArray leashArray = new JsonArray();
            leashArray.add(roundToCents(leash[0]));
            leashArray.add(roundToCents(leash[1]));
            leashArray.add(roundToCents(leash[2]));
            // The fourth element is the holder kind from leashPosition: 2 for a player, 1 for a
            // leash hitch, 0 otherwise.
            leashArray.add((int) leash[3]);
            json.add("leash", leashArray);
        }

        if (variant != null)
        {
            json.addProperty("variant", variant);
        }

        if (baby)
        {
            json.addProperty("baby", true);
        }

        if (sheepColor != null)
        {
            json.addProperty("color", sheepColor);
        }

        if (equipment != null)
        {
            json.add("equipment", equipment);
        }

        // An armor name outside this pattern leaves out both armor and armorColor from the JSON,
        // though it still counts in the signature.
        if (armor != null && armor.matches("[a-z0-9_]{1,32}"))
        {
            json.addProperty("armor", armor);

            if (armorColor >= 0)
            {
                json.addProperty("armorColor", armorColor);
            }
        }

        snapshot.json = json;
        return snapshot;
    }

    /**
     * Between scans, re-snapshots only the linked entities recorded by the last scan and emits
     * those that changed as a delta with an empty removed list. It never adds or drops ids and
     * leaves the tick counters alone, so additions and removals wait for the next scan.
     */
    public void broadcastUpdates()
    {
        if (!config.isSendMobs() || !bridge.isConnected() || pendingEntities.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, List<Entity>> pending : pendingEntities.entrySet())
        {
            Map<Integer, Snapshot> snapshots = worldSnapshots.get(pending.getKey());

            // A world whose snapshots were reset, for example by applyFilters, is skipped until a
            // scan rebuilds its map.
            if (snapshots == null || pending.getValue().isEmpty())
            {
                continue;
            }

            JsonArray changed = new JsonArray();

            for (Entity entity : pending.getValue())
            {
                // Entities that became invalid or were never stored are skipped, since only ids
                // the receiver already has are updated here.
                if (!entity.isValid() || !snapshots.containsKey(entity.getEntityId()))
                {
                    continue;
                }

                Snapshot built = snapshot(entity);

                if (!snapshots.get(entity.getEntityId()).differsFrom(built))
                {
                    continue;
                }

                // Storing the new snapshot means the next scan compares against what was just
                // sent.
                snapshots.put(entity.getEntityId(), built);
                changed.add(built.json);
            }

            if (changed.size() == 0)
            {
                continue;
            }

            JsonObject payload = new JsonObject();
            payload.addProperty("world", pending.getKey());
            payload.add("mobs", changed);
            payload.addProperty("delta", true);
            payload.add("removed", new JsonArray());
            bridge.emit("mob:update", payload);
        }
    }

    /**
     * Expands each indexed {x, z, radius} entry into a square of chunk keys with the radius capped
     * at 24, so one entry yields at most 49 by 49 = 2401 keys. Returns null when there is no index
     * or no entry for the world, which sends scanWorld to the player search; an empty list yields
     * an empty set and so no entities.
     */
    private Set<Long> collectChunkKeys(String world)
    {
        Map<String, List<int[]>> index = chunkIndex;
        List<int[]> chunks = index == null ? null : index.get(world);

        if (chunks == null)
        {
            return null;
        }

        Set<Long> keys = new HashSet<>();

        for (int[] chunk : chunks)
        {
            int r = Math.min(chunk[2], 24);

            for (int dz = -r; dz <= r; dz++)
            {
                for (int dx = -r; dx <= r; dx++)
                {
                    keys.add(chunkKey(chunk[0] + dx, chunk[1] + dz));
                }
            }
        }

        return keys;
    }

    // Packs chunk x into the high and chunk z into the low 32 bits
    private static long chunkKey(int cx, int cz)
    {
        // Masking cz stops a negative z from filling the high half: chunkKey(1, -1) is
        // 0x1FFFFFFFF, which scanWorld splits back into x 1 via the shift and z -1 via the int
        // cast.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Players and armor stands are excluded even though both are living entities.
     */
    private static boolean isTracked(Entity entity)
    {
        return isTrackable(entity)
            && !(entity instanceof Player)
            && !(entity instanceof ArmorStand);
    }

    private void scanWorld(World world)
    {
        // Keyed by entity id, so entities seen from several players or overlapping chunks are
        // added once, in the order first found.
        Map<Integer, Entity> nearby = new LinkedHashMap<>();
        Set<Long> chunkKeys = collectChunkKeys(world.getName());

        if (chunkKeys != null)
        {
            for (long key : chunkKeys)
            {
                // The cap is checked before each chunk and again per entity, so a chunk can be cut
                // off partway.
                if (nearby.size() >= maxEntities)
                {
                    break;
                }

                int cx = (int) (key >> 32);
                int cz = (int) key;

                // Only chunks that are already loaded are read.
                if (!world.isChunkLoaded(cx, cz))
                {
                    continue;
                }

                for (Entity entity : world.getChunkAt(cx, cz).getEntities())
                {
                    if (isTracked(entity) && nearby.size() < maxEntities)
                    {
                        nearby.putIfAbsent(entity.getEntityId(), entity);
                    }
                }
            }
        }
        else
        {
            for (Player player : world.getPlayers())
            {
                // Players are visited in world order, so once the cap is reached, entities near
                // later players are left out.
                if (nearby.size() >= maxEntities)
                {
                    break;
                }

                for (Entity entity : player.getNearbyEntities(searchRadius, searchRadius, searchRadius))
                {
                    if (isTracked(entity) && nearby.size() < maxEntities)
                    {
                        nearby.putIfAbsent(entity.getEntityId(), entity);
                    }
                }
            }
        }

        String worldName = world.getName();
        Map<Integer, Snapshot> previous = worldSnapshots.get(worldName);
        int tick = tickCounters.getOrDefault(worldName, 0) + 1;
        // A full update resends every mob; otherwise only changes and removals are sent
        boolean full = previous == null || tick >= fullScanInterval;

        // Nothing seen now and nothing stored: an empty map is stored and the counter reset
        // without emitting. If mobs were stored before, a full update still goes out with an empty
        // mobs list.
        if (full && nearby.isEmpty() && (previous == null || previous.isEmpty()))
        {
            worldSnapshots.put(worldName, new HashMap<>());
            tickCounters.put(worldName, 0);
            return;
        }

        Map<Integer, Snapshot> current = new HashMap<>();
        JsonArray changed = new JsonArray();
        List<Entity> linked = new ArrayList<>();

        for (Entity entity : nearby.values())
        {
            // Riders and vehicles are recorded for broadcastUpdates, whether or not they changed
            // this scan.
            if (!entity.getPassengers().isEmpty() || entity.isInsideVehicle())
            {
                linked.add(entity);
            }

            Snapshot built = snapshot(entity);
            Snapshot old = previous == null ? null : previous.get(entity.getEntityId());

            // Unchanged entities keep their old snapshot rather than the new one, so slow drift is
            // measured against the last sent state and is eventually sent once it crosses a
            // tolerance.
            if (full || old == null || old.differsFrom(built))
            {
                current.put(entity.getEntityId(), built);
                changed.add(built.json);
            }
            else
            {
                current.put(entity.getEntityId(), old);
            }
        }

        // Replaces the previous linked list for this world, so entities that stopped riding drop
        // out.
        pendingEntities.put(worldName, linked);

        JsonArray removed = new JsonArray();

        if (previous != null)
        {
            for (Map.Entry<Integer, Snapshot> old : previous.entrySet())
            {
                Integer id = old.getKey();

                if (current.containsKey(id))
                {
                    continue;
                }

                Snapshot snapshot = old.getValue();
                // Floor keeps negative positions in the right chunk: x -0.5 gives chunk -1, not 0.
                int cx = (int) Math.floor(snapshot.posX / 16.0);
                int cz = (int) Math.floor(snapshot.posZ / 16.0);

                // Mobs in watched but unloaded chunks are kept rather than reported as removed
                if (chunkKeys != null && chunkKeys.contains(chunkKey(cx, cz))
                    && !world.isChunkLoaded(cx, cz) && snapshot.json != null)
                {
                    // The kept snapshot is carried into the new map, and in a full update its
                    // stored JSON is sent again so the mob stays listed.
                    current.put(id, snapshot);

                    if (full)
                    {
                        changed.add(snapshot.json);
                    }
                }
                else if (!full)
                {
                    removed.add(id);
                }
            }
        }

        worldSnapshots.put(worldName, current);
        // A full update restarts the count, so the next forced full update comes fullScanInterval
        // scans later.
        tickCounters.put(worldName, full ? 0 : tick);

        // An empty delta is not sent; a full update is always sent, even with no mobs, which is
        // how a world that emptied out is reported.
        if (!full && changed.size() == 0 && removed.size() == 0)
        {
            return;
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("world", worldName);
        payload.add("mobs", changed);

        if (!full)
        {
            payload.addProperty("delta", true);
            payload.add("removed", removed);
        }

        bridge.emit("mob:update", payload);
    }

    /**
     * Getter found per entity class, shared by entityVariant and entitySkin; an empty Optional is
     * cached too, so classes without any getter are not searched again.
     */
    private static final Map<Class<?>, Optional<Method>> getterCache = new HashMap<>();

    /**
     * Tried in this order and the first public no-argument match wins, so a class with both
     * getColor and getVariant uses getColor.
     */
    private static final String[] typeGetters = {
        "getCatType", "getFoxType", "getRabbitType", "getColor", "getVariant"
    };

    /**
     * Reads the first matching type getter reflectively and returns its lowercased key or name if
     * it fits the pattern, otherwise null; any reflective or runtime failure also yields null.
     */
    static String entityVariant(Entity entity)
    {
        if (!(entity instanceof LivingEntity))
        {
            return null;
        }

        Optional<Method> cached = getterCache.computeIfAbsent(
            entity.getClass(), MobTracker::findGetter);
        Method getter = cached.orElse(null);

        if (getter == null)
        {
            return null;
        }

        try
        {
            Object value = getter.invoke(entity);
            String variant = value == null ? null : resolveKeyName(value);
            return variant != null && variant.matches("[a-z0-9_./-]{1,48}") ? variant : null;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return null;
        }
    }

    /**
     * Lists the material of each non-empty slot in lowercase; returns null for non-living
     * entities, missing equipment, all slots empty, or when any slot getter throws.
     */
    static JsonObject equipmentJson(Entity entity)
    {
        if (!(entity instanceof LivingEntity) || ((LivingEntity) entity).getEquipment() == null)
        {
            return null;
        }

        EntityEquipment equipment = ((LivingEntity) entity).getEquipment();
        JsonObject json = new JsonObject();
        try
        {
            putEquipment(json, "head", equipment.getHelmet());
            putEquipment(json, "chest", equipment.getChestplate());
            putEquipment(json, "legs", equipment.getLeggings());
            putEquipment(json, "feet", equipment.getBoots());
            putEquipment(json, "mainhand", equipment.getItemInMainHand());
            putEquipment(json, "offhand", equipment.getItemInOffHand());
        }
        catch (RuntimeException skipped)
        {
            return null;
        }

        return json.size() == 0 ? null : json;
    }

    private static void putEquipment(JsonObject target, String slot, ItemStack item)
    {
        if (item != null && item.getType() != Material.AIR)
        {
            target.addProperty(slot, item.getType().name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Uses the same cached getter as entityVariant but a stricter pattern, then joins type and
     * variant and applies skinRenames. Sheep are excluded because their color is sent separately.
     * Example: type "rabbit" with key "salt_and_pepper" gives "rabbit_salt_and_pepper", renamed to
     * "rabbit_salt".
     */
    static String entitySkin(Entity entity, String type)
    {
        if (!(entity instanceof LivingEntity) || "sheep".equals(type))
        {
            return null;
        }

        Optional<Method> cached = getterCache.computeIfAbsent(
            entity.getClass(), MobTracker::findGetter);
        Method getter = cached.orElse(null);

        if (getter == null)
        {
            return null;
        }

        try
        {
            Object value = getter.invoke(entity);
            String variant = value == null ? null : resolveKeyName(value);

            if (variant == null || !variant.matches("[a-z0-9_]{1,32}"))
            {
                return null;
            }

            String skin = type + "_" + variant;
            return skinRenames.getOrDefault(skin, skin);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return null;
        }
    }

    private static Optional<Method> findGetter(Class<?> cls)
    {
        for (String name : typeGetters)
        {
            Optional<Method> method = lookupGetter(cls, name);

            if (method.isPresent())
            {
                return method;
            }
        }

        return Optional.empty();
    }

    /**
     * getMethod finds only public methods, including inherited ones; setAccessible lets invoke
     * proceed when the declaring class itself is not public.
     */
    private static Optional<Method> lookupGetter(Class<?> cls, String name)
    {
        try
        {
            Method method = cls.getMethod(name);
            method.setAccessible(true);
            return Optional.of(method);
        }
        catch (NoSuchMethodException | RuntimeException ignored)
        {
            return Optional.empty();
        }
    }

    /**
     * Prefers a getKey method returning a NamespacedKey and keeps only its key part, so
     * "minecraft:red" becomes "red"; otherwise uses the enum constant name or toString,
     * lowercased.
     */
    static String resolveKeyName(Object value)
    {
        try
        {
            Object key = value.getClass().getMethod("getKey").invoke(value);

            if (key instanceof NamespacedKey)
            {
                return ((NamespacedKey) key).getKey().toLowerCase(Locale.ROOT);
            }
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }

        return (value instanceof Enum ? ((Enum<?>) value).name() : value.toString())
            .toLowerCase(Locale.ROOT);
    }

    /**
     * Looked up once when the class loads; stays empty when Entity has no getPose method.
     */
    private static final Optional<Method> poseGetter = lookupGetter(Entity.class, "getPose");

    private static boolean isSitting(Entity entity)
    {
        Method getter = poseGetter.orElse(null);

        if (getter == null || !(entity instanceof LivingEntity))
        {
            return false;
        }

        try
        {
            Object pose = getter.invoke(entity);
            // Compares the pose by its string form, so no pose type has to be referenced directly.
            return pose != null && "SITTING".equals(pose.toString());
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return false;
        }
    }

    private static boolean isTrackable(Entity entity)
    {
        return entity instanceof LivingEntity
            || entity instanceof Minecart
            || entity instanceof Boat
            || entity instanceof TNTPrimed
            || entity instanceof FallingBlock;
    }

    /**
     * Primed TNT is named "tnt"; boats are renamed by wood, so a chest boat of "bamboo" becomes
     * "bamboo_chest_raft" and a plain oak boat "oak_boat". Everything else uses the lowercased
     * entity type.
     */
    private static String entityTypeName(Entity entity)
    {
        if (entity instanceof TNTPrimed)
        {
            return "tnt";
        }

        String name = entity.getType().name().toLowerCase(Locale.ROOT);

        if (entity instanceof Boat && ("boat".equals(name) || "chest_boat".equals(name)))
        {
            String wood = boatWoodName((Boat) entity);

            return wood + ("chest_boat".equals(name) ? "_chest" : "")
                + ("bamboo".equals(wood) ? "_raft" : "_boat");
        }

        return name;
    }

    /**
     * Tries getBoatType first, then getWoodType with "generic" mapped to "oak" and "redwood" to
     * "spruce"; if both fail the result is "oak".
     */
    private static String boatWoodName(Boat boat)
    {
        try
        {
            Object type = Boat.class.getMethod("getBoatType").invoke(boat);
            return resolveKeyName(type);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }

        try
        {
            String wood = resolveKeyName(Boat.class.getMethod("getWoodType").invoke(boat));
            return "generic".equals(wood) ? "oak" : "redwood".equals(wood) ? "spruce" : wood;
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
            return "oak";
        }
    }

    /**
     * Reads the BODY equipment slot reflectively and returns whatever it holds, even null or air,
     * without trying the horse inventory; the fallback runs only when the slot, the equipment or
     * the lookup is missing or throws.
     */
    static ItemStack armorItem(Entity entity)
    {
        if (!(entity instanceof LivingEntity))
        {
            return null;
        }

        // Falls back to the horse inventory where the BODY slot lookup fails
        try
        {
            EquipmentSlot body = Enum.valueOf(EquipmentSlot.class, "BODY");
            EntityEquipment equipment = ((LivingEntity) entity).getEquipment();

            if (equipment != null)
            {
                Method getter = equipment.getClass().getMethod("getItem", EquipmentSlot.class);

                return (ItemStack) getter.invoke(equipment, body);
            }
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }

        if (entity instanceof AbstractHorse)
        {
            AbstractHorseInventory inventory = ((AbstractHorse) entity).getInventory();

            if (inventory instanceof HorseInventory)
            {
                return ((HorseInventory) inventory).getArmor();
            }

            if (inventory instanceof LlamaInventory)
            {
                return ((LlamaInventory) inventory).getDecor();
            }
        }

        return null;
    }

    /**
     * Strips horse and nautilus armor and carpet suffixes: "diamond_horse_armor" becomes
     * "diamond", "golden_horse_armor" becomes "gold", and "red_carpet" becomes "red"; "wolf_armor"
     * maps to "armadillo_scute".
     */
    static String armorName(ItemStack item)
    {
        if (item == null || item.getType() == Material.AIR)
        {
            return null;
        }

        String name = item.getType().name().toLowerCase(Locale.ROOT);

        if ("wolf_armor".equals(name))
        {
            return "armadillo_scute";
        }

        name = name.replaceFirst("_(horse|nautilus)_armor$", "").replaceFirst("_carpet$", "");
        return "golden".equals(name) ? "gold" : name;
    }

    /**
     * Packed RGB for items whose meta is leather-armor meta; every other item gives -1.
     */
    static int armorColorRgb(ItemStack item)
    {
        if (item == null || !item.hasItemMeta()
            || !(item.getItemMeta() instanceof LeatherArmorMeta))
        {
            return -1;
        }

        return ((LeatherArmorMeta) item.getItemMeta())
            .getColor().asRGB();
    }

    /**
     * Returns {x, y, z, kind} of the leash holder, or null when the entity is not leashed, the
     * holder is missing or in another world, or a call throws.
     */
    static double[] leashPosition(Entity entity)
    {
        if (!(entity instanceof LivingEntity))
        {
            return null;
        }

        try
        {
            LivingEntity living = (LivingEntity) entity;

            if (!living.isLeashed())
            {
                return null;
            }

            Entity holder = living.getLeashHolder();

            if (holder == null || holder.getWorld() != entity.getWorld())
            {
                return null;
            }

            Location location = holder.getLocation();
            int type = holder instanceof Player ? 2
                : holder instanceof LeashHitch ? 1 : 0;

            return new double[] {
                location.getX(), location.getY(), location.getZ(), type
            };
        }
        catch (RuntimeException ignored)
        {
            return null;
        }
    }

    // Returns {yaw, tilt} for the rail under a minecart, or null when there is none
    static int[] railRotation(Location location)
    {
        // Checks the minecart's own block first, then the block below it.
        Block block = location.getBlock();
        BlockData data = block.getBlockData();

        if (!(data instanceof Rail))
        {
            data = block.getRelative(BlockFace.DOWN).getBlockData();

            if (!(data instanceof Rail))
            {
                return null;
            }
        }

        switch (((Rail) data).getShape())
        {
            case NORTH_SOUTH:
                return new int[] {90, 0};
            case ASCENDING_SOUTH:
                return new int[] {90, 45};
            case ASCENDING_NORTH:
                return new int[] {90, -45};
            case ASCENDING_EAST:
                return new int[] {0, 45};
            case ASCENDING_WEST:
                return new int[] {0, -45};
            case SOUTH_EAST:
            case NORTH_WEST:
                // Each pair of curve shapes shares the same yaw, since they lie along the same
                // diagonal.
                return new int[] {-45, 0};
            case SOUTH_WEST:
            case NORTH_EAST:
                return new int[] {45, 0};
            // Flat east-west rails and any other shape use yaw 0 and no tilt.
            default:
                return new int[] {0, 0};
        }
    }

    /**
     * Tries a public hasSaddle method on the entity's class and returns its answer; only when that
     * lookup or call fails does it check the horse inventory's saddle slot.
     */
    static boolean hasSaddle(Entity entity)
    {
        try
        {
            Method getter = entity.getClass().getMethod("hasSaddle");
            return Boolean.TRUE.equals(getter.invoke(entity));
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }

        if (entity instanceof AbstractHorse)
        {
            AbstractHorseInventory inventory = ((AbstractHorse) entity).getInventory();

            if (inventory != null)
            {
                ItemStack saddle = inventory.getSaddle();
                return saddle != null && saddle.getType() != Material.AIR;
            }
        }

        return false;
    }

    /**
     * Filled once in the static block; applied to the joined type_variant name, which is returned
     * unchanged when it has no entry.
     */
    private static final Map<String, String> skinRenames = new HashMap<>();

    /**
     * Rounds half up to two decimals: 12.3456 becomes 1234.56, rounds to 1235 and returns 12.35.
     */
    private static double roundToCents(double value)
    {
        return Math.round(value * 100.0) / 100.0;
    }

    static
    {
        skinRenames.put("parrot_red", "parrot_red_blue");
        skinRenames.put("parrot_cyan", "parrot_yellow_blue");
        skinRenames.put("parrot_gray", "parrot_grey");
        skinRenames.put("horse_dark_brown", "horse_darkbrown");
        skinRenames.put("rabbit_black_and_white", "rabbit_white_splotched");
        skinRenames.put("rabbit_salt_and_pepper", "rabbit_salt");
        skinRenames.put("rabbit_the_killer_bunny", "rabbit_caerbannog");
    }
}
