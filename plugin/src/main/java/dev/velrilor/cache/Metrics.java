package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters for task runtimes and sent messages, updated atomically from several threads
 * and read out as a JSON snapshot.
 */
public final class Metrics {

    private Metrics() {
    }

    /**
     * Taken when the class loads, so uptimeSeconds counts from the first use of Metrics, not from
     * JVM start.
     */
    private static final long startNanos = System.nanoTime();

    /**
     * For each name, [0] holds the number of records and [1] the summed value.
     */
    private static final ConcurrentHashMap<String, AtomicLong[]> taskTimes = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicLong[]> sentAmounts = new ConcurrentHashMap<>();

    /** Number of chunk requests. */
    public static final AtomicLong chunkRequests = new AtomicLong();

    /** Wraps a task so that its runtime is recorded under the name. */
    public static Runnable timed(String name, Runnable task) {
        return () -> {
            long start = System.nanoTime();
            try {
                task.run();
            } finally {
                // Recording runs in finally, so a task that throws is still counted, and its
                // exception still propagates.
                recordTask(name, System.nanoTime() - start);
            }
        };
    }

    /** Adds a task runtime in nanoseconds. */
    public static void recordTask(String name, long nanos) {
        record(taskTimes, name, nanos);
    }

    /** Adds a value for a sent message of the given type. */
    public static void recordSent(String type, long amount) {
        record(sentAmounts, type, amount);
    }

    private static void record(ConcurrentHashMap<String, AtomicLong[]> map, String name, long value) {
        // computeIfAbsent creates only one slot per name, even when threads race on the first
        // record. Count and sum are two separate updates, so a snapshot may see one without the
        // other.
        AtomicLong[] slot = map.computeIfAbsent(name, k -> new AtomicLong[] {new AtomicLong(), new AtomicLong()});
        slot[0].incrementAndGet();
        slot[1].addAndGet(value);
    }

    /**
     * Snapshot of all counters. Per task the count and the total runtime in milliseconds,
     * per sent type the count and the summed value.
     */
    public static JsonObject snapshot(long unsent, long connects, long chunkDropped) {
        JsonObject out = new JsonObject();
        // Integer division truncates, so 1.9 s of uptime reports 1.
        out.addProperty("uptimeSeconds", (System.nanoTime() - startNanos) / 1_000_000_000L);
        out.add("tasks", summarize(taskTimes, 1e-6));
        out.add("sent", summarize(sentAmounts, 1.0));
        out.addProperty("unsent", unsent);
        out.addProperty("connects", connects);
        out.addProperty("chunkRequests", chunkRequests.get());
        out.addProperty("chunkRequestsDropped", chunkDropped);
        Runtime jvm = Runtime.getRuntime();
        out.addProperty("heapUsedBytes", jvm.totalMemory() - jvm.freeMemory());
        out.addProperty("heapMaxBytes", jvm.maxMemory());
        return out;
    }

    /** {@code [count, total * factor]} per entry, the total rounded to three decimal places. */
    private static JsonObject summarize(Map<String, AtomicLong[]> map, double factor) {
        JsonObject out = new JsonObject();
        // Iteration is weakly consistent, so names added meanwhile may or may not appear.
        for (Map.Entry<String, AtomicLong[]> e : map.entrySet()) {
            JsonArray pair = new JsonArray();
            pair.add(e.getValue()[0].get());
            // With factor 1e-6, 1_234_567 ns gives 1.234567 ms, which times 1000 rounds to 1235,
            // so 1.235 is stored.
            pair.add(Math.round(e.getValue()[1].get() * factor * 1000.0) / 1000.0);
            out.add(e.getKey(), pair);
        }
        return out;
    }
}
