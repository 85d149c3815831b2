/*
 * Reads config.yml into a Settings object that the plugin's other classes consult through getters.
 * load fills every field in one pass. It checks the connection URL and picks the secret from the
 * environment function, then the config, then SecretFile. It derives the key id from that secret
 * and checks each numeric option against its allowed range. Fields are written only inside load,
 * so a loaded instance does not change and new config values need a fresh load call.
 * isWorldAllowed combines the include and exclude lists into the world filter that PlayerTracker
 * consults.
 */
package dev.velrilor.cache;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The plugin's configuration, read once from config.yml and checked. Every bad value ends the load
 * with an IllegalArgumentException carrying the translated reason.
 */
public final class Settings {

    /** The plugin's version, as in plugin.yml and the pom. */
    public static final String VERSION = "1.0.0";

    /**
     * Base URL of the dashboard, read once from the system property voxelmap.dashboard.url or the
     * environment variable VOXELMAP_DASHBOARD_URL; unset gives "", which means no dashboard.
     */
    public static final String DASHBOARD_URL = System.getProperty("voxelmap.dashboard.url",
            System.getenv().getOrDefault("VOXELMAP_DASHBOARD_URL", ""));

    /** Environment variable that takes precedence over every other secret source. */
    public static final String SECRET_ENV = "VOXELMAP_SECRET";

    /** Where the secret key came from. */
    public enum SecretSource {
        /**
         * Listed in the same order in which load tries the sources.
         */
        ENV,
        CONFIG,
        FILE
    }

    /**
     * Every field is set only by load; the class has no setters.
     */
    private String url;
    private String secret;
    private SecretSource secretSource;
    private String keyId;
    private long reconnectMinMs;
    private long reconnectMaxMs;
    private long heartbeatSeconds;
    private long statusSeconds;
    private long playerIntervalTicks;
    private double minMoveDistance;
    private double teleportDistance;
    private double minRotationDegrees;
    private boolean sendGameMode;
    private boolean sendHealth;
    private boolean sendSkin;
    private int maxQueue;
    private int maxSnapshotsPerTick;
    private int maxTracked;
    private boolean loadUnloadedChunks;
    private long deltaFlushTicks;
    private int deltaMaxChanges;
    private boolean sendMobs;
    private List<String> includeWorlds;
    private List<String> excludeWorlds;
    private boolean debug;

    /**
     * Private, so load is the only way to obtain an instance.
     */
    private Settings() {}

    /** Reads and checks the configuration; the secret comes from env, then config, then the file. */
    public static Settings load(FileConfiguration config, Function<String, String> env, SecretFile secretFile) {
        Settings s = new Settings();
        // A missing connection.url gives the empty default, which isValidUrl rejects, so the URL
        // must always be configured.
        s.url = config.getString("connection.url", "").trim();
        if (!isValidUrl(s.url)) {
            throw new IllegalArgumentException(Messages.translate("err.url"));
        }

        String fromEnv = env.apply(SECRET_ENV);
        String fromConfig = config.getString("connection.secret", "");
        // A blank or whitespace-only value counts as unset and falls through to the next source,
        // so SecretFile is only read or created when both env and config are blank.
        if (fromEnv != null && !fromEnv.trim().isEmpty()) {
            // Trimmed so that surrounding whitespace or a trailing newline from the environment
            // does not fail the pattern check.
            s.secret = fromEnv.trim();
            s.secretSource = SecretSource.ENV;
        } else if (fromConfig != null && !fromConfig.trim().isEmpty()) {
            s.secret = fromConfig.trim();
            s.secretSource = SecretSource.CONFIG;
        } else {
            s.secret = secretFile.getOrCreate();
            s.secretSource = SecretSource.FILE;
        }
        // Checked after the choice, so a secret from any source, including an existing secret.key
        // file, must match the 32 to 128 character pattern.
        if (!SecretFile.isValid(s.secret)) {
            throw new IllegalArgumentException(Messages.translate("err.secret.invalid", describeSource(s.secretSource)));
        }
        // The key id is computed only after validation, so it is always derived from an accepted
        // secret.
        s.keyId = AuthSigner.sha256Prefix(s.secret);

        s.reconnectMinMs = config.getLong("connection.reconnect-min-ms", 1000L);
        s.reconnectMaxMs = config.getLong("connection.reconnect-max-ms", 60000L);
        // Equal bounds are accepted; for example min 500 with max 400, or a min of 50, stops the
        // load.
        if (s.reconnectMinMs < 100 || s.reconnectMaxMs < s.reconnectMinMs) {
            throw new IllegalArgumentException(Messages.translate("err.reconnect"));
        }
        s.heartbeatSeconds = range(config, "connection.heartbeat-seconds", 30, 5, 300);
        s.statusSeconds = range(config, "status-seconds", 30, 5, 3600);
        s.playerIntervalTicks = range(config, "players.interval-ticks", 5, 1, 200);
        s.minMoveDistance = range(config, "players.min-move-distance", 0.1, 0.0, 16.0);
        s.teleportDistance = range(config, "players.teleport-distance", 16.0, 1.0, 1024.0);
        s.minRotationDegrees = range(config, "players.min-rotation-degrees", 5.0, 0.0, 180.0);
        s.sendGameMode = config.getBoolean("players.send-game-mode", true);
        s.sendHealth = config.getBoolean("players.send-health", true);
        s.sendSkin = config.getBoolean("players.send-skin", true);
        // Every upper bound here fits in an int, so these casts never truncate.
        s.maxQueue = (int) range(config, "chunks.max-queue", 4096, 1, 100000);
        s.maxSnapshotsPerTick = (int) range(config, "chunks.max-snapshots-per-tick", 4, 1, 64);
        s.maxTracked = (int) range(config, "chunks.max-tracked", 4096, 1, 100000);
        s.loadUnloadedChunks = config.getBoolean("chunks.load-unloaded", false);
        s.deltaFlushTicks = range(config, "chunks.delta-flush-ticks", 10, 1, 200);
        s.deltaMaxChanges = (int) range(config, "chunks.delta-max-changes", 512, 1, 4096);
        s.sendMobs = config.getBoolean("mobs.enabled", true);
        // getStringList gives an empty list for an absent key, which isWorldAllowed reads as no
        // include filter.
        s.includeWorlds = config.getStringList("worlds.include");
        s.excludeWorlds = config.getStringList("worlds.exclude");
        s.debug = config.getBoolean("debug", false);
        return s;
    }

