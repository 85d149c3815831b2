package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.json.JSONObject;
import dev.velrilor.libs.socketio.client.Ack;
import dev.velrilor.libs.socketio.client.IO;
import dev.velrilor.libs.socketio.client.Socket;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * socket.io client for the gateway with the handshake from {@link AuthSigner} and reconnect
 * with an exponential backoff (see {@link Backoff}). Outbound events while the link is down
 * are dropped and counted, not buffered. Resync comes from the
 * {@link GatewayListener#onResyncRequested()} callback, not from within this class.
 */
public final class GatewayClient
{

    /**
     * Callbacks from the socket layer.
     * <p>
     * <b>Threading:</b> all callbacks are invoked from the socket.io worker thread, not
     * the server's tick thread. Implementations must therefore schedule any server API
     * calls onto the relevant region tick themselves (e.g. via
     * {@code io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler}).
     */
    public interface GatewayListener
    {
        void onConnected();

        /** Unexpected disconnect — the client schedules the reconnect itself. */
        void onDisconnected(String reason);

        /** Handshake rejected with {@code unknown_key}; the client still schedules a reconnect. */
        void onConnectRejected();

        /** Gateway requests cache fill: chunk list {@code [x, z]} per world id hash. */
        void onChunkRequested(String worldIdHash, List<int[]> chunks);

        void onResyncRequested();

        /** Gateway proposes a new UI language. */
        void onLanguageChanged(String language);

        /**
         * Current map populations. {@code areas} maps world hash to a list of three-int
         * entries; null when the gateway sent no {@code areas} array.
         */
        void onViewersUpdated(Set<String> worldHashes, Map<String, List<int[]>> areas);
    }

    private final Settings config;
    private final Logger logger;
    private final Backoff backoff;
    private final GatewayListener listener;

    // One daemon thread for connect, reconnect, heartbeat and ack timeouts.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "VoxelMap-Net");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * running gates every connect and reconnect. reconnectPending allows at most one scheduled
     * connect, because both disconnect and connect_error can fire for one socket.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean reconnectPending = new AtomicBoolean();

    // Sequence numbers reset to 0 on each connect; sequence and sending are guarded by lock, and
    // the counters are volatile for readers outside it.
    private final Object lock = new Object();
    private volatile Socket socket;
    private volatile boolean connected;
    private long sequence;
    private volatile long sentCount;
    private volatile long droppedCount;

    // Successful connects since startup.
    private volatile long connectCount;

    // Debug output: disabled by default; with debug enabled in the settings the gateway
    // events land in the server log.
    private volatile Consumer<String> debugSink = message -> {};

    // Rate limit for the connect-error warning: at most one log line per minute.
    private volatile long lastErrorLogTime;

    public GatewayClient(Settings settings, Logger logger, GatewayListener listener)
    {
        this.config = settings;
        this.logger = logger;
        this.listener = listener;
        this.backoff = new Backoff(settings.getReconnectMinMs(), settings.getReconnectMaxMs());

        if (settings.isDebug()) {
            this.debugSink = message -> logger.info("[debug] " + message);
        }
    }

    /** Connects and starts the heartbeat. Reconnects are scheduled by this client. */
    public void start()
    {
        if (!this.running.compareAndSet(false, true)) {
            return;
        }
        // connect runs on the scheduler thread, never on the caller's thread. The first heartbeat
        // comes one full interval after start.
        this.scheduler.execute(this::connect);
        this.scheduler.scheduleAtFixedRate(this::sendHeartbeat,
                this.config.getHeartbeatSeconds(), this.config.getHeartbeatSeconds(), TimeUnit.SECONDS);
    }

    /** Stops the heartbeat and closes the socket (plugin disable). */
    public void stop()
    {
        // running is cleared first, so a callback or queued connect that runs meanwhile returns
        // instead of scheduling another attempt.
        this.running.set(false);
        final Socket s = this.socket;
        this.socket = null;
        this.connected = false;

        if (s == null) {
            this.scheduler.shutdownNow();

            return;
        }

        // off() comes before disconnect(), so this socket's own disconnect event reaches no
        // handler and triggers no reconnect.
        s.off();
        s.disconnect();
        s.close();

        // shutdownNow drops the heartbeat and any queued reconnect or ack timeout.
        this.scheduler.shutdownNow();
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public long getSentCount()
    {
        return this.sentCount;
    }

    public long getDroppedCount()
    {
        return this.droppedCount;
    }

    /** Successful (re)connects since startup. */
    public long getConnectCount()
    {
        return this.connectCount;
    }

    /** Consecutive reconnect attempts since the last successful link (0 while connected). */
    public int getAttempts()
    {
        return this.backoff.getAttempts();
    }

    /**
     * Closes the current socket and builds a completely new connection with fresh auth
     * (timestamp + nonce).
     * <p>
     * Runs on the client's own thread, so that it does not collide with a scheduled reconnect.
     */
    public void reconnect()
    {
        this.scheduler.execute(() -> {
            closeSocket();
            connect();
        });
    }

    private void closeSocket()
    {
        final Socket s = this.socket;
        this.socket = null;
        this.connected = false;

        if (s == null) {
            return;
        }

        s.off();
        s.disconnect();
        s.close();
    }

    private void connect()
    {
        if (!this.running.get()) {
            return;
        }

        // The flag is cleared before the new socket exists, so a failure of this attempt can
        // schedule the next one. A socket from an earlier connect is closed, so only one link
        // stays open.
        this.reconnectPending.set(false);
        closeSocket();

        try {
            final long ts = System.currentTimeMillis();
            // socket.io's own reconnection is off because scheduleReconnect drives retries with
            // Backoff. forceNew makes every attempt a separate connection that carries its own
            // auth.
            final IO.Options options = IO.Options.builder()
                    .setForceNew(true)
                    .setReconnection(false)
                    .setTransports(new String[] {"websocket"})
                    .setTimeout(10_000L)
                    .setAuth(AuthSigner.authParams(this.config.getSecret(), this.config.getKeyId(),
                            ts, AuthSigner.newNonce()))
                    .build();

            final String url = this.config.getUrl().replaceAll("/+$", "");

            final Socket s = IO.socket(URI.create(url + "/server"), options);
            // The field is set before handlers are registered, so the this.socket != s checks
            // recognise this socket as current.
            this.socket = s;

            s.on("connect", args -> {
                // Stale socket still draining callbacks after a reconnect — ignore.
                if (this.socket != s) {
                    return;
                }

                this.connected = true;
                this.connectCount++;

                synchronized (this.lock) {
                    // This reset happens under the lock because send reads and increments sequence
                    // under it. The first envelope after each connect carries 0.
                    this.sequence = 0;
                }

                // Resetting the backoff makes the next outage start again near the minimum delay.
                this.backoff.reset();
                // Zeroing the log time lets the first connect error after a good link be logged at
                // once.
                this.lastErrorLogTime = 0;

                this.logger.info(Messages.translate("gw.connected", this.config.getUrl()));

                this.listener.onConnected();
            });

            s.on("disconnect", args -> {
                if (this.socket != s) {
                    return;
                }

                this.connected = false;

                final String reason = args.length > 0 ? String.valueOf(args[0]) : Messages.translate("unknown");

                this.logger.warning(Messages.translate("gw.disconnected"));
                this.debugSink.accept("disconnect: " + reason);

                this.listener.onDisconnected(reason);

                scheduleReconnect();
            });

            s.on("connect_error", args -> {
                if (this.socket != s) {
                    return;
                }

                this.connected = false;

                // The reason is truncated to 200 chars because the gateway's error text goes into
                // the debug log.
                final String reason = args.length > 0 ? GatewayClient.truncate(args[0]) : Messages.translate("unknown");

                // This is a substring match on the error text. A rejected key still goes on to
                // schedule a reconnect below.
                if (reason.contains("unknown_key")) {
                    this.listener.onConnectRejected();
                } else {
                    this.debugSink.accept("connect error: " + reason);

                    // Log at most once per minute.
                    final long now = System.currentTimeMillis();

                    if (now - this.lastErrorLogTime >= 60_000L) {
                        this.lastErrorLogTime = now;

                        this.logger.warning(Messages.translate("gw.failed"));
                    }
                }

                scheduleReconnect();
            });

            s.on("world:chunk:request", args -> handleChunkRequest(args));

            s.on("server:resync", args -> this.listener.onResyncRequested());

            s.on("server:settings", args -> handleSettings(args));

            s.on("server:viewers", args -> handleViewers(args));

            // The connect starts only after every handler is registered, so no early event goes
            // unhandled.
            s.connect();
        } catch (final RuntimeException e) {
            // Bad URI / sign error — handled like a connect failure: retry again later.
            this.logger.severe(Messages.translate("gw.cannot", e.getMessage()));

            scheduleReconnect();
        }
    }

    private static String truncate(Object obj)
    {
        final String s = String.valueOf(obj);

        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    private void scheduleReconnect()
    {
        // compareAndSet lets only the first of several failure events per attempt schedule a
        // connect. connect() clears the flag again.
        if (!this.running.get() || !this.reconnectPending.compareAndSet(false, true)) {
            return;
        }

        // nextDelay advances the attempt counter, so getAttempts below already counts this
        // attempt.
        final long delay = this.backoff.nextDelay();

        this.debugSink.accept("Reconnect in " + delay + " ms (Versuch " + this.backoff.getAttempts() + ")");

        // Drop the leftover socket instance so it does not keep running in parallel.
        final Socket old = this.socket;

        // this.socket still points at the old instance until connect replaces it. off() makes its
        // late events ignored here.
        if (old != null) {
            old.off();
            old.close();
        }

        this.scheduler.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
    }

    // --- inbound events (e.g. gateway cache fill) ----------------------------------------

    private void handleChunkRequest(Object[] args)
    {
        try {
            if (args.length == 0) {
                return;
            }

            // The expected shape is {"world": "...", "chunks": [[x, z], ...]}. Extra array
            // elements are ignored. A missing field or a bad element throws, is logged below, and
            // the listener is not called.
            final JsonObject payload = JsonBridge.parseJson(args[0]).getAsJsonObject();
            final String world = payload.get("world").getAsString();
            final JsonArray chunks = payload.getAsJsonArray("chunks");

            final List<int[]> requested = new ArrayList<>(chunks.size());
            for (final JsonElement e : chunks) {
                final JsonArray xz = e.getAsJsonArray();
                requested.add(new int[] {xz.get(0).getAsInt(), xz.get(1).getAsInt()});
            }

            this.listener.onChunkRequested(world, requested);
        } catch (final RuntimeException e) {
            this.logger.warning(Messages.translate("gw.badchunk", e.getMessage()));
        }
    }

    private void handleViewers(Object[] args)
    {
        try {
            if (args.length == 0) {
                return;
            }

            final JsonObject payload = JsonBridge.parseJson(args[0]).getAsJsonObject();

            final Set<String> hashes = new HashSet<>();

            for (final JsonElement e : payload.getAsJsonArray("worlds")) {
                hashes.add(e.getAsString());
            }

            // areas stays null when "areas" is absent or is not an array, as the listener contract
            // states.
            Map<String, List<int[]>> areas = null;

            if (payload.has("areas") && payload.get("areas").isJsonArray()) {
                areas = new HashMap<>();

                for (final JsonElement e : payload.getAsJsonArray("areas")) {
                    final JsonArray entry = e.getAsJsonArray();
                    // Each entry is [hash, int, int, int]. Entries sharing a hash are collected
                    // into one list in arrival order.
                    areas.computeIfAbsent(entry.get(0).getAsString(), k -> new ArrayList<>())
                            .add(new int[] {entry.get(1).getAsInt(), entry.get(2).getAsInt(),
                                    entry.get(3).getAsInt()});
                }
            }

            this.listener.onViewersUpdated(hashes, areas);
        } catch (final RuntimeException e) {
            // Malformed viewer updates go only to the debug sink, not the warning log.
            this.debugSink.accept("viewers: " + e.getMessage());
        }
    }

    private void handleSettings(Object[] args)
    {
        try {
            if (args.length == 0) {
                return;
            }

            final JsonObject payload = JsonBridge.parseJson(args[0]).getAsJsonObject();

            // An explicit JSON null for the language is ignored, as is a missing key.
            if (payload.has("language") && !payload.get("language").isJsonNull()) {
                this.listener.onLanguageChanged(payload.get("language").getAsString());
            }
        } catch (final RuntimeException e) {
            this.logger.warning(Messages.translate("gw.badchunk", e.getMessage()));
        }
    }

    // --- outbound events -----------------------------------------------------------------

    private void sendHeartbeat()
    {
        emit("server:heartbeat", new JsonObject());
    }

    /** Sends an event in the gateway envelope format. No-op while the link is down. */
    public boolean emit(String event, JsonObject payload)
    {
        return send(event, payload, null, null, null);
    }

    /**
     * Sends an envelope whose payload carries {@code binaryName} as a
     * socket.io binary attachment. {@code Metrics} accounts the attachment bytes as well.
     */
    public boolean emit(String event, JsonObject payload, String binaryName, byte[] bytes)
    {
        return send(event, payload, binaryName, bytes, null);
    }

    /**
     * Sends an envelope and passes the gateway's acknowledgement to {@code callback} exactly
     * once. The callback gets {@code null} at once when nothing could be sent, on an
     * unreadable reply, or after 5 s without a reply.
     */
    public void emitWithAck(String event, JsonObject payload, Consumer<JsonObject> callback)
    {
        // The ack, the timeout and the immediate failure path all race to settle. Only the first
        // one reaches the callback.
        final AtomicBoolean settled = new AtomicBoolean();

        final Consumer<JsonObject> once = reply -> {
            if (settled.compareAndSet(false, true)) {
                callback.accept(reply);
            }
        };

        final boolean sent = send(event, payload, null, null, args -> {
            try {
                // The ack runs on the socket.io thread, but the timeout runs on the scheduler
                // thread, so the callback can arrive on either thread.
                once.accept(args.length > 0 ? JsonBridge.parseJson(args[0]).getAsJsonObject() : null);
            } catch (final RuntimeException e) {
                once.accept(null);
            }
        });

        if (!sent) {
            once.accept(null);

            return;
        }

        // Give up locally after 5 s without an acknowledgement.
        try {
            // The timeout is scheduled even though the ack may already have come. A late caller is
            // a no-op through settled.
            this.scheduler.schedule(() -> once.accept(null), 5, TimeUnit.SECONDS);
        } catch (final RejectedExecutionException e) {
            once.accept(null); // scheduler shut down
        }
    }

    /** Shared emit path; {@code ack == null} is a plain fire-and-forget emit. */
    private boolean send(String event, JsonObject payload, String binaryName, byte[] bytes, Ack ack)
    {
        // The sequence number is taken and the emit happens under one lock, so envelopes leave in
        // sequence order with no gaps or repeats.
        synchronized (this.lock) {
            final Socket s = this.socket;

            // A dropped event still counts. The sequence number is not consumed.
            if (!this.connected || s == null) {
                this.droppedCount++;

                return false;
            }

            final JsonObject envelope = new JsonObject();
            envelope.addProperty("protocolVersion", AuthSigner.PROTOCOL_VERSION);
            envelope.addProperty("serverId", this.config.getKeyId());
            envelope.addProperty("type", event);
            envelope.addProperty("sequence", this.sequence++);
            envelope.addProperty("timestamp", System.currentTimeMillis());
            envelope.add("payload", payload);

            final JSONObject body = JsonBridge.toJSONObject(envelope);

            // For metrics: envelope JSON text length plus the raw attachment bytes.
            final long approxBytes = body.toString().length()
                    + (bytes == null ? 0 : bytes.length);

            if (binaryName != null) {
                // This expects payload to be a JSON object. Otherwise putBytes throws
                // IllegalStateException out of send.
                JsonBridge.putBytes(body, "payload", binaryName, bytes);
            }

            if (ack != null) {
                // The ack variant takes the arguments as an array, with the ack as the last
                // parameter.
                s.emit(event, new Object[] {body}, ack);
            } else {
                s.emit(event, body);
            }

            this.sentCount++;
            Metrics.recordSent(event, approxBytes);

            return true;
        }
    }

}
