package dev.velrilor.plugin;

import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Version compatibility layer, resolved once at class load: reflection picks whichever API the running
 * server has instead of linking against a method that the server may not provide.
 */
public final class Compat {
    /** Paper's async chunk loading API; null on Spigot (chunks are then loaded synchronously). */
    private static final Method CHUNK_ASYNC = method(World.class, "getChunkAtAsync",
            int.class, int.class, boolean.class);
    /** World.getMinHeight(); where absent, worlds start at 0. */
    private static final Method MIN_HEIGHT = method(World.class, "getMinHeight");
    /** Paper's exact game version (null on Spigot). */
    private static final Method PAPER_VERSION = method(Bukkit.class, "getMinecraftVersion");
    /** Paper's TPS accessor; otherwise the Spigot variant is used. */
    private static final Method PAPER_TPS = method(Bukkit.class, "getTPS");
    /** Paper's tick time (MSPT); absent on Spigot. */
    private static final Method PAPER_MSPT = method(Bukkit.class, "getAverageTickTime");
    /** Structured player profile (textures + model); where absent only the GameProfile is available. */
    private static final Method PLAYER_PROFILE = method(Player.class, "getPlayerProfile");
    private static final Method SPIGOT_TPS = spigotTps();

    private Compat() {
    }

    private static Method spigotTps() {
        try {
            return Class.forName("org.bukkit.Server$Spigot").getMethod("getTPS");
        } catch (final ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (final ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * Whether the running server is Paper (or a fork) rather than vanilla Spigot — the async
     * chunk-loading API only exists on Paper.
     */
    public static boolean isPaper() {
        return CHUNK_ASYNC != null;
    }

    /**
     * The world's lowest reachable Y ({@link World#getMinHeight()} where available), else 0.
     */
    public static int minHeight(final World world) {
        if (MIN_HEIGHT != null) {
            try {
                return (int) MIN_HEIGHT.invoke(world);
            } catch (final ReflectiveOperationException | RuntimeException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The number of chunks currently loaded in the world. */
    public static int loadedChunks(final World world) {
        return world.getLoadedChunks().length;
    }

    /**
     * Provides the chunk asynchronously where supported (Paper, without generating it); otherwise
     * loads it synchronously behind a completed future. Completes with null for ungenerated chunks.
     */
    public static CompletableFuture<Chunk> loadChunk(final World world, final int cx, final int cz) {
        if (CHUNK_ASYNC != null) {
            try {
                return (CompletableFuture<Chunk>) CHUNK_ASYNC.invoke(world, cx, cz, false);
            } catch (final ReflectiveOperationException | RuntimeException e) {
                // Fall through to the synchronous path.
            }
        }
        try {
            if (!world.isChunkGenerated(cx, cz)) {
                // Ungenerated chunk → nothing to load.
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.completedFuture(world.getChunkAt(cx, cz));
        } catch (final RuntimeException e) {
            final CompletableFuture<Chunk> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * The Minecraft game version the server runs. Paper reports it directly; otherwise it's derived
     * from the "1.20.4-R0.1-SNAPSHOT"-format Bukkit version string.
     */
    public static String minecraftVersion() {
        if (PAPER_VERSION != null) {
            try {
                return String.valueOf(PAPER_VERSION.invoke(null));
            } catch (final ReflectiveOperationException | RuntimeException e) {
                // Fall through to the Bukkit version string.
            }
        }
        return versionFromBukkit(Bukkit.getBukkitVersion());
    }

    /**
     * "1.20.4-R0.1-SNAPSHOT" → "1.20.4"; without a dash the raw string, for null or empty input
     * "unknown" — never null.
     */
    static String versionFromBukkit(final String bukkitVersion) {
        if (bukkitVersion == null || bukkitVersion.isEmpty()) {
            return "unknown";
        }
        final int dash = bukkitVersion.indexOf('-');
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    /**
     * The one-minute TPS. Paper has a direct accessor, Spigot only via Server.Spigot.getTPS();
     * 20.0 when it cannot be read.
     */
    public static double tps() {
        try {
            if (PAPER_TPS != null) {
                return ((double[]) PAPER_TPS.invoke(null))[0];
            }
            if (SPIGOT_TPS == null) {
                return 20.0;
            }
            return ((double[]) SPIGOT_TPS.invoke(Bukkit.spigot()))[0];
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 20.0;
        }
    }

    /**
     * The average tick duration (MSPT) in milliseconds. Paper has a direct accessor; Spigot has no
     * API at all and yields null.
     */
    public static Double mspt() {
        if (PAPER_MSPT != null) {
            try {
                return ((Number) PAPER_MSPT.invoke(null)).doubleValue();
            } catch (final ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Whether a player's feet block is lava.
     */
    public static boolean inLava(final Player player) {
        return player.getLocation().getBlock().getType() == Material.LAVA;
    }

    /**
     * A player's skin as a URL with the skin model ("classic"/"slim"), null if none is
     * parseable. Source hierarchy: Bukkit structured profile (Player.getPlayerProfile) →
     * Paper profile (com.destroystokyo, first property named "textures") →
     * GameProfile textures property.
     */
    public static final class Skin {
        public final String url;
        public final String model;

        Skin(final String url, final String model) {
            this.url = url;
            this.model = model;
        }
    }

    public static Skin skin(final Player player) {
        try {
            if (PLAYER_PROFILE != null) {
                final Object profile = PLAYER_PROFILE.invoke(player);
                if (profile != null) {
                    final Skin modern = modernSkin(profile);
                    if (modern == null) {
                        final Skin paper = paperSkin(profile);
                        if (paper != null) {
                            return paper;
                        }
                    } else {
                        return modern;
                    }
                }
            }
            return gameProfileSkin(player);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Reads the skin from the GameProfile of any object, looking up getProfile() reflectively on the
     * actual runtime class; null if that method does not exist.
     */
    static Skin gameProfileSkin(final Object player) throws ReflectiveOperationException {
        final java.lang.reflect.Method getProfile;
        try {
            getProfile = player.getClass().getMethod("getProfile");
        } catch (final NoSuchMethodException e) {
            return null;
        }
        final Object profile = getProfile.invoke(player);
        if (profile == null) {
            return null;
        }
        final Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
        final var textures = (java.util.Collection<?>) properties.getClass().getMethod("get", Object.class)
                .invoke(properties, "textures");
        for (final Object property : textures) {
            final Object value = call(property, "getValue", "value");
            if (value != null) {
                final Skin skin = skinFromTextures(String.valueOf(value));
                if (skin != null) {
                    return skin;
                }
            }
        }
        return null;
    }

    /** First of the accessors present at runtime (NoSuchMethod protection via two spellings). */
    private static Object call(final Object target, final String... names) throws ReflectiveOperationException {
        for (final String name : names) {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (final NoSuchMethodException ignored) {
                // Next spelling.
            }
        }
        return null;
    }

    private static Skin modernSkin(final Object profile) throws ReflectiveOperationException {
        final Class<?> profileType;
        try {
            profileType = Class.forName("org.bukkit.profile.PlayerProfile");
        } catch (final ClassNotFoundException e) {
            return null; // No Bukkit profile API — the caller falls back.
        }
        if (!profileType.isInstance(profile)) {
            return null;
        }
        final Object textures = profileType.getMethod("getTextures").invoke(profile);
        final Class<?> texturesType = Class.forName("org.bukkit.profile.PlayerTextures");
        final Object url = texturesType.getMethod("getSkin").invoke(textures);
        if (url == null) {
            return null;
        }
        final Object model = texturesType.getMethod("getSkinModel").invoke(textures);
        return new Skin(url.toString(), "SLIM".equalsIgnoreCase(String.valueOf(model)) ? "slim" : "classic");
    }

    private static Skin paperSkin(final Object profile) throws ReflectiveOperationException {
        final Class<?> profileType;
        try {
            profileType = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
        } catch (final ClassNotFoundException e) {
            return null; // Spigot — the caller falls back.
        }
        if (!profileType.isInstance(profile)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final var properties = (java.util.Collection<?>) profileType.getMethod("getProperties").invoke(profile);
        final Class<?> propertyType = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
        for (final Object property : properties) {
            if ("textures".equals(propertyType.getMethod("getName").invoke(property))) {
                return skinFromTextures(String.valueOf(propertyType.getMethod("getValue").invoke(property)));
            }
        }
        return null;
    }

    /**
     * Extracts URL and model from a textures property value (Base64-wrapped textures JSON).
     */
    static Skin skinFromTextures(final String base64) {
        try {
            final String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
            final JsonObject skin = JsonParser.parseString(json).getAsJsonObject()
                    .getAsJsonObject("textures").getAsJsonObject("SKIN");
            final JsonElement url = skin.get("url");
            if (url == null) {
                return null;
            }
            final JsonObject meta = skin.has("metadata") ? skin.getAsJsonObject("metadata") : null;
            final boolean slim = meta != null && meta.has("model")
                    && "slim".equals(meta.get("model").getAsString());
            return new Skin(url.getAsString(), slim ? "slim" : "classic");
        } catch (final RuntimeException e) {
            return null;
        }
    }
}