    private static long range(FileConfiguration config, String path, long def, long low, long high) {
        long value = config.getLong(path, def);
        // Example: a heartbeat-seconds of 2 lies below 5 and stops the load, while an absent key
        // takes the default 30, which is in range.
        if (value < low || value > high) {
            throw new IllegalArgumentException(Messages.translate("err.range", path, low, high));
        }
        return value;
    }

    private static double range(FileConfiguration config, String path, double def, double low, double high) {
        double value = config.getDouble(path, def);
        // Written as a negated range test so that NaN, which fails every comparison, is rejected
        // too.
        if (!(value >= low && value <= high)) {
            throw new IllegalArgumentException(Messages.translate("err.range", path, low, high));
        }
        return value;
    }

    private static boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url);
            // Lowercasing with Locale.ROOT accepts schemes such as WSS regardless of the server's
            // locale; a missing scheme becomes empty and fails the test.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https") || scheme.equals("ws") || scheme.equals("wss"))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException ex) {
            // Strings that do not parse as a URI count as invalid here instead of propagating the
            // exception.
            return false;
        }
    }

    /** The translated name of a secret source, as shown in the log and the status command. */
    public static String describeSource(SecretSource source) {
        // FILE is handled by the default branch.
        switch (source) {
            case ENV: return Messages.translate("source.env", SECRET_ENV);
            case CONFIG: return Messages.translate("source.config");
            default: return Messages.translate("source.file");
        }
    }

    /** An empty include list allows every world; the exclude list always wins. */
    public boolean isWorldAllowed(String name) {
        // Example: with include [world] and exclude [world], world is refused; with both lists
        // empty every world passes.
        return (includeWorlds.isEmpty() || includeWorlds.contains(name)) && !excludeWorlds.contains(name);
    }

    public String getUrl() { return url; }
    public String getSecret() { return secret; }
    public SecretSource getSecretSource() { return secretSource; }
    /** The id the gateway knows this server by; derived from the secret, never the secret. */
    public String getKeyId() { return keyId; }
    public long getReconnectMinMs() { return reconnectMinMs; }
    public long getReconnectMaxMs() { return reconnectMaxMs; }
    public long getHeartbeatSeconds() { return heartbeatSeconds; }
    public long getStatusSeconds() { return statusSeconds; }
    public long getPlayerIntervalTicks() { return playerIntervalTicks; }
    public double getMinMoveDistance() { return minMoveDistance; }
    public double getTeleportDistance() { return teleportDistance; }
    public double getMinRotationDegrees() { return minRotationDegrees; }
    public boolean isSendGameMode() { return sendGameMode; }
    public boolean isSendHealth() { return sendHealth; }
    public boolean isSendSkin() { return sendSkin; }
    public int getMaxQueue() { return maxQueue; }
    public int getMaxSnapshotsPerTick() { return maxSnapshotsPerTick; }
    public int getMaxTracked() { return maxTracked; }
    public boolean isLoadUnloadedChunks() { return loadUnloadedChunks; }
    public long getDeltaFlushTicks() { return deltaFlushTicks; }
    public int getDeltaMaxChanges() { return deltaMaxChanges; }
    public boolean isSendMobs() { return sendMobs; }
    public boolean isDebug() { return debug; }
}
