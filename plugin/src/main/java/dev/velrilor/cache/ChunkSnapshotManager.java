/*
 * Keeps clients supplied with chunk snapshots and block-level deltas. Requests from enqueue wait
 * in a deduplicated queue that drainQueue works through each tick within a count and time budget.
 * loadChunk either encodes an already loaded chunk or loads it asynchronously; encodeAndSend
 * copies the chunk on the main thread and serializes it off-thread. markDirty records changed
 * blocks for chunks already sent, and flushDeltas turns them into versioned deltas against the
 * last version sent. Apart from the encoding set and the snapshot counter, all shared state is
 * meant to be touched only on the main thread, which is why async callbacks go back through
 * runOnMainThread.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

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
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * Gère les snapshots de chunk : queue, chargement async, encodage, trim et invalidations.
 */
public final class ChunkSnapshotManager {

    /**
     * Cap on chunk loads in flight at once; when it is reached, loadChunk puts the key back in the
     * queue instead of starting another load.
     */
    private static final int MAX_ASYNC_LOADS = 24;

    private final Plugin plugin;
    private final Settings settings;
    private final GatewayClient sink;
    private final Logger logger;

    /**
     * Value key for one chunk of one world; equality and hash use all three fields, so it works as
     * a key in every set and map below.
     */
    static final class ChunkKey {
        private final String world;
        private final int cx;
        private final int cz;

        ChunkKey(String world, int cx, int cz) {
            this.world = world;
            this.cx = cx;
            this.cz = cz;
        }

        public String getWorld() {
            return world;
        }

        public int getCx() {
            return cx;
        }

