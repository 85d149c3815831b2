package dev.velrilor.plugin.chunk;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.plugin.Compat;
import dev.velrilor.plugin.Messages;
import dev.velrilor.cache.ChunkCodec;
import dev.velrilor.cache.Settings;
import dev.velrilor.plugin.net.GatewayClient;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Chunk-Streaming-Service mit Key (welt, cx, cz), Versionsnummern, Duplikat-
 * Vermeidung und Queue-Limit.
 *
 * Thread-Modell: Alle Minecraft-APIs werden auf dem Main-Thread gerufen;
 * nur das reine Kodieren aus der Snapshot-Kopie läuft asynchron. Pro Tick
 * werden höchstens {@code maxSnapshotsPerTick} Snapshots gestartet.
 */
public final class ChunkService {

    /**
     * Caps concurrent chunk loads started by process; further requests go back to the queue
     * instead of loading.
     */
    private static final int MAX_ASYNC_LOADS = 24;

    /**
     * Value key for a chunk; equals and hashCode cover world name and both chunk coordinates, so
     * it is safe as a map and set key.
     */
    private static final class Key {
        private final String world;
        private final int cx;
        private final int cz;

        Key(String world, int cx, int cz) {
            this.world = world;
            this.cx = cx;
            this.cz = cz;
        }

        public String world() { return world; }
        public int cx() { return cx; }
        public int cz() { return cz; }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key other = (Key) o;
            return Objects.equals(world, other.world)
                    && cx == other.cx && cz == other.cz;
        }

        @Override public int hashCode() { return Objects.hash(world, cx, cz); }

