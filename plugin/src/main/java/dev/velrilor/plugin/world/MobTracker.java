package dev.velrilor.plugin.world;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.cache.Settings;
import dev.velrilor.plugin.net.GatewayClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;

/**
 * The <b>mob:update</b> producer.
 *
 * Collects the living entities and minecarts near the players of each
 * allowed world and forwards them in blocks and degrees, no scaling.
 *
 * Collection is per-world and proximity-based (every such entity within a
 * box radius of the players of that world) so mobs are included without an
 * explicit type whitelist. Players and ArmorStands are skipped.
 *
 * An unchanged list is not re-sent, except for one more update right after
 * a world empties, so the map can clear it.
 */
public final class MobTracker {

    /**
     * getNearbyEntities takes half-extents, so this is a 192-block box centred on each player.
     */
    private static final double RADIUS = 96.0;   // horizontal and vertical
    private static final int MAX_PER_WORLD = 400;

    private final Settings settings;
    private final GatewayClient client;

    private final Map<String, Integer> lastHash = new HashMap<>();
    private final Map<String, Boolean> lastNonEmpty = new HashMap<>();

    public MobTracker(Settings settings, GatewayClient client) {
        this.settings = settings;
        this.client = client;
    }

    /** Forget the diff state so the next tick sends everything again. */
    public void reset() {
        lastHash.clear();
        lastNonEmpty.clear();
    }

    public void tick() {
        if (!settings.isSendMobs() || !client.isConnected()) return;
        for (World world : Bukkit.getWorlds()) {
            if (!settings.isWorldAllowed(world.getName())) continue;
            collect(world);
        }
    }

    private void collect(World world) {
        // Keyed by entity id so a mob near several players appears once. Insertion order is kept,
        // so the output and hash follow collection order.
        Map<Integer, Entity> found = new LinkedHashMap<>();
        for (Player p : world.getPlayers()) {
            // The cap is checked in both loops, so no world sends more than 400 entries.
            if (found.size() >= MAX_PER_WORLD) break;
            for (Entity e : p.getNearbyEntities(RADIUS, RADIUS, RADIUS)) {
                if (!(e instanceof LivingEntity) && !(e instanceof Minecart)) continue;
                if (e instanceof Player || e instanceof ArmorStand) continue;
                if (found.size() >= MAX_PER_WORLD) break;
                found.putIfAbsent(e.getEntityId(), e);
            }
        }

        String name = world.getName();
        boolean nonEmpty = !found.isEmpty();
        // Dropped to empty → send once to clear it client-side, then stay quiet.
        if (!nonEmpty && !lastNonEmpty.getOrDefault(name, false)) return;

        JsonArray arr = new JsonArray();
        // The hash depends on order. Reordered but otherwise equal lists are sent again, and a
        // hash collision would suppress a real update.
        int hash = 1;
        for (Entity e : found.values()) {
            Location l = e.getLocation();
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getEntityId());
            o.addProperty("type", e.getType().name().toLowerCase(Locale.ROOT));
            o.addProperty("x", round(l.getX()));
            o.addProperty("y", round(l.getY()));
            o.addProperty("z", round(l.getZ()));
            // Yaw is sent as whole degrees.
            o.addProperty("yaw", Math.round(l.getYaw()));
            o.addProperty("w", round(e.getWidth()));
            o.addProperty("h", round(e.getHeight()));
            arr.add(o);
            hash = 31 * hash + o.toString().hashCode();
        }

        Integer prev = lastHash.get(name);
        // Return before lastNonEmpty is updated. An empty list hashes to 1, so the first empty
        // tick after a non-empty one is still sent.
        if (prev != null && prev == hash) return;
        lastHash.put(name, hash);
        lastNonEmpty.put(name, nonEmpty);

        JsonObject payload = new JsonObject();
        payload.addProperty("world", name);
        payload.add("mobs", arr);
        client.emit("mob:update", payload);
    }

    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }
}