        public int getCz() {
            return cz;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkKey)) return false;
            ChunkKey that = (ChunkKey) o;
            return Objects.equals(world, that.world) && cx == that.cx && cz == that.cz;
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, cx, cz);
        }

        @Override
        public String toString() {
            return "Key[world=" + world + ", cx=" + cx + ", cz=" + cz + "]";
        }
    }

    /**
     * Seeded with the current time so that versions keep increasing; snapshots and deltas both
     * draw their version from this one counter.
     */
    private final AtomicLong versionCounter = new AtomicLong(System.currentTimeMillis());

    /**
     * The queue and the queued set change together: a key is in queued exactly while it waits in
     * the queue, which lets enqueue skip duplicates in constant time.
     */
    private final ArrayDeque<ChunkKey> queue = new ArrayDeque<>();
    private final Set<ChunkKey> queued = new HashSet<>();
    /**
     * Keys whose asynchronous load has started but whose callback has not yet run on the main
     * thread.
     */
    private final Set<ChunkKey> loading = new HashSet<>();
    /**
     * Maps each chunk sent to a client to the version last sent for it. Insertion order acts as
     * age order for trimLoaded, which evicts from the head.
     */
    private final LinkedHashMap<ChunkKey, Long> loadedChunks = new LinkedHashMap<>();
    /**
     * For each tracked chunk, maps a packed block position from blockKey to the tick in which it
     * was first marked dirty.
     */
    private final Map<ChunkKey, Map<Long, Integer>> dirtyBlocks = new HashMap<>();
    /**
     * Concurrent because the encoding task removes keys on an async thread while flushDeltas reads
     * the set on the main thread.
     */
    private final Set<ChunkKey> encoding = ConcurrentHashMap.newKeySet();
    /**
     * Chunks for which an unload was emitted, so onChunkLoad can resend them. Insertion order is
     * used, and the oldest entry is evicted once there are more than 8192.
     */
    private final LinkedHashMap<ChunkKey, Boolean> unloaded = new LinkedHashMap<ChunkKey, Boolean>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ChunkKey, Boolean> eldest) {
            return size() > 8192;
        }
    };

    private DecorListener listener;
    /**
     * Atomic because it is incremented inside the async encoding task, while the plain counters
     * below are only updated on the main thread.
     */
    private final AtomicLong snapshotCount = new AtomicLong();
    private long deltaCount;
    private long droppedCount;
    private int tick;

    /**
     * Four milliseconds of wall time per drainQueue call.
     */
    private static final long TIME_BUDGET_NANOS = 4_000_000L;

    public ChunkSnapshotManager(Plugin plugin, Settings settings, GatewayClient sink) {
        this.plugin = plugin;
        this.settings = settings;
        this.sink = sink;
        this.logger = plugin.getLogger();
    }

    public void setListener(DecorListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded(String world, int cx, int cz) {
        return loadedChunks.containsKey(new ChunkKey(world, cx, cz));
    }

    public int queueSize() { return queue.size(); }

    public int loadedCount() { return loadedChunks.size(); }

    public long getSnapshotCount() { return snapshotCount.get(); }
    public long getDeltaCount() { return deltaCount; }
    public long getDroppedCount() { return droppedCount; }

    public void clear() {
        queue.clear();
        queued.clear();
        loadedChunks.clear();
        dirtyBlocks.clear();
        if (listener != null) listener.clearCaches();
    }

    // ---- Queue ----

    public void enqueue(String world, List<int[]> chunkCoords) {
        // Counts every requested coordinate, including duplicates and requests that are then
        // dropped.
        Metrics.chunkRequests.addAndGet(chunkCoords.size());
        for (int[] coords : chunkCoords) {
            ChunkKey key = new ChunkKey(world, coords[0], coords[1]);
            // A chunk already waiting is not added again, so repeated requests for it before it is
            // drained cost nothing.
            if (queued.contains(key)) continue;
            if (queue.size() >= settings.getMaxQueue()) {
                // Saturation : backpressure, on lâche la tâche.
                droppedCount++;
                continue;
            }
            queued.add(key);
            queue.add(key);
        }
    }

    // ---- Traitement de la queue ----

    public void drainQueue() {
        tick++;
        int processed = 0;
        // Snapshot of the size at the start, so keys that loadChunk puts back during this call are
        // not retried in the same call.
        int attempts = queue.size();
        long deadline = System.nanoTime() + TIME_BUDGET_NANOS;

        while (processed < settings.getMaxSnapshotsPerTick() && attempts-- > 0
                && System.nanoTime() < deadline) {
            ChunkKey key = queue.poll();
            if (key == null) break;
            queued.remove(key);
            // Only chunks actually encoded or whose async load started count against the per-tick
            // limit; unloads and requeues do not.
            if (loadChunk(key)) processed++;
        }
    }

    /**
     * Returns true when a snapshot encode or an async load was started. Missing or disallowed
     * worlds, and unloaded chunks when loading is off, get an unload message instead.
     */
    private boolean loadChunk(ChunkKey key) {
        org.bukkit.World world = Bukkit.getWorld(key.getWorld());
        if (world == null || !settings.isWorldAllowed(key.getWorld())) {
            sendUnload(key);
            return false;
        }
        if (world.isChunkLoaded(key.getCx(), key.getCz())) {
            encodeAndSend(key, world, world.getChunkAt(key.getCx(), key.getCz()));
            return true;
        }
        if (!settings.isLoadUnloadedChunks()) {
            sendUnload(key);
            return false;
        }
        // Chargement asynchrone, limité à MAX_ASYNC_LOADS simultanés.
        if (loading.size() >= MAX_ASYNC_LOADS) {
            // Too many loads in flight: the key goes back to the queue tail if there is room,
            // otherwise it is not requeued.
            if (queue.size() < settings.getMaxQueue()) {
                queued.add(key);
                queue.add(key);
            }
            return false;
        }
        loading.add(key);
        // The completion may arrive on any thread, so the handler hops to the main thread before
        // it touches loading or emits anything.
        PlayerSkins.getChunkAsync(world, key.getCx(), key.getCz()).whenComplete((chunk, error) ->
                runOnMainThread(() -> {
                    loading.remove(key);
                    if (error != null) {
                        // Échec du chargement : signalé comme déchargé.
                        sendUnload(key);
                        return;
                    }
                    if (chunk == null) {
                        // Chunk indisponible : signalé comme déchargé.
                        sendUnload(key);
                        return;
                    }
                    encodeAndSend(key, world, chunk);
                }));
        return true;
    }

    /** Renvoie le snapshot d'un chunk chargé après qu'un unload a été émis pour lui. */
    public void onChunkLoad(Chunk chunk) {
        // Returns early when nothing was unloaded or the client is offline; removing the key from
        // unloaded means each unload triggers at most one resend.
        if (unloaded.isEmpty() || !sink.isConnected()) return;
        ChunkKey key = new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        if (unloaded.remove(key) == null || !settings.isWorldAllowed(key.getWorld())) return;
        // Deferred to a scheduled main-thread task, which checks again that the world exists and
        // the chunk is still loaded before encoding.
        Bukkit.getScheduler().runTask(plugin, () -> {
            org.bukkit.World current = Bukkit.getWorld(key.getWorld());
            if (current != null && current.isChunkLoaded(key.getCx(), key.getCz())) {
                encodeAndSend(key, current, current.getChunkAt(key.getCx(), key.getCz()));
            }
        });
    }

    /**
     * Runs inline on the main thread; from another thread it schedules the task, and drops it if
     * the plugin is disabled.
     */
    private void runOnMainThread(Runnable task) {
        if (Bukkit.isPrimaryThread()) task.run();
        else if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, task);
    }

    private void sendUnload(ChunkKey key) {
        // Recorded first, so that a later load of this chunk can trigger a fresh snapshot.
        unloaded.put(key, Boolean.TRUE);
        JsonObject payload = new JsonObject();
        payload.addProperty("world", key.getWorld());
        payload.addProperty("cx", key.getCx());
        payload.addProperty("cz", key.getCz());
        sink.emit("world:chunk:unload", payload);
    }

    // ---- Encodage & envoi (sync pour le snapshot, async pour la sérialisation) ----

    private void encodeAndSend(ChunkKey key, org.bukkit.World world, Chunk chunk) {
        // ChunkSnapshot capturé sur le thread principal.
        long captureStartedAt = System.nanoTime();
        // Per Bukkit's signature this captures biomes but not the max block heights or biome
        // temperature and rainfall; the copy can then be read off the main thread.
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(false, true, false);
        Metrics.recordTask("capture", System.nanoTime() - captureStartedAt);
        DecorListener dl = listener;
        // Decor is built from the live chunk here, on the main thread, but sent only after the
        // snapshot.
        JsonObject decor = dl == null ? null : dl.buildChunkDecor(chunk);

        long version = versionCounter.incrementAndGet();
        int lowY = PlayerSkins.getMinHeight(world);
        int highY = world.getMaxHeight();
        // Index of the lowest section; for lowY = -64 it is -4, so section -4 maps to snapshot
        // index 0 in isSectionEmpty.
        int minSy = Math.floorDiv(lowY, 16);

        // The version is recorded before encoding finishes, so flushDeltas can use it as a base.
        // encoding holds off deltas until the snapshot is sent.
        trimLoaded(key, version);
        // The snapshot already contains any pending edits, so they are dropped rather than sent as
        // deltas on top of it.
        dirtyBlocks.remove(key);
        encoding.add(key);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            long encodeStartedAt = System.nanoTime();
            try {
                ChunkCodec.EncodedChunk encoded = ChunkCodec.encodeChunk(
                        key.getWorld(), key.getCx(), key.getCz(), version, lowY, highY,
                        new ChunkCodec.BlockLookup() {
                            @Override
                            public boolean isSectionEmpty(int sectionY) {
                                // Codec section numbers are absolute, while the snapshot counts
                                // sections from the bottom of the world.
                                return snapshot.isSectionEmpty(sectionY - minSy);
                            }

                            public BlockData blockData(int x, int y, int z) {
                                return snapshot.getBlockData(x, y, z);
                            }

                            @Override
                            public Object blockAt(int x, int y, int z) {
                                return blockData(x, y, z);
                            }
                        }, BlockData::getAsString);

                // Biomes ajoutés aux métadonnées.
                ChunkCodec.applyBiomes(encoded.getMeta(), lowY,
                        (x, y, z) -> PlayerSkins.getBiomeKey(snapshot, x, y, z));
                Metrics.recordTask("encode", System.nanoTime() - encodeStartedAt);

                // The snapshot counter grows only when the sink accepts the message.
                if (sink.emit("world:chunk:snapshot", encoded.getMeta(), "data", encoded.getData())) {
                    snapshotCount.incrementAndGet();
                }

                // Décor envoyé après le snapshot.
                if (dl != null) {
                    dl.sendChunkDecor(key.getWorld(), key.getCx(), key.getCz(), decor);
                }
            } catch (RuntimeException e) {
                // The remove below takes the version as well, so a newer version recorded after
                // this one is left in place.
                logger.log(Level.WARNING, Messages.translate("chunk.encode", key), e);
                // Never sent, so no delta may use this version as its base.
                runOnMainThread(() -> loadedChunks.remove(key, version));
            } finally {
                // Always released, so flushDeltas can resume deltas for this chunk whether
                // encoding worked or failed.
                encoding.remove(key);
            }
        });
    }

    private void trimLoaded(ChunkKey key, long version) {
        // Removing before putting moves the key to the tail; a plain put on an existing key would
        // keep its old position in the order.
        loadedChunks.remove(key);
        loadedChunks.put(key, version);
        // Evicts the oldest chunks past the tracked limit, drops their pending edits and sends
        // each an unload.
        while (loadedChunks.size() > settings.getMaxTracked()) {
            java.util.Iterator<ChunkKey> oldest = loadedChunks.keySet().iterator();
            ChunkKey eldest = oldest.next();
            oldest.remove();
            dirtyBlocks.remove(eldest);
            sendUnload(eldest);
        }
    }

    // ---- Invalidations (dirty tracking) ----

    private static long blockKey(int x, int y, int z) {
        // Packs y into the high bits above 4 bits of z and 4 of x; x=3, y=64, z=10 gives
        // 16384+160+3 = 16547. A negative y stays negative and comes back unchanged through the
        // arithmetic shift in flushDeltas.
        return ((long) y << 8) | ((long) (z & 0xF) << 4) | (x & 0xF);
    }

    public void markDirty(Block block) {
        String world = block.getWorld().getName();
        // Arithmetic shift floors, so block x = -1 lies in chunk -1, not chunk 0.
        ChunkKey key = new ChunkKey(world, block.getX() >> 4, block.getZ() >> 4);
        if (!loadedChunks.containsKey(key)) return; // pas de snapshot en cache
        // putIfAbsent keeps the tick of the first change, so a block edited again before the flush
        // is not delayed.
        dirtyBlocks.computeIfAbsent(key, k -> new HashMap<>())
                .putIfAbsent(blockKey(block.getX() & 0xF, block.getY(), block.getZ() & 0xF), tick);
    }

    public void flushDeltas() {
        if (dirtyBlocks.isEmpty()) return;
        int currentTick = tick;
        Iterator<Map.Entry<ChunkKey, Map<Long, Integer>>> it = dirtyBlocks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ChunkKey, Map<Long, Integer>> entry = it.next();
            ChunkKey key = entry.getKey();
            // Edits for chunks no longer tracked have no base version to build on and are
            // discarded.
            Long baseVersion = loadedChunks.get(key);
            if (baseVersion == null) { it.remove(); continue; }
            // While a snapshot is being encoded, its edits stay pending so no delta is sent before
            // the snapshot it builds on.
            if (encoding.contains(key)) continue; // attendre la prochaine fenêtre

            org.bukkit.World world = Bukkit.getWorld(key.getWorld());
            if (world == null || !world.isChunkLoaded(key.getCx(), key.getCz())) {
                it.remove();
                continue;
            }

            // Only blocks marked before the current tick are sent; one marked during tick 5 waits
            // until drainQueue has moved tick to 6.
            List<Long> ready = entry.getValue().entrySet().stream()
                    .filter(e -> e.getValue() < currentTick)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (ready.isEmpty()) continue;

            // Past the change limit, a full snapshot replaces the delta; the entry is removed
            // through the iterator before encodeAndSend runs.
            if (ready.size() > settings.getDeltaMaxChanges()) {
                // Rattrapage complet : renvoyer le snapshot (encodage async).
                it.remove();
                loadedChunks.remove(key); // permet le re-trim/renvoi via encodeAndSend
                encodeAndSend(key, world, world.getChunkAt(key.getCx(), key.getCz()));
                continue;
            }

            JsonArray changes = new JsonArray();
            // Decor is resent if the chunk already carries decor or if any changed block matches
            // the decor pattern.
            boolean decorDirty = listener != null && listener.isDecorated(key.getWorld(), key.getCx(), key.getCz());
            for (long packed : ready) {
                int lx = (int) (packed & 0xF);
                int lz = (int) ((packed >> 4) & 0xF);
                int y = (int) (packed >> 8);
                // The block is read from the live world at flush time, so the delta carries the
                // current state, not the state when it was marked.
                String blockData = world.getBlockAt((key.getCx() << 4) + lx, y, (key.getCz() << 4) + lz)
                        .getBlockData().getAsString();
                decorDirty |= listener != null && DecorListener.matchesDecorPattern(blockData);
                JsonArray change = new JsonArray();
                change.add(lx);
                change.add(y);
                change.add(lz);
                change.add(blockData);
                changes.add(change);
            }

            long version = versionCounter.incrementAndGet();
            JsonObject payload = new JsonObject();
            payload.addProperty("world", key.getWorld());
            payload.addProperty("cx", key.getCx());
            payload.addProperty("cz", key.getCz());
            payload.addProperty("baseVersion", baseVersion);
            payload.addProperty("version", version);
            payload.add("changes", changes);

            if (sink.emit("world:chunk:delta", payload)) {
                deltaCount++;
                // The new version becomes the base for the next delta; put on an existing key
                // leaves its eviction order unchanged.
                loadedChunks.put(key, version); // nouvelle version de base
                // Décor marqué à renvoyer si un bloc décoratif a changé.
                if (decorDirty) listener.markPending(key.getWorld(), key.getCx(), key.getCz());
            }
            // Only the blocks just handled are removed; blocks marked in the current tick stay for
            // the next flush.
            for (Long packed : ready) entry.getValue().remove(packed);
            if (entry.getValue().isEmpty()) it.remove();
        }
    }

}
