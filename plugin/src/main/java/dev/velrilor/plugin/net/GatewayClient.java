/*
 * Keeps one Socket.IO connection to the gateway's /server namespace. Each attempt is signed with
 * fresh auth parameters, and the class reconnects by itself with backoff. Connect, close and
 * reconnect work runs on one daemon scheduler thread, which also sends a fixed-rate heartbeat.
 * Socket callbacks compare the current socket with their own, so events from a discarded
 * connection are ignored. Incoming events are parsed into Gson and passed to the Listener.
 * Outgoing events go through emit, which wraps them in an envelope with a per-session sequence
 * number under emitLock.
 */
package dev.velrilor.plugin.net;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.json.JSONObject;
import dev.velrilor.libs.socketio.client.IO;
import dev.velrilor.libs.socketio.client.Socket;
import dev.velrilor.plugin.Messages;
import dev.velrilor.cache.AuthSigner;
import dev.velrilor.cache.Settings;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Duplex-Verbindung Server → Gateway über Socket.IO (nur WebSocket) mit
 * erneutem Verbinden mit exponentiellem Backoff, Heartbeat und fortlaufender
 * Sequenznummer.
 */
public final class GatewayClient {

    /** Callbacks in den Plugin-Code. */
    public interface Listener {
        void onConnected();

        void onDisconnected(String reason);

        /** Der Server kennt diesen Schlüssel nicht. */
        void onNotRegistered();

        /** Chunk-Anfrage vom Server. */
        void onChunkRequest(String world, List<int[]> chunks);

        /** Der Server fordert eine frische Chunk-Momentaufnahme an. */
        void onResyncRequest();

        /** Live-Konfiguration vom Server (die Sprache). */
        void onSettings(String language);
    }

    private final Settings settings;
    private final Logger log;
    private final Listener listener;
    private final Backoff backoff;

    /**
     * With a single thread, connectNow, reconnect tasks, scheduled retries and heartbeats never
     * run at the same time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "VoxelMap-Net");
                t.setDaemon(true);
                return t;
            });

    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Set by scheduleReconnect and cleared at the start of connectNow, so a disconnect and a
     * connect error from the same failure schedule only one attempt.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean();
    /**
     * Guards sequence and counters; emit is called from the main thread, async encoders and the
     * heartbeat thread. The counters are volatile for readers outside it.
     */
    private final Object emitLock = new Object();

    /**
     * Volatile because it is written on the scheduler thread and read from socket callbacks and
     * from emit on other threads.
     */
    private volatile Socket socket;
    private volatile boolean connected;
    /**
     * Read and written only under emitLock; reset to 0 on each successful connect.
     */
    private long sequence;
    private volatile long messagesSent;
    private volatile long messagesDropped;
    private volatile Consumer<String> debug = m -> {};
    /**
     * Reset to 0 on connect, so the first failure after a working session is logged at once.
     */
    private volatile long lastFailureLog;

    public GatewayClient(Settings settings, Logger log, Listener listener) {
        this.settings = settings;
        this.log = log;
        this.listener = listener;
        this.backoff = new Backoff(settings.getReconnectMinMs(), settings.getReconnectMaxMs());
        if (settings.isDebug()) {
            this.debug = msg -> log.info("[debug] " + msg);
        }
    }

    public void start() {
        // compareAndSet turns repeated start calls into no-ops; the first heartbeat fires one
        // interval after start.
        if (running.compareAndSet(false, true)) {
            scheduler.execute(this::connectNow);
            scheduler.scheduleAtFixedRate(this::heartbeat,
                    settings.getHeartbeatSeconds(), settings.getHeartbeatSeconds(), TimeUnit.SECONDS);
        }
    }

