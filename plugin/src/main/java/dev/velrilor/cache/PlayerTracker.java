/*
 * Keeps a record of the last state sent to the map server for each player and turns Bukkit events
 * and repeated polls into JSON messages over the gateway client. Joins, quits, portals, teleports
 * and arm swings are handled as their events fire. sendPositions, sendMetadata and
 * sendStatusUpdates each compare live player values with the shared PlayerState entries, emit only
 * what changed and write the new values back. An entry in states is what marks a player as
 * announced; announceJoin and sendSnapshot create entries, and quits, visibility changes and loss
 * of tracking remove them with a leave message.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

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

/**
 * Watches players and forwards their state to the map server.
 */
public final class PlayerTracker implements Listener {

    /** Scoreboard tag marking a player as anonymous, which keeps them off the map. */
    private static final String ANONYMOUS_TAG = "voxelmap_anonymous";
    /** Scoreboard tag marking a player as explicitly visible. */
    private static final String VISIBLE_TAG = "voxelmap_visible";

    /** Last-known state of a tracked player, used to emit only deltas. */
    static final class PlayerState {
        /**
         * uuid is the id put in every message for this player; world through pitch hold the last
         * position emitted, which MovementDetector compares against and which is overwritten after
         * each move or teleport.
         */
        String uuid;
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        GameMode gameMode;
        double health;
        boolean sneaking;
        boolean onFire;
        boolean riding;
        /**
         * Starts at zero, so a player's first swing always passes the 200 ms check in onSwing.
         */
        long lastSwingMillis;

        private PlayerState() {}
    }

    private final Settings settings;
    private final GatewayClient bridge;
    /**
     * Keyed by the Bukkit UUID; an entry means the player was announced and supplies the baseline
     * for every delta check.
     */
    private final Map<UUID, PlayerState> states = new HashMap<>();
    private final MovementDetector movement;

    public PlayerTracker(Settings settings, GatewayClient bridge) {
        this.settings = settings;
        this.bridge = bridge;
        // The thresholds are read from settings once here, so the detector keeps the values it was
        // built with.
        this.movement = new MovementDetector(settings.getMinMoveDistance(),
                settings.getTeleportDistance(), settings.getMinRotationDegrees());
    }

    /**
     * Normalizes a yaw value for a consistent direction on the map.
     *
     * @param value raw yaw
     * @return the normalized yaw
     */
    private static float normalizeYaw(float value) {
        return MovementDetector.normalizeYaw(value);
    }

    /**
     * Whether a player should be broadcast to the map.
     * Only players in an allowed world and not marked anonymous are tracked.
     *
     * @param player the player
     * @return true if the player should be tracked
     */
    private boolean isTracked(Player player) {
        // getAnonymousOverride gives TRUE only for the anonymous tag, so players with the visible
        // tag or no tag are tracked whenever their world is allowed.
        return settings.isWorldAllowed(player.getWorld().getName())
                && !Boolean.TRUE.equals(getAnonymousOverride(player));
    }

    /**
     * Returns the player's explicit anonymity override: true for anonymous, false for
     * visible, or null when no override is set.
     *
     * @param player the player
     * @return the override, or null if none is set
     */
    public Boolean getAnonymousOverride(Player player) {
        // The anonymous tag is checked first, so a player carrying both tags counts as anonymous.
        if (player.getScoreboardTags().contains(ANONYMOUS_TAG)) {
            return true;
        }
        if (player.getScoreboardTags().contains(VISIBLE_TAG)) {
            return false;
        }
        return null;
    }

    /** Sets a player's anonymity override and (re)announces or removes them from the map. */
    public void setAnonymousOverride(Player player, Boolean anonymous) {
        // Dropping the entry and sending a leave first means a visibility change always ends in a
        // fresh join carrying the new visible flag, not an update.
        PlayerState state = states.remove(player.getUniqueId());
        if (state != null && bridge.isConnected()) {
            sendLeave(state.uuid);
        }
        player.removeScoreboardTag(ANONYMOUS_TAG);
        player.removeScoreboardTag(VISIBLE_TAG);
        // true adds the anonymous tag and hides the player, false adds the visible tag, and null
        // leaves both tags removed.
        if (anonymous != null) {
            player.addScoreboardTag(anonymous ? ANONYMOUS_TAG : VISIBLE_TAG);
        }
        // While the bridge is down the player is left without state; sendPositions announces them
        // on its first run after the connection returns.
        if (isTracked(player) && bridge.isConnected()) {
            announceJoin(player);
        }
    }

