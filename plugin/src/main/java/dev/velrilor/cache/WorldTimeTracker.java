/*
 * Polls each normal-environment, allowed world on every tick() call and emits "world:time" only
 * when something worth reporting changed. That means the time drifting more than 40 ticks from
 * what the last report predicts, a change in storm, thunder or frozen state, or 200 logical ticks
 * since the last report. The clock is logical: each call adds 10, so prediction matches only if
 * tick() runs every 10 server ticks. A disconnect clears all state, so the first call after
 * reconnecting broadcasts every world afresh.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Broadcasts time, weather, and thunder only on change or periodic resync. */
public final class WorldTimeTracker {
    /** Ticks the logical clock advances per call. */
    public static final int CHECK_TICKS = 10;
    /** Allowed drift in ticks between predicted and actual time before re-broadcasting. */
    private static final int TIME_TOLERANCE = 40;
    /** Logical ticks after which the state is re-broadcast anyway. */
    private static final int RESYNC_TICKS = 200;

    /** Per-world state carried between ticks. {@code time} is the last reported
     * time of day; {@code tick} the logical clock at that report;
     * {@code lastTime} the time seen at the previous poll. */
    static final class WorldState {
        /**
         * lastTime's -1 never survives, because a new state is given the current time before its
         * first comparison.
         */
        long time, lastTime = -1;
        int tick;
        boolean storm;
        boolean thunder;
        boolean frozen;

        private WorldState() {}
    }

    private final Settings worldFilter;
    private final GatewayClient broadcaster;
    /** Last broadcast state per world name, compared against the next tick to decide whether to broadcast. */
    private final Map<String, WorldState> worldStates = new HashMap<>();
    /** Logical clock, advanced by {@link #CHECK_TICKS} per call. */
    private int tickCounter;

    public WorldTimeTracker(Settings worldFilter, GatewayClient broadcaster) {
        this.worldFilter = worldFilter;
        this.broadcaster = broadcaster;
    }

    public void tick() {
        if (!broadcaster.isConnected()) {
            worldStates.clear();
            return;
        }

        // Advanced once per call, so every world compares against the same value; the int
        // subtraction in elapsed still works after overflow wraps it.
        tickCounter += CHECK_TICKS;
        for (World world : Bukkit.getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL || !worldFilter.isWorldAllowed(world.getName())) continue;

            // floorMod keeps the time in 0..23999, so the int cast in broadcastState cannot
            // overflow.
            long time = Math.floorMod(world.getTime(), 24000L);
            boolean storm = world.hasStorm();
            WorldState previous = worldStates.get(world.getName());
            // A first sighting always broadcasts, reporting the world as not frozen.
            if (previous == null) {
                previous = new WorldState();
                worldStates.put(world.getName(), previous);
                previous.lastTime = time;
                broadcastState(world, previous, time, storm, false, tickCounter);
                continue;
            }

            // Time unchanged since the last poll means the daylight cycle is stopped.
            boolean commandFrozen = time == previous.lastTime;
            previous.lastTime = time;

            int elapsed = tickCounter - previous.tick;
            // For example, last report 23990 with elapsed 10 predicts floorMod(24000) = 0. An
            // actual 5 gives distance 5, drift 5, and no broadcast. Predicted 23995 against actual
            // 10 gives distance 23985, but drift min(23985, 15) = 15.
            long predicted = previous.frozen ? previous.time : Math.floorMod(previous.time + elapsed, 24000L);
            long distance = Math.abs(time - predicted);
            long drift = Math.min(distance, 24000L - distance);
            if (drift > TIME_TOLERANCE || storm != previous.storm
                    || world.isThundering() != previous.thunder || commandFrozen != previous.frozen
                    || elapsed >= RESYNC_TICKS) {
                broadcastState(world, previous, time, storm, commandFrozen, tickCounter);
            }
        }
    }

    /**
     * Stores exactly what was sent, so the next prediction starts from the reported time and tick.
     */
    private void broadcastState(World world, WorldState state, long time, boolean storm, boolean frozen, int tick) {
        state.time = time;
        state.tick = tick;
        state.storm = storm;
        state.thunder = world.isThundering();
        state.frozen = frozen;
        JsonObject payload = new JsonObject();
        payload.addProperty("world", world.getName());
        payload.addProperty("time", (int) time);
        payload.addProperty("storm", storm);
        payload.addProperty("thunder", state.thunder);
        payload.addProperty("frozen", frozen);
        broadcaster.emit("world:time", payload);
    }
}