    public void stop() {
        // Cleared first so that a queued connectNow or scheduleReconnect returns without doing
        // anything; shutdownNow then cancels the heartbeat and any pending retry, and the
        // scheduler cannot be started again.
        running.set(false);
        Socket s = socket;
        socket = null;
        connected = false;
        if (s != null) {
            s.off();
            s.disconnect();
            s.close();
        }
        scheduler.shutdownNow();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Nachrichten zum Server gesamt. */
    public long messagesSent() {
        return messagesSent;
    }

    public long messagesDropped() {
        return messagesDropped;
    }

    public int reconnectAttempts() {
        return backoff.attempts();
    }

    /** Verbindung trennen und sofort neu verbinden. */
    public void reconnect() {
        // Runs on the scheduler so it is ordered with any other connection work; connectNow still
        // returns early unless running is set.
        scheduler.execute(() -> {
            closeSocket();
            connectNow();
        });
    }

    private void closeSocket() {
        Socket old = socket;
        // The field is cleared before closing, so a late callback from the old socket fails its
        // identity check and returns.
        socket = null;
        connected = false;
        if (old != null) {
            old.off();
            old.disconnect();
            old.close();
        }
    }

    // --- Verbindungsaufbau -----------------------------------------------

    private void connectNow() {
        if (!running.get()) {
            return;
        }
        // Cleared before connecting, so a failure of this attempt can schedule the next one.
        reconnectPending.set(false);
        // Ein zuvor geöffneter Socket wird geschlossen, damit nur eine Verbindung offen bleibt.
        closeSocket();
        try {
            // The current time and a new nonce are signed into the auth parameters, so every
            // attempt carries fresh credentials.
            long now = System.currentTimeMillis();
            IO.Options options = IO.Options.builder()
                    .setForceNew(true)
                    // Reconnect übernehmen wir selbst (Backoff + Jitter).
                    .setReconnection(false)
                    // Nur WebSocket-Transport.
                    .setTransports(new String[]{"websocket"})
                    .setTimeout(10_000)
                    .setAuth(AuthSigner.authParams(
                            settings.getSecret(), settings.getKeyId(), now, AuthSigner.newNonce()))
                    .build();

            String base = settings.getUrl().replaceAll("/+$", "");
            final Socket s = IO.socket(URI.create(base + "/server"), options);
            // Assigned before connect(), so this socket's own callbacks pass the socket == s
            // check.
            socket = s;

            // Callbacks einer bereits verworfenen Verbindung werden ignoriert,
            // damit sie spätere Verbindungen nicht stören.
            s.on(Socket.EVENT_CONNECT, args -> {
                if (socket != s) {
                    return;
                }
                connected = true;
                // Under the lock, the reset cannot interleave with an emit that is numbering an
                // envelope.
                synchronized (emitLock) {
                    sequence = 0; // frische Sequenz für jede Sitzung
                }
                backoff.reset();
                lastFailureLog = 0;
                log.info(Messages.get("gw.connected", settings.getUrl()));
                listener.onConnected();
            });

            s.on(Socket.EVENT_DISCONNECT, args -> {
                if (socket != s) {
                    return;
                }
                connected = false;
                String reason = args.length > 0 ? String.valueOf(args[0]) : Messages.get("unknown");
                log.warning(Messages.get("gw.disconnected"));
                debug.accept("disconnect: " + reason);
                listener.onDisconnected(reason);
                scheduleReconnect();
            });

            s.on(Socket.EVENT_CONNECT_ERROR, args -> {
                if (socket != s) {
                    return;
                }
                connected = false;
                String reason = args.length > 0 ? sanitize(args[0]) : Messages.get("unknown");
                // An unknown key is reported to the listener, but a retry is still scheduled
                // below.
                if (reason.contains("unknown_key")) {
                    listener.onNotRegistered();
                } else {
                    debug.accept("connect error: " + reason);
                    // Fehlgeschlagene Verbindungen höchstens einmal pro 60 s melden.
                    long failedAt = System.currentTimeMillis();
                    // lastFailureLog starts at 0, so the first failure is always logged; a failure
                    // 30 s later is skipped, and one 60 s after the logged one is logged.
                    if (failedAt - lastFailureLog >= 60_000) {
                        lastFailureLog = failedAt;
                        log.warning(Messages.get("gw.failed"));
                    }
                }
                scheduleReconnect();
            });

            // Serverseitige Ereignisse vom Gateway.
            s.on("world:chunk:request", args -> handleChunkRequest(args));
            s.on("server:resync", args -> listener.onResyncRequest());
            s.on("server:settings", args -> handleSettings(args));

            s.connect();
        } catch (RuntimeException e) {
            // Failures while building the options or socket, such as an invalid URL, are logged
            // and retried with backoff.
            log.severe(Messages.get("gw.cannot", e.getMessage()));
            scheduleReconnect();
        }
    }

    /** Fehlertext auf 200 Zeichen kürzen. */
    private static String sanitize(Object o) {
        String s = String.valueOf(o);
        // A 250-character error text is cut to its first 200 characters.
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    private void scheduleReconnect() {
        // Nur ein ausstehender Reconnect, auch wenn mehrere Ereignisse ihn auslösen.
        if (!running.get() || !reconnectPending.compareAndSet(false, true)) {
            return;
        }
        // next() also advances the attempt counter, so the debug line shows the count that
        // includes this attempt.
        long delay = backoff.next();
        debug.accept("Reconnect in " + delay + " ms (Versuch " + backoff.attempts() + ")");
        // The old socket's listeners are removed and it is closed now, so it sends no more events
        // during the delay; the field is cleared later by connectNow's closeSocket.
        Socket old = socket;
        if (old != null) {
            old.off();
            old.close();
        }
        scheduler.schedule(this::connectNow, delay, TimeUnit.MILLISECONDS);
    }

    // --- Serverseitige Ereignisse ----------------------------------------

    private void handleChunkRequest(Object[] args) {
        try {
            if (args.length == 0) {
                return;
            }
            // args[0] is read through its string form; the expected shape is {"world": name,
            // "chunks": [[cx, cz], ...]}. Any shape error throws and drops the whole request, and
            // elements after the first two of each pair are ignored.
            JsonObject o = JsonBridge.fromOrg(args[0]).getAsJsonObject();
            String world = o.get("world").getAsString();
            JsonArray arr = o.getAsJsonArray("chunks");
            List<int[]> chunks = new ArrayList<>(arr.size());
            for (JsonElement e : arr) {
                JsonArray pair = e.getAsJsonArray();
                chunks.add(new int[]{pair.get(0).getAsInt(), pair.get(1).getAsInt()});
            }
            // Called on the socket's event thread, not on the server main thread.
            listener.onChunkRequest(world, chunks);
        } catch (RuntimeException e) {
            log.warning(Messages.get("gw.badchunk", e.getMessage()));
        }
    }

    private void handleSettings(Object[] args) {
        try {
            if (args.length == 0) {
                return;
            }
            JsonObject o = JsonBridge.fromOrg(args[0]).getAsJsonObject();
            // Only a present, non-null language is forwarded; other keys are ignored.
            if (o.has("language") && !o.get("language").isJsonNull()) {
                listener.onSettings(o.get("language").getAsString());
            }
        } catch (RuntimeException e) {
            log.warning(Messages.get("gw.badchunk", e.getMessage()));
        }
    }

    private void heartbeat() {
        // When disconnected, this returns false and is counted as a dropped message.
        emit("server:heartbeat", new JsonObject());
    }

    // --- Senden ----------------------------------------------------------

    /** Sendet ein Ereignis im Umschlagformat; false beim Verwerfen. */
    public boolean emit(String type, JsonObject payload) {
        return emit(type, payload, null, null);
    }

    /**
     * Sendet ein Ereignis im Umschlagformat; ist {@code binaryField} gesetzt,
     * werden {@code bytes} unter diesem Feld in den Payload gelegt.
     */
    public boolean emit(String type, JsonObject payload, String binaryField, byte[] bytes) {
        // Everything happens under the lock, so sequence numbers follow the order of the s.emit
        // calls; dropped messages use no number. For example, after sends 0 and 1 and then a drop,
        // the next send is 2.
        synchronized (emitLock) {
            Socket s = socket;
            if (!connected || s == null) {
                messagesDropped++;
                return false;
            }
            JsonObject env = new JsonObject();
            env.addProperty("protocolVersion", AuthSigner.PROTOCOL_VERSION);
            env.addProperty("serverId", settings.getKeyId());
            env.addProperty("type", type);
            env.addProperty("sequence", sequence++);
            env.addProperty("timestamp", System.currentTimeMillis());
            env.add("payload", payload);
            // The binary field is added after the conversion to org.json, so the bytes are not
            // turned into JSON text; it goes into the "payload" object added above.
            JSONObject out = JsonBridge.toOrg(env);
            if (binaryField != null) {
                JsonBridge.putBinary(out, "payload", binaryField, bytes);
            }
            s.emit(type, out);
            messagesSent++;
            // true means the event was handed to the socket, not that the gateway received it.
            return true;
        }
    }
}