        @Override public String toString() {
            return "Key[world=" + world + ", cx=" + cx + ", cz=" + cz + ']';
        }
    }

    private final Plugin plugin;
    private final Settings settings;
    private final GatewayClient client;
    private final Logger log;

    /**
     * Seeded with the current time, so versions from this process start above small counters;
     * every snapshot and delta takes the next value.
     */
    private final AtomicLong versions = new AtomicLong(System.currentTimeMillis());
    private final ArrayDeque<Key> queue = new ArrayDeque<>();
    private final Set<Key> queued = new HashSet<>();

    /** Ausstehende asynchrone Nachlade-Anfragen (max. MAX_ASYNC_LOADS). */
    private final Set<Key> asyncLoading = new HashSet<>();

    /**
     * Verfolgte Chunks mit ihrer zuletzt gesendeten Version. Bei Überschreiten
     * von {@code maxTracked} fliegt der am längsten nicht neu erfasste Chunk.
     */
    private final LinkedHashMap<Key, Long> tracked = new LinkedHashMap<>();

    /** Inkrementelle Blockänderungen je Chunk seit der letzten Delta-Flush-Runde. */
    private final Map<Key, Map<Long, Integer>> dirty = new HashMap<>();

    /** Chunks mit asynchron kodierendem Snapshot; ihre Deltas warten bis danach. */
    private final Set<Key> inFlight = ConcurrentHashMap.newKeySet();

    // Chunks, für die bereits ein world:chunk:unload gemeldet wurde. Sobald
    // Minecraft einen davon lädt, wird er über chunkLoaded nachträglich gestreamt.
    private final LinkedHashMap<Key, Boolean> reportedMissing =
            new LinkedHashMap<Key, Boolean>(256, 0.75f, false) {
                // Keeps at most 8192 entries in insertion order; the oldest missing report is
                // forgotten, and a later load of that chunk is then not streamed.
                @Override protected boolean removeEldestEntry(Map.Entry<Key, Boolean> e) {
                    return size() > 8192;
                }
            };

    private final AtomicLong snapshotsSent = new AtomicLong();
    private long deltasSent;
    private long dropped;
    private int tickCounter;

    /** Laufzeit-Budget für das Starten von Snapshots pro Server-Tick (4 ms). */
    private static final long TICK_BUDGET_NANOS = 4_000_000L;

    public ChunkService(Plugin plugin, Settings settings, GatewayClient client) {
        this.plugin = plugin;
        this.settings = settings;
        this.client = client;
        this.log = plugin.getLogger();
    }

    public int queueSize() { return queue.size(); }
    public int trackedChunks() { return tracked.size(); }
    public long snapshotsSent() { return snapshotsSent.get(); }
    public long deltasSent() { return deltasSent; }
    public long droppedRequests() { return dropped; }

    /** Bei Reconnect: alle verfolgten Chunks neu übertragen lassen. */
    public void reset() {
        queue.clear();
        queued.clear();
        tracked.clear();
        dirty.clear();
    }

    public void enqueue(String world, List<int[]> chunks) {
        for (int[] c : chunks) {
            Key key = new Key(world, c[0], c[1]);
            // A key already waiting is skipped; the queued set mirrors queue so this check stays
            // O(1).
            if (queued.contains(key)) {
                continue; // Duplikat-Vermeidung
            }
            // Requests over maxQueue are counted in dropped and never retried.
            if (queue.size() >= settings.getMaxQueue()) {
                dropped++; // Queue voll: überschüssige Anfragen werden verworfen
                continue;
            }
            queued.add(key);
            queue.add(key);
        }
    }

    /**
     * Haupt-Takt: startet synchrone Snapshots (Main-Thread) im Zeitbudget und
     * kodiert asynchron.
     */
    public void tick() {
        tickCounter++;
        int started = 0;
        // Limits the loop to the keys present at entry, so keys that process puts back this tick
        // are not polled again and cannot spin.
        int guard = queue.size();
        long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
        // Three limits: started snapshots or loads, one pass over the queue, and the 4 ms budget;
        // skipped or missing chunks do not count toward maxSnapshotsPerTick.
        while (started < settings.getMaxSnapshotsPerTick()
                && guard-- > 0
                && System.nanoTime() < deadline) {
            Key key = queue.poll();
            if (key == null) {
                break;
            }
            // Removed before process so a re-add inside process, for a deferred load, is not
            // mistaken for a duplicate.
            queued.remove(key);
            if (process(key)) {
                started++;
            }
        }
    }

    /** Gibt true zurück, wenn ein Snapshot oder Ladevorgang gestartet wurde. */
    private boolean process(Key key) {
        World world = Bukkit.getWorld(key.world());
        if (world == null || !settings.isWorldAllowed(key.world())) {
            emitMissing(key);
            return false;
        }
        if (world.isChunkLoaded(key.cx(), key.cz())) {
            capture(key, world, world.getChunkAt(key.cx(), key.cz()));
            return true;
        }
        if (!settings.isLoadUnloadedChunks()) {
            emitMissing(key);
            return false;
        }
        if (asyncLoading.size() >= MAX_ASYNC_LOADS) {
            // A deferred key is only put back while the queue is below maxQueue; otherwise it is
            // lost without counting as dropped.
            if (queue.size() < settings.getMaxQueue()) { // Anfrage zurückstellen
                queued.add(key);
                queue.add(key);
            }
            return false; // Async-Lade-Limit erreicht
        }
        asyncLoading.add(key);
        // The load completes off the main thread; runOnMain moves both removal from asyncLoading
        // and capture back to it, because the sets are not thread-safe.
        Compat.loadChunk(world, key.cx(), key.cz()).whenComplete((chunk, error) ->
                runOnMain(() -> {
                    asyncLoading.remove(key);
                    if (error == null && chunk != null) {
                        capture(key, world, chunk);
                    } else {
                        emitMissing(key);
                    }
                }));
        return true;
    }

    /**
     * Hook: ein Chunk wurde geladen. Falls dieser Chunk zuvor als fehlend
     * gemeldet wurde, wird er im nächsten Tick nachträglich gestreamt.
     */
    public void chunkLoaded(Chunk chunk) {
        // Cheap early exit for every chunk load while nothing was reported missing or the gateway
        // is down.
        if (reportedMissing.isEmpty() || !client.isConnected()) {
            return;
        }
        Key key = new Key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        // Only chunks earlier reported as unloaded are streamed again; the entry is consumed so
        // one load triggers one capture.
        if (reportedMissing.remove(key) == null) {
            return;
        }
        if (!settings.isWorldAllowed(key.world())) {
            return;
        }
        // Capture is deferred to a later main-thread task and re-checks that the world and chunk
        // are still loaded by then.
        Bukkit.getScheduler().runTask(plugin, () -> {
            World world = Bukkit.getWorld(key.world());
            if (world == null || !world.isChunkLoaded(key.cx(), key.cz())) {
                return;
            }
            capture(key, world, world.getChunkAt(key.cx(), key.cz()));
        });
    }

    /**
     * Führt den Task auf dem Server-Hauptthread aus; ist das Plugin
     * deaktiviert, entfällt er.
     */
    private void runOnMain(Runnable r) {
        // Called from the load future's completion thread; if the plugin is already disabled the
        // task is dropped, because scheduling would fail.
        if (Bukkit.isPrimaryThread()) {
            r.run();
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, r);
        }
    }

    private void emitMissing(Key key) {
        // Recorded even if emit drops the message while disconnected.
        reportedMissing.put(key, Boolean.TRUE);
        JsonObject payload = new JsonObject();
        payload.addProperty("world", key.world());
        payload.addProperty("cx", key.cx());
        payload.addProperty("cz", key.cz());
        client.emit("world:chunk:unload", payload);
    }

    /** Main-Thread: erstellt den Snapshot synchron und kodiert asynchron. */
    private void capture(Key key, World world, Chunk chunk) {
        // Taking the snapshot must happen on the main thread; it is an immutable copy that the
        // async encoder can read.
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, false, false);
        final long version = versions.incrementAndGet();
        final int minY = Compat.minHeight(world);
        final int maxY = world.getMaxHeight();
        // floorDiv rounds toward minus infinity, so minY -64 gives section -4; sectionEmpty
        // subtracts it because snapshot section indices start at 0.
        final int firstSection = Math.floorDiv(minY, 16);

        // Bisherige Blockänderungen sind im neuen Snapshot enthalten.
        track(key, version);
        dirty.remove(key);
        // Solange der volle Stand kodiert wird, werden keine Deltas gesendet.
        inFlight.add(key);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                ChunkCodec.EncodedChunk encoded = ChunkCodec.encodeChunk(
                        key.world(), key.cx(), key.cz(), version, minY, maxY,
                        new ChunkCodec.BlockLookup() {
                            @Override public boolean isSectionEmpty(int sectionY) {
                                return snapshot.isSectionEmpty(sectionY - firstSection);
                            }
                            @Override public BlockData blockAt(int lx, int y, int lz) {
                                return snapshot.getBlockData(lx, y, lz);
                            }
                        }, BlockData::getAsString);
                if (client.emit("world:chunk:snapshot", encoded.getMeta(), "data", encoded.getData())) {
                    snapshotsSent.incrementAndGet();
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, Messages.get("chunk.encode", key), e);
                // Nie gesendet: kein Delta darf diese Version als Basis nehmen.
                runOnMain(() -> tracked.remove(key, version));
            } finally {
                // Always cleared, also on encode failure or dropped emit, so deltas for this chunk
                // are never blocked for good.
                inFlight.remove(key);
            }
        });
    }

    // --- Verfolgung + inkrementelle Deltas ----------------------

    private void track(Key key, long version) {
        // Remove then put moves the key to the end, so LinkedHashMap order is the order of last
        // capture and the first key is the oldest.
        tracked.remove(key);
        tracked.put(key, version);
        // Evicts the oldest chunks until within maxTracked, drops their pending changes and
        // reports them missing so a later load streams them again.
        while (tracked.size() > settings.getMaxTracked()) {
            Iterator<Key> it = tracked.keySet().iterator();
            Key eldest = it.next();
            it.remove();
            dirty.remove(eldest);
            // Dem Client melden, dass dieser Chunk nicht mehr aktuell ist.
            emitMissing(eldest);
        }
    }

    /** Packt lokale Blockkoordinaten: y in den oberen Bits, lz und lx je 4 Bit. */
    private static long pack(int lx, int y, int lz) {
        // Example: lx 3, y -5, lz 7 gives (-5 << 8) | 0x73; y keeps its sign and is read back with
        // an arithmetic shift.
        return ((long) y << 8) | ((lz & 15) << 4) | (lx & 15);
    }

    /**
     * Hook: ein Block wurde verändert. Nur verfolgte Chunks nehmen die
     * Änderung auf; vermerkt wird der Tick der ersten Änderung je Block.
     */
    public void markDirty(Block block) {
        String worldName = block.getWorld().getName();
        // Shift by 4 is floor division by 16, so negative block coordinates land in the right
        // chunk, for example x -1 in chunk -1.
        Key key = new Key(worldName, block.getX() >> 4, block.getZ() >> 4);
        if (!tracked.containsKey(key)) {
            return;
        }
        Map<Long, Integer> m = dirty.computeIfAbsent(key, k -> new HashMap<>());
        // putIfAbsent keeps the tick of the first change, so later changes in the same tick do not
        // hold the block back.
        m.putIfAbsent(pack(block.getX() & 15, block.getY(), block.getZ() & 15), tickCounter);
    }

    /**
     * Sendet je verfolgtem, dirty Chunk ein Delta und rückt die Basisversion
     * vor. Mehr Änderungen als {@code deltaMaxChanges} senden einen neuen
     * vollen Snapshot. Deltas tragen ihre {@code baseVersion}. Änderungen an
     * Chunks, deren voller Snapshot gerade kodiert wird, bleiben bis danach
     * liegen.
     */
    public void flushDirty() {
        if (dirty.isEmpty()) {
            return;
        }
        final int now = tickCounter;
        final Iterator<Map.Entry<Key, Map<Long, Integer>>> it = dirty.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Map<Long, Integer>> e = it.next();
            final Key key = e.getKey();
            // base is the version the client currently has; a chunk no longer tracked discards its
            // changes.
            final Long base = tracked.get(key);
            if (base == null) {
                it.remove();
                continue;
            }
            if (inFlight.contains(key)) {
                continue; // voller Snapshot kommt gleich, Deltas danach senden
            }
            final World world = Bukkit.getWorld(key.world());
            if (world == null || !world.isChunkLoaded(key.cx(), key.cz())) {
                it.remove(); // Chunk entladen
                continue;
            }
            // Nur Änderungen aus früheren Ticks mitnehmen.
            List<Long> dirtyKeys = e.getValue().entrySet().stream()
                    .filter(en -> en.getValue() < now)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (dirtyKeys.isEmpty()) {
                continue;
            }
            // Above deltaMaxChanges, the chunk is captured again; the removal from tracked is
            // followed at once by capture re-tracking it.
            if (dirtyKeys.size() > settings.getDeltaMaxChanges()) {
                // Viele Änderungen: neuen vollen Snapshot senden statt eines Deltas.
                it.remove();
                tracked.remove(key); // capture trackt neu
                capture(key, world, world.getChunkAt(key.cx(), key.cz()));
                continue;
            }
            JsonArray changes = new JsonArray();
            for (Long packed : dirtyKeys) {
                int lx = (int) (packed & 15);
                int lz = (int) ((packed >> 4) & 15);
                int y = (int) (packed >> 8);
                // Reads the current block state, not the state at change time, so several changes
                // to one block collapse to its latest state.
                String state = world.getBlockAt((key.cx() << 4) + lx, y, (key.cz() << 4) + lz)
                        .getBlockData().getAsString();
                JsonArray c = new JsonArray();
                c.add(lx);
                c.add(y);
                c.add(lz);
                c.add(state);
                changes.add(c);
            }
            // The delta takes a fresh version and tracked only advances when emit succeeds; a
            // dropped delta still clears its changes.
            long version = versions.incrementAndGet();
            JsonObject payload = new JsonObject();
            payload.addProperty("world", key.world());
            payload.addProperty("cx", key.cx());
            payload.addProperty("cz", key.cz());
            payload.addProperty("baseVersion", base);
            payload.addProperty("version", version);
            payload.add("changes", changes);
            if (client.emit("world:chunk:delta", payload)) {
                deltasSent++;
                tracked.put(key, version);
            }
            dirtyKeys.forEach(e.getValue()::remove);
            if (e.getValue().isEmpty()) {
                it.remove();
            }
        }
    }
}
