package dev.velrilor.plugin.world;

import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.cache.Settings;
import dev.velrilor.plugin.net.GatewayClient;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * The **world:time** producer: day/night + weather state.
 *
 * One state per allowed world of the normal dimension; a time is
 * (re)anchored only on *meaningful* change:
 *   - always anchor the first fix after the state was cleared (frozen=false);
 *   - storm / frozen flags changed;
 *   - the world time jumped far from the interpolation
 *     (/time set, skip-night);
 *   - the client's own estimate has had time to drift (~10 s) → correction.
 * A freeze is detected by watching the Bukkit time stand still.
 */
public final class TimeTracker {

    /**
     * 200 ticks is about 10 s at 20 ticks per second.
     */
    private static final int RESYNC_TICKS = 200;  // re-anchor so client clocks don't drift
    private static final int JUMP_TICKS = 40;     // bigger than this ≈ the time was set

    private static final class State {
        long sentTime;  int sentAt;
        boolean storm, frozen;
        long observedTime = -1;
    }

    /**
     * tick() must be called every CHECK_TICKS server ticks, because `now` advances by exactly this
     * much per call.
     */
    public static final int CHECK_TICKS = 10;
    private final Settings settings;
    private final GatewayClient client;
    private final Map<String, State> states = new HashMap<>();
    private int now;

    public TimeTracker(Settings settings, GatewayClient client) {
        this.settings = settings;
        this.client = client;
    }

    /** CHECK_TICKS-tick cadence: cheap checks only; packets only on change. */
    public void tick() {
        // Dropping all states makes a reconnect send a fresh fix for every world.
        if (!client.isConnected()) { states.clear(); return; }
        now += CHECK_TICKS;

        for (World world : Bukkit.getWorlds()) {
            if (world.getEnvironment() != World.Environment.NORMAL) continue;
            if (!settings.isWorldAllowed(world.getName())) continue;
            // Keeps the value in 0..23999 even for negative input.
            long time = Math.floorMod(world.getTime(), 24000L);
            boolean storm = world.hasStorm();

            State s = states.get(world.getName());
            if (s == null) {
                s = new State();
                states.put(world.getName(), s);
                // Seed observedTime so the next check can detect a freeze.
                s.observedTime = time;
                send(world, s, time, storm, false, now);
                continue;
            }
            // A frozen clock is observed, not read from a setting: another
            // plugin may decide when the sun stands still, and the client
            // can only know through our event.
            boolean frozen = (time == s.observedTime);
            s.observedTime = time;

            int elapsed = now - s.sentAt;
            // Wraps around midnight, e.g. sentTime 23990 plus 20 elapsed gives 10.
            long expected = s.frozen ? s.sentTime
                                     : Math.floorMod(s.sentTime + elapsed, 24000L);
            long diff = Math.abs(time - expected);
            // Shortest distance around the day, e.g. 5 against 23995 gives 10, not 23990.
            diff = Math.min(diff, 24000L - diff);
            // A thunder change alone does not trigger a send. It only goes out with the next
            // packet.
            if (diff > JUMP_TICKS || storm != s.storm || frozen != s.frozen
                    || elapsed >= RESYNC_TICKS) {
                send(world, s, time, storm, frozen, now);
            }
        }
    }

    private void send(World world, State s, long time, boolean storm,
                      boolean frozen, int now) {
        s.sentTime = time;
        s.sentAt = now;
        s.storm = storm;
        s.frozen = frozen;
        JsonObject o = new JsonObject();
        o.addProperty("world", world.getName());
        // The cast is lossless because time is below 24000.
        o.addProperty("time", (int) time);
        o.addProperty("storm", storm);
        o.addProperty("thunder", world.isThundering());
        o.addProperty("frozen", frozen);
        client.emit("world:time", o);
    }
}
