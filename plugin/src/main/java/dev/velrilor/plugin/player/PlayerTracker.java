package dev.velrilor.plugin.player;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.plugin.Compat;
import dev.velrilor.plugin.Messages;
import dev.velrilor.cache.MovementDetector;
import dev.velrilor.cache.Settings;
import dev.velrilor.plugin.net.GatewayClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerTracker implements Listener {

    private static final String ANONYMOUS = "voxelmap_anonymous";

    private static final class Sent {
        String id;
        String world;
        double x, y, z;
        float yaw, pitch;
        GameMode mode;
        double health;
        boolean sneaking, onFire;
        long lastSwing;
    }

    /**
     * Anonymous ids are hashed with this salt, so they change on every restart and cannot be
     * recomputed from a player's UUID alone.
     */
    private final String salt = UUID.randomUUID().toString(); // stable per server run

    private final Settings settings;
    private final GatewayClient client;

    /** Last sent state, also doubles as the set of players the map knows about. */
    private final Map<UUID, Sent> sent = new HashMap<>();

    private final MovementDetector detector;

    public PlayerTracker(Settings settings, GatewayClient client) {
        this.settings = settings;
        this.client = client;
        this.detector = new MovementDetector(
                settings.getMinMoveDistance(), settings.getTeleportDistance(), settings.getMinRotationDegrees());
    }

    private static float normalizeYaw(float yaw) {
        return MovementDetector.normalizeYaw(yaw);
    }

    private boolean tracked(Player p) {
        return settings.isWorldAllowed(p.getWorld().getName());
    }

    /** Privacy opt-out, persisted via a scoreboard tag on the player. */
    public boolean isAnonymous(Player p) {
        return p.getScoreboardTags().contains(ANONYMOUS);
    }

    /** Toggle anonymity, re-announcing the player so the map updates immediately. */
    public void setAnonymous(Player p, boolean on) {
        // Remove the entry first so sendJoin below starts a fresh entry and computes the id under
        // the new tag. The leave uses the id the map already knows.
        Sent s = sent.remove(p.getUniqueId());
        if (s != null && client.isConnected()) sendLeave(s.id);
        if (on) p.addScoreboardTag(ANONYMOUS);
        else p.removeScoreboardTag(ANONYMOUS);
        if (tracked(p) && client.isConnected()) sendJoin(p);
    }

    /** The id the map knows this player by (the hashed one while anonymous). */
    private String computeId(Player p) {
        // A name-based UUID (MD5) of salt plus real UUID. It is the same for the whole run, so one
        // anonymous player keeps one map id.
        return isAnonymous(p) ? UUID.nameUUIDFromBytes((salt + p.getUniqueId()).getBytes(StandardCharsets.UTF_8)).toString()
                              : p.getUniqueId().toString();
    }

    private String mapId(Player p) {
        Sent s = sent.get(p.getUniqueId());
        // Prefer the stored id so packets keep using the id announced at join, even if the tag
        // changes without going through setAnonymous.
        return (s != null && s.id != null) ? s.id : computeId(p);
    }

    private JsonObject playerJson(Player p) {
        Location l = p.getLocation();
        JsonObject o = positionJson(p, l);
        boolean anon = isAnonymous(p);
        // Anonymous players get a display name built from the first four hex characters of their
        // hashed id.
        o.addProperty("name", anon ? Messages.get("anon.name", computeId(p).substring(0, 4)) : p.getName());
        o.addProperty("sneaking", p.isSneaking());
        o.addProperty("onFire", isBurning(p));
        if (settings.isSendGameMode()) o.addProperty("gameMode", p.getGameMode().name());
        if (settings.isSendHealth()) o.addProperty("health", p.getHealth());
        // A skin is never sent for anonymous players. URLs longer than 256 characters drop both
        // the URL and the model.
        if (settings.isSendSkin() && !anon) {
            Compat.Skin skin = Compat.skin(p);
            if (skin != null && skin.url.length() <= 256) {
                o.addProperty("skinUrl", skin.url);
                o.addProperty("skinModel", skin.model);
            }
        }
        return o;
    }

    private JsonObject positionJson(Player p, Location l) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", mapId(p));
        o.addProperty("world", l.getWorld().getName());
        o.addProperty("x", round(l.getX()));
        o.addProperty("y", round(l.getY()));
        o.addProperty("z", round(l.getZ()));
        o.addProperty("yaw", round1(normalizeYaw(l.getYaw())));
        o.addProperty("pitch", round1(l.getPitch()));
        return o;
    }

    /**
     * Two decimals, e.g. 12.3456 becomes 12.35.
     */
    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }

    /**
     * One decimal, e.g. 93.27 becomes 93.3.
     */
    private static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    private void remember(Player p) {
        Location l = p.getLocation();
        // computeIfAbsent keeps an existing entry, so lastSwing survives a re-remember.
        Sent s = sent.computeIfAbsent(p.getUniqueId(), k -> new Sent());
        s.id = computeId(p);
        s.world = l.getWorld().getName();
        s.x = l.getX(); s.y = l.getY(); s.z = l.getZ();
        s.yaw = l.getYaw(); s.pitch = l.getPitch();
        s.mode = p.getGameMode();
        s.health = p.getHealth();
        s.sneaking = p.isSneaking();
        s.onFire = isBurning(p);
    }

    private static boolean isBurning(Player p) {
        // Approximate burning with fire ticks / lava.
        return p.getFireTicks() > 0 || Compat.inLava(p);
    }

    public void sendSnapshot() {
        JsonArray arr = new JsonArray();
        // The snapshot replaces the map's whole list. Players no longer tracked just drop out,
        // with no leave sent.
        sent.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (tracked(p)) {
                arr.add(playerJson(p));
                remember(p);
            }
        }
        JsonObject payload = new JsonObject();
        payload.add("players", arr);
        client.emit("player:snapshot", payload);
    }

    /** Fast loop — transform only. */
    public void tick() {
        if (!client.isConnected()) return;
        JsonArray positions = new JsonArray();
        List<JsonObject> teleports = new ArrayList<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            Sent s = sent.get(p.getUniqueId());
            boolean allowed = tracked(p);

            // The player is now in a world that is not allowed. Send one leave; after that the
            // missing entry makes this a no-op.
            if (!allowed) {
                if (s != null) {
                    sent.remove(p.getUniqueId());
                    sendLeave(s.id);
                }
                continue;
            }
            // The join carries full state. Motion is compared from the next tick.
            if (s == null) {               // first time we see them (e.g. reload)
                sendJoin(p);
                continue;
            }

            Location l = p.getLocation();
            MovementDetector.MoveResult result = detector.compare(
                    new MovementDetector.PositionSnapshot(s.world, s.x, s.y, s.z, s.yaw, s.pitch),
                    new MovementDetector.PositionSnapshot(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
            // The baseline is not updated when nothing is sent. Slow creeping therefore adds up
            // against the last sent pose until it crosses the threshold.
            if (result == MovementDetector.MoveResult.NONE) continue;

            JsonObject pos = positionJson(p, l);
            // Fold sneaking / burning changes into the motion packet.
            boolean sneaking = p.isSneaking();
            boolean fire = isBurning(p);
            // Flags are added only when changed. Storing them here stops stateTick from sending
            // the same change again.
            if (sneaking != s.sneaking) pos.addProperty("sneaking", sneaking);
            if (fire != s.onFire) pos.addProperty("onFire", fire);
            s.sneaking = sneaking;
            s.onFire = fire;

            // Teleports go out one per packet, ahead of the batched positions.
            if (result == MovementDetector.MoveResult.TELEPORT) {
                teleports.add(pos);
            } else {
                positions.add(pos);
            }

            // The baseline keeps raw values, not the rounded or normalized ones that were sent.
            s.world = l.getWorld().getName();
            s.x = l.getX(); s.y = l.getY(); s.z = l.getZ();
            s.yaw = l.getYaw(); s.pitch = l.getPitch();
        }

        for (JsonObject tp : teleports) client.emit("player:teleport", tp);
        if (!positions.isEmpty()) {
            JsonObject payload = new JsonObject();
            payload.add("positions", positions);
            client.emit("player:position", payload);
        }
    }

    /** Medium loop — only sneaking / burning changes. */
    public void stateTick() {
        if (!client.isConnected()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Sent s = sent.get(p.getUniqueId());
            if (s == null) continue;   // not known yet; join will carry the state

            boolean sneaking = p.isSneaking();
            boolean fire = isBurning(p);
            // An entry is only updated when a packet goes out.
            if (sneaking == s.sneaking && fire == s.onFire) continue;

            JsonObject o = new JsonObject();
            o.addProperty("uuid", s.id);
            o.addProperty("sneaking", sneaking);
            o.addProperty("onFire", fire);
            client.emit("player:metadata", o);
            s.sneaking = sneaking;
            s.onFire = fire;
        }
    }

    /** Slow loop — only game mode / health. */
    public void metadataTick() {
        if (!client.isConnected()) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Sent s = sent.get(p.getUniqueId());
            if (s == null) continue;

            boolean modeChanged = settings.isSendGameMode() && p.getGameMode() != s.mode;
            // Health must move at least 0.5, e.g. 20.0 to 19.6 is not sent. Because the baseline
            // only moves on send, small steps add up until they reach 0.5.
            boolean healthChanged = settings.isSendHealth() && Math.abs(p.getHealth() - s.health) >= 0.5;
            if (!modeChanged && !healthChanged) continue;

            JsonObject o = new JsonObject();
            o.addProperty("uuid", s.id);
            if (modeChanged) o.addProperty("gameMode", p.getGameMode().name());
            if (healthChanged) o.addProperty("health", p.getHealth());
            client.emit("player:metadata", o);
            // Both baselines are refreshed even if only one field changed.
            s.mode = p.getGameMode();
            s.health = p.getHealth();
        }
    }

    private void sendJoin(Player p) {
        // remember must run first: positionJson reads the id through mapId, which needs the
        // freshly stored id.
        remember(p);
        client.emit("player:join", playerJson(p));
    }

    private void sendLeave(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", id);
        client.emit("player:leave", o);
    }

    public int trackedPlayers() { return sent.size(); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        if (tracked(e.getPlayer())) sendJoin(e.getPlayer());
    }

    /** Arm swing, throttled to one event per 200ms per player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent e) {
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        if (!client.isConnected()) return;
        Sent s = sent.get(e.getPlayer().getUniqueId());
        long now = System.currentTimeMillis();
        // lastSwing starts at 0, so the first swing always passes. Later swings are dropped if
        // under 200 ms since the last sent one.
        if (s == null || now - s.lastSwing < 200) return;
        s.lastSwing = now;
        JsonObject o = new JsonObject();
        o.addProperty("uuid", s.id);
        o.addProperty("action", "swing");
        client.emit("player:action", o);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Sent s = sent.remove(e.getPlayer().getUniqueId());
        if (s != null) sendLeave(s.id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) { sendTeleport(e.getPlayer(), e.getTo()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) { sendTeleport(e.getPlayer(), e.getTo()); }

    private void sendTeleport(Player p, Location to) {
        // Only players the map already knows. A teleport into a disallowed world sends nothing
        // here, and the next tick sends the leave.
        if (!sent.containsKey(p.getUniqueId())) return;
        if (to == null || !settings.isWorldAllowed(to.getWorld().getName())) return;
        JsonObject pos = positionJson(p, to);
        client.emit("player:teleport", pos);
        // Move the baseline to the destination so tick does not report the same jump a second
        // time.
        Sent s = sent.get(p.getUniqueId());
        s.world = to.getWorld().getName();
        s.x = to.getX(); s.y = to.getY(); s.z = to.getZ();
        s.yaw = to.getYaw(); s.pitch = to.getPitch();
    }
}
