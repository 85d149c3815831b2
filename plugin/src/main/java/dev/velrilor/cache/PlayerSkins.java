/*
 * Wraps server APIs that may or may not exist at runtime, so one plugin build can query chunks,
 * biomes, server health and player or head skins across server variants. Optional methods are
 * looked up by reflection once, when the class loads, and stored as fields that are null when the
 * method is absent. Each public helper checks its field, calls the method if present, and
 * otherwise falls back to a plain Bukkit call or a fixed default, so callers never see reflection
 * exceptions. Skin lookups try a Bukkit profile, then a Paper profile, then a raw getProfile
 * object, all ending in parseTextures.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlayerSkins {
    /**
     * Each of these lookups runs once during static initialisation; a null value means the server
     * lacks that method, and the helpers below test for it before invoking.
     */
    private static final Method chunkAtAsyncMethod = findMethod(World.class, "getChunkAtAsync", int.class, int.class, boolean.class);
    private static final Method minHeightMethod = findMethod(World.class, "getMinHeight");
    private static final Method minecraftVersionMethod = findMethod(Bukkit.class, "getMinecraftVersion");
    private static final Method tpsMethod = findMethod(Bukkit.class, "getTPS");
    private static final Method averageTickTimeMethod = findMethod(Bukkit.class, "getAverageTickTime");
    private static final Method playerProfileMethod = findMethod(Player.class, "getPlayerProfile");
    /**
     * Spigot exposes TPS on the nested Server.Spigot type rather than on Bukkit, so it needs its
     * own class lookup; any failure leaves the field null.
     */
    private static final Method spigotTpsMethod = findSpigotTps();

    private PlayerSkins() {}

    private static Method findSpigotTps() {
        try {
            return Class.forName("org.bukkit.Server$Spigot").getMethod("getTPS");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the method or one of its types cannot be resolved,
     * which is what lets the static fields above initialise on any server.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean supportsAsyncChunks() {
        return chunkAtAsyncMethod != null;
    }

    public static int getMinHeight(World world) {
        // Worlds without a reported minimum height are treated as starting at Y 0, which is also
        // the value returned if the call fails.
        if (minHeightMethod == null) return 0;
        try {
            return (Integer) minHeightMethod.invoke(world);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int getLoadedChunkCount(World world) {
        return world.getLoadedChunks().length;
    }

    @SuppressWarnings("unchecked")
    public static CompletableFuture<Chunk> getChunkAsync(World world, int chunkX, int chunkZ) {
        // If the async method exists but the invocation throws, control falls through to the
        // synchronous path rather than failing.
        if (chunkAtAsyncMethod != null) {
            try {
                return (CompletableFuture<Chunk>) chunkAtAsyncMethod.invoke(world, chunkX, chunkZ, false);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the synchronous lookup below.
            }
        }
        try {
            // On the synchronous path an ungenerated chunk yields a future completed with null, so
            // callers must handle a null chunk as well as a failed future.
            if (!world.isChunkGenerated(chunkX, chunkZ)) return CompletableFuture.completedFuture(null);
            return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
        } catch (RuntimeException ex) {
            // Errors from the synchronous lookup are delivered through the future instead of being
            // thrown to the caller.
            CompletableFuture<Chunk> failed = new CompletableFuture<>();
            failed.completeExceptionally(ex);
            return failed;
        }
    }

    public static String getServerVersion() {
        if (minecraftVersionMethod != null) {
            try { return String.valueOf(minecraftVersionMethod.invoke(null)); }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return trimVersion(Bukkit.getBukkitVersion());
    }

    /**
     * Keeps the text before the first '-', so "x-y-z" becomes "x"; a string that starts with '-'
     * has marker 0 and is returned whole, and null or empty gives "unknown".
     */
    static String trimVersion(String fullVersion) {
        if (fullVersion == null || fullVersion.isEmpty()) return "unknown";
        int marker = fullVersion.indexOf('-');
        return marker > 0 ? fullVersion.substring(0, marker) : fullVersion;
    }

    public static double getTps() {
        try {
            // Only the first element of the returned array is used; when neither TPS method exists
            // or a call fails, 20.0 is returned.
            if (tpsMethod != null) return ((double[]) tpsMethod.invoke(null))[0];
            if (spigotTpsMethod == null) return 20.0;
            return ((double[]) spigotTpsMethod.invoke(Bukkit.spigot()))[0];
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 20.0;
        }
    }

    /**
     * Returns a boxed Double so that null can mean "not available" rather than a real tick time of
     * zero.
     */
    public static Double getAverageTickTime() {
        if (averageTickTimeMethod == null) return null;
        try { return ((Number) averageTickTimeMethod.invoke(null)).doubleValue(); }
        catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    private static final Method biome3Method = findMethod(ChunkSnapshot.class, "getBiome", int.class, int.class, int.class);
    private static final Method biome2Method = findMethod(ChunkSnapshot.class, "getBiome", int.class, int.class);
    /**
     * Caches the getKey lookup per biome class; ConcurrentHashMap stores no entry when the
     * function returns null, so classes without getKey are looked up again on every call.
     */
    private static final Map<Class<?>, Method> keyMethodCache = new ConcurrentHashMap<>();

    public static String getBiomeKey(ChunkSnapshot snapshot, int localX, int worldY, int localZ) {
        try {
            // The three-argument getBiome, which takes a Y value, is preferred; the two-argument
            // form ignores worldY.
            Object biome = biome3Method != null ? biome3Method.invoke(snapshot, localX, worldY, localZ)
                : biome2Method != null ? biome2Method.invoke(snapshot, localX, localZ) : null;
            if (biome == null) return "minecraft:plains";
            Method key = keyMethodCache.computeIfAbsent(biome.getClass(), type -> findMethod(type, "getKey"));
            if (key != null) return String.valueOf(key.invoke(biome));
            // Without a getKey method the name is lower-cased and namespaced, so an enum constant
            // DESERT becomes "minecraft:desert".
            return "minecraft:" + (biome instanceof Enum<?> e ? e.name() : biome.toString()).toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "minecraft:plains";
        }
    }

    public static boolean isInLava(Player player) {
        // Only the block at the player's location is checked, so the result depends on that single
        // block's type.
        return player.getLocation().getBlock().getType() == Material.LAVA;
    }

    /**
     * Holds a skin URL and a model that the parsers here set to either "slim" or "classic".
     */
    public static final class SkinTexture {
        public final String url;
        public final String model;
        SkinTexture(String url, String model) {
            this.url = url;
            this.model = model;
        }
    }

    /**
     * Tries the player's profile as a Bukkit profile, then as a Paper profile, and only then the
     * getProfile route; any reflection or runtime failure yields null.
     */
    public static SkinTexture getPlayerSkin(Player player) {
        try {
            if (playerProfileMethod != null) {
                Object profile = playerProfileMethod.invoke(player);
                if (profile != null) {
                    SkinTexture texture = getBukkitProfileSkin(profile);
                    if (texture == null) texture = getPaperProfileSkin(profile);
                    if (texture != null) return texture;
                }
            }
            return getProfileSkin(player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Only the owner profile is read as a Bukkit profile and only the player profile as a Paper
     * profile; if neither yields a skin, null is returned.
     */
    public static String getSkinUrl(Object headMeta) {
        try {
            Object texture = invokeFirstGetter(headMeta, "getOwnerProfile");
            SkinTexture skin = texture == null ? null : getBukkitProfileSkin(texture);
            if (skin == null) {
                texture = invokeFirstGetter(headMeta, "getPlayerProfile");
                skin = texture == null ? null : getPaperProfileSkin(texture);
            }
            return skin == null ? null : skin.url;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static String getOwnerUuid(Object headMeta) {
        try {
            // Each pair is a profile getter followed by the ID getter on its result; the first
            // pair that produces a UUID wins, and null is returned if none does.
            for (String[] path : new String[][]{{"getOwnerProfile","getUniqueId"},{"getPlayerProfile","getId"},{"getOwningPlayer","getUniqueId"}}) {
                Object value = invokeFirstGetter(headMeta, path[0]);
                value = value == null ? null : invokeFirstGetter(value, path[1]);
                if (value instanceof UUID uuid) return uuid.toString();
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        return null;
    }

    public static String getOwnerName(Object headMeta) {
        try {
            // Profile names are preferred over the owning player's name, which is consulted only
            // when both profile getters give no name.
            for (String profileGetter : new String[]{"getOwnerProfile","getPlayerProfile"}) {
                Object profile = invokeFirstGetter(headMeta, profileGetter);
                Object name = profile == null ? null : invokeFirstGetter(profile, "getName");
                if (name != null) return String.valueOf(name);
            }
            Object player = invokeFirstGetter(headMeta, "getOwningPlayer");
            Object name = player == null ? null : invokeFirstGetter(player, "getName");
            return name == null ? null : String.valueOf(name);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return null; }
    }

    static SkinTexture getProfileSkin(Object owner) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getProfile;
        // Only a missing getProfile method is treated as "no skin" here; later reflection failures
        // propagate to callers such as getPlayerSkin, which catch them.
        try { getProfile = owner.getClass().getMethod("getProfile"); }
        catch (NoSuchMethodException ignored) { return null; }
        Object profile = getProfile.invoke(owner);
        if (profile == null) return null;

        Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
        Method get = properties.getClass().getMethod("get", Object.class);
        // The properties object is read through its get(Object) method, and the value for
        // "textures" is expected to be a Collection; the first entry that parses into a texture is
        // returned.
        for (Object property : (Collection<?>) get.invoke(properties, "textures")) {
            Object encoded = invokeFirstGetter(property, "getValue", "value");
            if (encoded == null) continue;
            SkinTexture parsed = parseTextures(String.valueOf(encoded));
            if (parsed != null) return parsed;
        }
        return null;
    }

    /**
     * Returns the result of the first method name that exists, even if that result is null; later
     * names are tried only when earlier methods are missing.
     */
    private static Object invokeFirstGetter(Object value, String... methodNames) throws IllegalAccessException, InvocationTargetException {
        for (String methodName : methodNames) {
            try { return value.getClass().getMethod(methodName).invoke(value); }
            catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    private static SkinTexture getBukkitProfileSkin(Object profile) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> profileClass;
        try { profileClass = Class.forName("org.bukkit.profile.PlayerProfile"); }
        catch (ClassNotFoundException ignored) { return null; }
        if (!profileClass.isInstance(profile)) return null;
        Object textures = profileClass.getMethod("getTextures").invoke(profile);
        Class<?> texturesClass = Class.forName("org.bukkit.profile.PlayerTextures");
        Object url = texturesClass.getMethod("getSkin").invoke(textures);
        if (url == null) return null;
        Object model = texturesClass.getMethod("getSkinModel").invoke(textures);
        // The model comparison ignores case, and a null model becomes the string "null", so
        // anything other than SLIM is reported as "classic".
        return new SkinTexture(url.toString(), "SLIM".equalsIgnoreCase(String.valueOf(model)) ? "slim" : "classic");
    }

    private static SkinTexture getPaperProfileSkin(Object profile) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> profileClass;
        try { profileClass = Class.forName("com.destroystokyo.paper.profile.PlayerProfile"); }
        catch (ClassNotFoundException ignored) { return null; }
        if (!profileClass.isInstance(profile)) return null;

        Collection<?> properties = (Collection<?>) profileClass.getMethod("getProperties").invoke(profile);
        Class<?> propertyClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
        // The loop stops at the first property named "textures" and returns its parsed value, even
        // when parsing yields null.
        for (Object property : properties) {
            if ("textures".equals(propertyClass.getMethod("getName").invoke(property)))
                return parseTextures(String.valueOf(propertyClass.getMethod("getValue").invoke(property)));
        }
        return null;
    }

    static SkinTexture parseTextures(String encoded) {
        try {
            // The value is Base64-encoded UTF-8 JSON; invalid Base64 or missing textures or SKIN
            // objects raise RuntimeExceptions that are caught below and turn into null.
            JsonObject root = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject skin = root.getAsJsonObject("textures").getAsJsonObject("SKIN");
            JsonElement url = skin.get("url");
            if (url == null) return null;
            JsonObject metadata = skin.has("metadata") ? skin.getAsJsonObject("metadata") : null;
            // Only an exact, case-sensitive "slim" in metadata.model selects the slim model;
            // missing metadata means "classic".
            boolean slim = metadata != null && metadata.has("model") && "slim".equals(metadata.get("model").getAsString());
            return new SkinTexture(url.getAsString(), slim ? "slim" : "classic");
        } catch (RuntimeException ignored) { return null; }
    }
}