    /** Tells the server that the player chose to be anonymous. */
    public boolean sendAnonymous(Player player) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", player.getUniqueId().toString());
        // Returns whatever emit reports; no local state or scoreboard tag changes.
        return bridge.emit("player:anonymous", data);
    }

    /** Asks the server for the player's stored global anonymity setting; passes null when there is none or the request failed. */
    public void queryAnonymous(Player player, Consumer<Boolean> callback) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", player.getUniqueId().toString());
        // The conditional covers the whole && chain: a missing ack, a false or missing ok, or a
        // missing global all give null, so {ok:true, global:false} gives FALSE while {ok:true}
        // gives null.
        bridge.emitWithAck("player:anonymous:query", data, ack ->
                callback.accept(ack != null && ack.has("ok") && ack.get("ok").getAsBoolean()
                        && ack.has("global") ? Boolean.valueOf(ack.get("global").getAsBoolean()) : null));
    }

    /**
     * Returns the player's UUID as a string.
     *
     * @param player the player
     * @return the UUID string
     */
    private String uuidOf(Player player) {
        return player.getUniqueId().toString();
    }

    /**
     * Returns the UUID the server knows this player under: the last-seen UUID
     * when the player is already tracked, otherwise the current one.
     *
     * @param player the player
     * @return the UUID string
     */
    private String trackedUuid(Player player) {
        PlayerState state = states.get(player.getUniqueId());
        return (state != null && state.uuid != null) ? state.uuid : uuidOf(player);
    }

    /**
     * Builds the JSON payload describing a player's position.
     *
     * @param player the player
     * @return the payload object
     */
    private JsonObject playerData(Player player) {
        // Starts from the same uuid, world and rounded coordinates that movement messages carry,
        // then adds the full status fields that joins and snapshots need.
        JsonObject data = locationData(player, player.getLocation());
        data.addProperty("name", player.getName());
        // An explicit visible override is announced to the server.
        if (Boolean.FALSE.equals(getAnonymousOverride(player))) {
            data.addProperty("visible", true);
        }

        // The flags are always sent here, while sendPositions includes them only when they change.
        data.addProperty("sneaking", player.isSneaking());
        data.addProperty("onFire", isOnFire(player));
        data.addProperty("riding", player.isInsideVehicle());
        // Game mode and health use the same setting checks as sendStatusUpdates.
        if (settings.isSendGameMode()) {
            data.addProperty("gameMode", player.getGameMode().name());
        }
        if (settings.isSendHealth()) {
            data.addProperty("health", player.getHealth());
        }
        if (settings.isSendSkin()) {
            PlayerSkins.SkinTexture skin = PlayerSkins.getPlayerSkin(player);
            if (skin != null && skin.url.length() <= 256) { // skip overly long skin URLs
                data.addProperty("skinUrl", skin.url);
                data.addProperty("skinModel", skin.model);
            }
        }
        return data;
    }

    /**
     * Builds the JSON payload carrying a player's location fields.
     *
     * @param player   the player (used for its UUID)
     * @param location the location to serialize
     * @return the payload object
     */
    private JsonObject locationData(Player player, Location location) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", trackedUuid(player));
        // The world comes from the location, not the player, so handleTeleport can describe a
        // destination in another world.
        data.addProperty("world", location.getWorld().getName());
        data.addProperty("x", round2(location.getX()));
        data.addProperty("y", round2(location.getY()));
        data.addProperty("z", round2(location.getZ()));
        // Yaw is normalized before rounding; pitch is only rounded.
        data.addProperty("yaw", round1(normalizeYaw(location.getYaw())));
        data.addProperty("pitch", round1(location.getPitch()));
        return data;
    }

    /**
     * Rounds to two decimals.
     *
     * @param value the value
     * @return the rounded value
     */
    private static double round2(double value) {
        // Example: 3.14159 becomes 314.159, rounds to 314 and returns 3.14.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Rounds to one decimal.
     *
     * @param value the value
     * @return the rounded value
     */
    private static double round1(double value) {
        // Example: -45.67 becomes -456.7, Math.round gives -457 and the result is -45.7.
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Records a player's current position and aspects as the last-known state for delta detection.
     *
     * @param player the player
     */
    private void snapshotState(Player player) {
        Location loc = player.getLocation();
        // computeIfAbsent keeps an existing entry and its lastSwingMillis; every other field is
        // overwritten with unrounded live values.
        PlayerState state = states.computeIfAbsent(player.getUniqueId(), id -> new PlayerState());
        state.uuid = uuidOf(player);
        state.world = loc.getWorld().getName();
        state.x = loc.getX();
        state.y = loc.getY();
        state.z = loc.getZ();
        state.yaw = loc.getYaw();
        state.pitch = loc.getPitch();
        state.gameMode = player.getGameMode();
        state.health = player.getHealth();
        state.sneaking = player.isSneaking();
        state.onFire = isOnFire(player);
        state.riding = player.isInsideVehicle();
    }

    /**
     * Whether the player is on fire — burning or in lava.
     *
     * @param player the player
     * @return true while the player is on fire
     */
    private static boolean isOnFire(Player player) {
        // Lava counts even while fire ticks are zero.
        return player.getFireTicks() > 0 || PlayerSkins.isInLava(player);
    }

    /** Sends every tracked player to the server in a single batch. */
    public void sendSnapshot() {
        JsonArray players = new JsonArray();
        // Clearing first drops entries without sending leaves; only players in this batch get new
        // state.
        states.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isTracked(player)) {
                players.add(playerData(player));
                snapshotState(player);
            }
        }
        JsonObject data = new JsonObject();
        data.add("players", players);
        // Emitted even when the array is empty, unlike the position batch.
        bridge.emit("player:snapshot", data);
    }

    /**
     * Emits position deltas for every tracked player.
     */
    public void sendPositions() {
        // While disconnected nothing is compared or written, so the first run after reconnecting
        // measures from the last positions actually sent.
        if (!bridge.isConnected()) {
            return;
        }

        JsonArray batch = new JsonArray();
        List<JsonObject> teleports = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(player.getUniqueId());
            if (!isTracked(player)) {
                // A player who is no longer tracked but still has state gets removed from the map.
                if (state != null) {
                    states.remove(player.getUniqueId());
                    sendLeave(state.uuid);
                }
                continue;
            }
            if (state == null) {
                // A tracked player without state was never announced; announce them now.
                announceJoin(player);
                continue;
            }

            Location location = player.getLocation();
            // State is written only when something is emitted, so a run of small moves is measured
            // from the last emitted point rather than from sample to sample.
            MovementDetector.MoveResult kind = movement.compare(
                    new MovementDetector.PositionSnapshot(state.world, state.x, state.y, state.z, state.yaw, state.pitch),
                    new MovementDetector.PositionSnapshot(location.getWorld().getName(), location.getX(), location.getY(),
                            location.getZ(), location.getYaw(), location.getPitch()));
            // A flag change on a NONE sample is left for sendMetadata to report.
            if (kind == MovementDetector.MoveResult.NONE) {
                continue;
            }

            JsonObject data = locationData(player, location);
            // Include status flags only when they change, to keep position updates small.
            boolean sneak = player.isSneaking();
            boolean fire = isOnFire(player);
            if (sneak != state.sneaking) {
                data.addProperty("sneaking", sneak);
            }
            if (fire != state.onFire) {
                data.addProperty("onFire", fire);
            }
            boolean ride = player.isInsideVehicle();
            if (ride != state.riding) {
                data.addProperty("riding", ride);
            }
            // Writing the flags back here keeps sendMetadata from emitting the same change again.
            state.sneaking = sneak;
            state.onFire = fire;
            state.riding = ride;
            // Each teleport goes out as its own message; ordinary moves are collected into one
            // batch.
            if (kind == MovementDetector.MoveResult.TELEPORT) {
                teleports.add(data);
            } else {
                batch.add(data);
            }

            state.world = location.getWorld().getName();
            state.x = location.getX();
            state.y = location.getY();
            state.z = location.getZ();
            state.yaw = location.getYaw();
            state.pitch = location.getPitch();
        }

        // All teleports of a run are sent before that run's batched positions.
        for (JsonObject tp : teleports) {
            bridge.emit("player:teleport", tp);
        }
        if (!batch.isEmpty()) {
            JsonObject data = new JsonObject();
            data.add("positions", batch);
            bridge.emit("player:position", data);
        }
    }

    /**
     * Emits changes of the sneaking, on-fire and riding flags of tracked players.
     * Shares {@link PlayerState} with {@link #sendPositions} so the two never
     * emit the same change twice.
     */
    public void sendMetadata() {
        if (!bridge.isConnected()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(player.getUniqueId());
            // Tracking is not rechecked here; sendPositions removes players who lost it.
            if (state == null) {
                continue;
            }
            boolean sneak = player.isSneaking();
            boolean fire = isOnFire(player);
            boolean ride = player.isInsideVehicle();
            // Nothing is sent unless at least one flag differs, and then all three are sent.
            if (sneak == state.sneaking && fire == state.onFire && ride == state.riding) {
                continue;
            }
            JsonObject data = new JsonObject();
            data.addProperty("uuid", state.uuid);
            data.addProperty("sneaking", sneak);
            data.addProperty("onFire", fire);
            data.addProperty("riding", ride);
            bridge.emit("player:metadata", data);
            state.sneaking = sneak;
            state.onFire = fire;
            state.riding = ride;
        }
    }

    /**
     * Emits game mode and health changes of tracked players, when enabled in the
     * settings, only when a value actually changes. Shares {@link PlayerState}
     * with the other player pollers so changes are detected exactly once.
     */
    public void sendStatusUpdates() {
        if (!bridge.isConnected()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(player.getUniqueId());
            if (state == null) {
                continue;
            }
            // A disabled setting makes its change flag false, so that value is never reported
            // here.
            boolean gameModeChanged = settings.isSendGameMode()
                    && player.getGameMode() != state.gameMode;
            // Health changes smaller than 0.5 are ignored.
            boolean healthChanged = settings.isSendHealth()
                    && Math.abs(player.getHealth() - state.health) >= 0.5;
            // Unchanged state is not written, so health going 20.0 to 19.7 to 19.4 is compared
            // with 20.0 each time and is emitted at 19.4, a difference of 0.6.
            if (!gameModeChanged && !healthChanged) {
                continue;
            }
            JsonObject data = new JsonObject();
            data.addProperty("uuid", state.uuid);
            if (gameModeChanged) {
                data.addProperty("gameMode", player.getGameMode().name());
            }
            if (healthChanged) {
                data.addProperty("health", player.getHealth());
            }
            bridge.emit("player:metadata", data);
            // Both fields are refreshed together, so a game mode change also resets the health
            // baseline even when health moved by less than 0.5.
            state.gameMode = player.getGameMode();
            state.health = player.getHealth();
        }
    }

    /**
     * Records a player and announces their join to the server.
     *
     * @param player the player
     */
    private void announceJoin(Player player) {
        // The entry is created first, so pollers and event handlers treat the player as announced
        // from this point on.
        snapshotState(player);
        bridge.emit("player:join", playerData(player));
    }

    /**
     * Tells the server a player left the map.
     *
     * @param uuid the player's UUID
     */
    private void sendLeave(String uuid) {
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        bridge.emit("player:leave", data);
    }

    /**
     * @return how many players are currently tracked
     */
    public int trackedCount() {
        // Counts entries in states, which can include players whose tracking lapsed until the next
        // sendPositions run removes them.
        return states.size();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // A player who joins untracked gets no state; sendPositions announces them if they later
        // become tracked.
        if (isTracked(event.getPlayer())) {
            announceJoin(event.getPlayer());
        }
    }

    /** Forwards arm swings as one-shot actions, at most one per 200 ms per player. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING || !bridge.isConnected()) {
            return;
        }
        PlayerState state = states.get(event.getPlayer().getUniqueId());
        long now = System.currentTimeMillis();
        // Example: after a swing at 1000 ms, one at 1150 ms is dropped and one at 1200 ms passes
        // and restarts the window.
        if (state == null || now - state.lastSwingMillis < 200) {
            return; // untracked, or swung too recently
        }
        state.lastSwingMillis = now;
        JsonObject data = new JsonObject();
        data.addProperty("uuid", state.uuid);
        data.addProperty("action", "swing");
        bridge.emit("player:action", data);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // A leave is sent only for players that had state.
        PlayerState state = states.remove(event.getPlayer().getUniqueId());
        if (state != null) {
            sendLeave(state.uuid);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        handleTeleport(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        // A portal event may have no destination; handleTeleport returns early for a null
        // location.
        handleTeleport(event.getPlayer(), event.getTo());
    }

    /**
     * Emits a one-shot teleport — including cross-world jumps — to the server
     * and resyncs the tracked state so the next position sample is not
     * misread as a jump.
     *
     * @param player the player
     * @param to     the destination
     */
    private void handleTeleport(Player player, Location to) {
        // Only announced players are handled. A destination in a disallowed world returns without
        // touching state, so the next sendPositions finds the player untracked and sends a leave.
        if (!states.containsKey(player.getUniqueId())
                || to == null || !settings.isWorldAllowed(to.getWorld().getName())) {
            return;
        }
        JsonObject data = locationData(player, to);
        bridge.emit("player:teleport", data);
        PlayerState state = states.get(player.getUniqueId());
        // Only position fields change; status flags, game mode and health stay for the pollers to
        // compare.
        state.world = to.getWorld().getName();
        state.x = to.getX();
        state.y = to.getY();
        state.z = to.getZ();
        state.yaw = to.getYaw();
        state.pitch = to.getPitch();
    }
}
