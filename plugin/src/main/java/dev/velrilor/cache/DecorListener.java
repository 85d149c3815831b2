/*
 * Turns the decorative block entities and hanging entities of a loaded chunk into a JSON payload
 * and emits it through the gateway sink as "world:chunk:decor". It also emits the colour bytes of
 * filled maps found in item frames as "world:map". Event handlers and the reflectively registered
 * hooks only queue chunk keys; flushPending later parses each key, rebuilds that chunk with
 * buildChunkDecor and hands the result to sendChunkDecor. decoratedChunks records which chunks
 * were last accepted with content, so a chunk whose decor vanished gets exactly one clearing
 * message. mapChecksums keeps a CRC per tracked map so refreshMaps resends only maps whose pixels
 * changed. Reflection covers API members that differ between server versions, and a failed lookup
 * yields null instead of an exception.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Collects the "decor" of chunks: banners, heads, signs and lecterns (block entities) and
 * item frames and paintings (entities), and emits it together with the contents of maps
 * shown in item frames, to keep them in sync.
 *
 * Chunks for which decor was sent are remembered, so that an empty message can clear them
 * once their decor is gone.
 */
public final class DecorListener implements Listener {

  /**
   * Example: "minecraft:oak_wall_sign[facing=north]" matches, with "oak_" as the optional prefix
   * and the trailing group taking the block-state brackets; "minecraft:player_head" matches with
   * no prefix; a name without the "minecraft:" namespace never matches.
   */
  private static final Pattern BLOCK_PATTERN =
      Pattern.compile(
          "^minecraft:([a-z_]+_)?(banner|wall_banner|sign|wall_sign|hanging_sign|"
              + "wall_hanging_sign|lectern|player_head|player_wall_head)(\\[.*)?$");

  /**
   * Caps each of the banner, sign, head, frame and painting arrays of one chunk, and also the
   * number of entries mapChecksums keeps.
   */
  private static final int MAX_DECOR_PER_CHUNK = 512;
  private static final int MAX_LECTERNS = 64;
  private static final int MAX_PAGES = 100;
  private static final int MAX_LINE_LENGTH = 512;
  /**
   * Fallback table from a pattern's short identifier to its name, consulted by patternName only
   * when the pattern type has no getKey.
   */
  private static final Map<String, String> BANNER_PATTERN_IDS = new HashMap<>();

  static {
    // Flat key/value list: each short identifier is followed by its name, so the array length must
    // stay even.
    String[] pairs = {
      "b", "base", "bl", "square_bottom_left", "br", "square_bottom_right",
      "tl", "square_top_left", "tr", "square_top_right", "bs", "stripe_bottom",
      "ts", "stripe_top", "ls", "stripe_left", "rs", "stripe_right", "cs", "stripe_center",
      "ms", "stripe_middle", "drs", "stripe_downright", "dls", "stripe_downleft",
      "ss", "small_stripes", "cr", "cross", "sc", "straight_cross", "bt", "triangle_bottom",
      "tt", "triangle_top", "bts", "triangles_bottom", "tts", "triangles_top",
      "ld", "diagonal_left", "rd", "diagonal_up_right", "lud", "diagonal_up_left",
      "rud", "diagonal_right", "mc", "circle", "mr", "rhombus",
      "vh", "half_vertical", "hh", "half_horizontal", "vhr", "half_vertical_right",
      "hhb", "half_horizontal_bottom", "bo", "border", "cbo", "curly_border",
      "gra", "gradient", "gru", "gradient_up", "bri", "bricks",
      "glb", "globe", "cre", "creeper", "sku", "skull", "flo", "flower",
      "moj", "mojang", "pig", "piglin", "flw", "flow", "gus", "guster"
    };
    // Steps by two so that pairs[i] is the key and pairs[i + 1] the value; an odd length would
    // throw ArrayIndexOutOfBoundsException here.
    for (int i = 0; i < pairs.length; i += 2) {
      BANNER_PATTERN_IDS.put(pairs[i], pairs[i + 1]);
    }
  }

  private final Plugin plugin;
  private final GatewayClient sink;
  private final ChunkSnapshotManager chunkFilter;
  /**
   * Concurrent set of "world:cx:cz" keys whose last emitted message carried decor and was accepted
   * by the sink.
   */
  private final Set<String> decoratedChunks = ConcurrentHashMap.newKeySet();
  /**
   * Plain HashSet; queueChunk adds to it only from a task run by the Bukkit scheduler on the main
   * server thread, while markPending adds directly on the caller's thread.
   */
  private final Set<String> pendingChunks = new HashSet<>();
  /**
   * The third constructor argument makes the map access-ordered, so get and put move an entry to
   * the end, and removeEldestEntry then drops the least recently used map once more than 512 are
   * tracked. A value of 0 means tracked but never successfully sent.
   */
  private final LinkedHashMap<Integer, Long> mapChecksums =
      new LinkedHashMap<Integer, Long>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Long> e) {
          return size() > MAX_DECOR_PER_CHUNK;
        }
      };

  /**
   * Null when Chunk has no getTileEntities(boolean); getTileStates then uses the no-argument form.
   */
  private static final Method getTileEntitiesMethod =
      findMethod(Chunk.class, "getTileEntities", boolean.class);
  /**
   * Null on APIs without sign sides, in which case signJson reads the lines from the sign itself.
   */
  private static final Class<?> sideClass = loadClass("org.bukkit.block.sign.Side");
  /**
   * Field lookups cached per runtime class; computeIfAbsent stores nothing when findField returns
   * null, so a class lacking the field is searched again on every call.
   */
  private static final Map<Class<?>, Field> mapFieldCache = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Field> colorsFieldCache = new ConcurrentHashMap<>();

  public DecorListener(Plugin plugin, GatewayClient sink, ChunkSnapshotManager chunkFilter) {
    this.plugin = plugin;
    this.sink = sink;
    this.chunkFilter = chunkFilter;

    // Each hook is registered only if its event class exists. The getter's return type decides the
    // path: a BlockState is queued via queueChunk, a Chunk is marked at once via markPending.
    registerEventHook(
        "org.bukkit.event.player.PlayerTakeLecternBookEvent", "getLectern");
    registerEventHook("org.bukkit.event.world.EntitiesLoadEvent", "getChunk");
  }

  /**
   * Example: world "world", chunk 3, -7 gives "world:3:-7". flushPending splits from the right, so
   * world names that contain ':' still parse.
   */
  private static String chunkKey(String world, int cx, int cz) {
    return world + ":" + cx + ":" + cz;
  }

  /** Clears the decorated, pending and map caches. */
  public void clearCaches() {
    // After this, a chunk that later turns empty sends no clearing message, because sendChunkDecor
    // finds no record of earlier decor.
    decoratedChunks.clear();
    pendingChunks.clear();
    mapChecksums.clear();
  }

  /** True if decor was sent for this chunk. */
  public boolean isDecorated(String world, int cx, int cz) {
    return decoratedChunks.contains(chunkKey(world, cx, cz));
  }

  /** True if the block state string names a decorative block entity. */
  public static boolean matchesDecorPattern(String name) {
    return BLOCK_PATTERN.matcher(name).matches();
  }

  /** Marks a chunk for resend on the next flush. */
  public void markPending(String world, int cx, int cz) {
    // Adds without going through the scheduler, unlike queueChunk.
    pendingChunks.add(chunkKey(world, cx, cz));
  }

  /**
   * Marks as pending the chunk from which an event is triggered, to be resent on the
   * next flush.
   */
  private void queueChunk(Location loc) {
    // Events may carry a location with no world; those are ignored rather than building a key from
    // a null name.
    if (loc == null || loc.getWorld() == null) return;
    // The shift floors the block coordinate divided by 16: x = 31 gives chunk 1, x = -1 gives
    // chunk -1.
    String key =
        chunkKey(loc.getWorld().getName(), loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    // The add is deferred to a main-thread task, so the plain HashSet is not touched from the
    // event's own thread.
    Bukkit.getScheduler().runTask(plugin, () -> pendingChunks.add(key));
  }

  /** Resends the decor of pending chunks that are still loaded and drops the rest. */
  public void flushPending() {
    // Every key is removed before any check, so keys that fail a check are dropped and not
    // retried.
    if (pendingChunks.isEmpty()) return;
    for (Iterator<String> it = pendingChunks.iterator(); it.hasNext(); ) {
      String key = it.next();
      it.remove();
      // Example key "my:world:3:-7": sep is the last ':', sep2 the one before it, giving world
      // "my:world", cx 3 and cz -7.
      int sep = key.lastIndexOf(':');
      int sep2 = key.lastIndexOf(':', sep - 1);
      String world = key.substring(0, sep2);
      int cx = Integer.parseInt(key.substring(sep2 + 1, sep));
      int cz = Integer.parseInt(key.substring(sep + 1));
      World w = Bukkit.getWorld(world);
      // Skips chunks that chunkFilter reports as not loaded, and also those the server itself has
      // unloaded; a null result from buildChunkDecor still reaches sendChunkDecor, which turns it
      // into a clearing message when needed.
      if (w == null || !chunkFilter.isLoaded(world, cx, cz)) continue;
      if (!w.isChunkLoaded(cx, cz)) continue;
      sendChunkDecor(world, cx, cz, buildChunkDecor(w.getChunkAt(cx, cz)));
    }
  }

  /**
   * Emits the decor of a chunk as {@code world:chunk:decor}. A null decor is only sent, as
   * an empty message, if decor was sent for the chunk before, so that it gets cleared.
   */
  public void sendChunkDecor(String world, int cx, int cz, JsonObject decor) {
    String key = chunkKey(world, cx, cz);
    // Null decor for a chunk never sent before produces no message at all.
    if (decor == null && !decoratedChunks.contains(key)) return;
    JsonObject msg = decor != null ? decor : new JsonObject();
    msg.addProperty("world", world);
    msg.addProperty("cx", cx);
    msg.addProperty("cz", cz);
    // decor itself is mutated with the world and coordinates. decoratedChunks changes only when
    // emit reports success, so it reflects the last message the sink accepted.
    if (sink.emit("world:chunk:decor", msg)) {
      if (decor != null) {
        decoratedChunks.add(key);
      } else {
        decoratedChunks.remove(key);
      }
    }
  }

  /** Builds the decor payload of a chunk, or null if it has nothing to show. */
  public JsonObject buildChunkDecor(Chunk chunk) {
    // The elapsed time is recorded in the finally block, so it is reported even when building
    // throws.
    long t0 = System.nanoTime();
    try {
      JsonArray banners = new JsonArray();
      JsonArray heads = new JsonArray();
      JsonArray signs = new JsonArray();
      JsonArray lecterns = new JsonArray();
      // Types are matched by Material name suffix: OAK_WALL_SIGN ends with SIGN and
      // WHITE_WALL_BANNER with BANNER. The instanceof check must also pass, and once a category
      // reaches its cap, further blocks of that kind are skipped silently.
      for (BlockState st : getTileStates(chunk)) {
        String name = st.getType().name();
        try {
          if (name.endsWith("BANNER") && st instanceof Banner && banners.size() < MAX_DECOR_PER_CHUNK) {
            JsonObject j = bannerJson((Banner) st);
            if (j != null) banners.add(j);
          } else if (name.endsWith("SIGN") && st instanceof Sign && signs.size() < MAX_DECOR_PER_CHUNK) {
            JsonObject j = signJson((Sign) st);
            if (j != null) signs.add(j);
          } else if ((name.equals("PLAYER_HEAD") || name.equals("PLAYER_WALL_HEAD")) && heads.size() < MAX_DECOR_PER_CHUNK) {
            JsonObject j = headJson(st);
            if (j != null) heads.add(j);
          } else if (name.equals("LECTERN") && lecterns.size() < MAX_LECTERNS) {
            JsonObject j = lecternJson(st);
            if (j != null) lecterns.add(j);
          }
        } catch (RuntimeException | LinkageError ex) {
          // A failing block is logged at FINE and skipped, so one bad block entity does not lose
          // the rest of the chunk.
          plugin.getLogger().log(Level.FINE, "decor " + name, ex);
        }
      }
      JsonArray frames = new JsonArray();
      JsonArray paintings = new JsonArray();
      for (Entity e : chunk.getEntities()) {
        try {
          if (e instanceof ItemFrame && frames.size() < MAX_DECOR_PER_CHUNK) {
            // itemFrameJson always returns an object, so every frame under the cap is listed,
            // including empty frames.
            frames.add(itemFrameJson((ItemFrame) e));
          } else if (e instanceof Painting && paintings.size() < MAX_DECOR_PER_CHUNK) {
            JsonObject j = paintingJson((Painting) e);
            if (j != null) paintings.add(j);
          }
        } catch (RuntimeException | LinkageError ex) {
          plugin.getLogger().log(Level.FINE, "decor " + e.getType(), ex);
        }
      }
      JsonObject decor = new JsonObject();
      addIfNotEmpty(decor, "banners", banners);
      addIfNotEmpty(decor, "heads", heads);
      addIfNotEmpty(decor, "signs", signs);
      addIfNotEmpty(decor, "frames", frames);
      addIfNotEmpty(decor, "paintings", paintings);
      addIfNotEmpty(decor, "lecterns", lecterns);
      // Null when all six arrays were empty, which sendChunkDecor treats as no decor.
      return decor.size() == 0 ? null : decor;
    } finally {
      Metrics.recordTask("decor", System.nanoTime() - t0);
    }
  }

  private static void addIfNotEmpty(JsonObject decor, String key, JsonArray array) {
    if (array.size() > 0) decor.add(key, array);
  }

  private static BlockState[] getTileStates(Chunk chunk) {
    // Any reflective failure falls through to the plain getTileEntities() call below.
    if (getTileEntitiesMethod != null) {
      try {
        return (BlockState[]) getTileEntitiesMethod.invoke(chunk, false);
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
    return chunk.getTileEntities();
  }

  private static JsonObject toBlockJson(Block b) {
    JsonObject j = new JsonObject();
    j.addProperty("x", b.getX());
    j.addProperty("y", b.getY());
    j.addProperty("z", b.getZ());
    return j;
  }

  private static String dyeColorName(Object colorValue) {
    if (!(colorValue instanceof DyeColor)) return null;
    String name = ((DyeColor) colorValue).name().toLowerCase(Locale.ROOT);
    // Maps the older colour name "silver" to "light_gray"; a value that is not a DyeColor, null
    // included, gives null.
    return name.equals("silver") ? "light_gray" : name;
  }

  private static JsonObject bannerJson(Banner banner) {
    List<org.bukkit.block.banner.Pattern> bannerPatterns = banner.getPatterns();
    // Banners without patterns yield null, so plain banners are not sent.
    if (bannerPatterns.isEmpty()) return null;
    JsonArray patterns = new JsonArray();
    for (org.bukkit.block.banner.Pattern p : bannerPatterns) {
      String id = patternName(p);
      String clr = dyeColorName(p.getColor());
      // Patterns with an unresolved name or colour are dropped, and at most 16 pairs are kept.
      // Each pair looks like ["stripe_top", "red"].
      if (id != null && clr != null && patterns.size() < 16) {
        JsonArray pair = new JsonArray();
        pair.add(id);
        pair.add(clr);
        patterns.add(pair);
      }
    }
    if (patterns.size() == 0) return null;
    JsonObject j = toBlockJson(banner.getBlock());
    j.add("patterns", patterns);
    return j;
  }

  // Uses the pattern type's namespaced key, or else maps its short identifier.
  private static String patternName(org.bukkit.block.banner.Pattern p) {
    // Example: a key "minecraft:stripe_top" becomes "stripe_top"; with no key, an identifier "ts"
    // is looked up in the table and also yields "stripe_top"; an unknown identifier yields null.
    Object type = invokeGetter(p, "getPattern");
    if (type == null) return null;
    Object key = invokeGetter(type, "getKey");
    if (key != null) return stripMinecraftNamespace(String.valueOf(key));
    Object id = invokeGetter(type, "getIdentifier");
    return id == null ? null : BANNER_PATTERN_IDS.get(String.valueOf(id));
  }

  private static String stripMinecraftNamespace(String k) {
    String s = k.toLowerCase(Locale.ROOT);
    // The text is lowercased before the check, and keys from other namespaces are returned whole.
    return s.startsWith("minecraft:") ? s.substring("minecraft:".length()) : s;
  }

  private static JsonObject signJson(Sign sign) {
    JsonObject front, back = null;
    // If the Side class exists but getSide cannot be called, side is null and the sign falls back
    // to being read as one face. The back is read only after the front side was obtained.
    Object side = sideClass == null ? null : invokeWithArg(sign, "getSide", sideClass, findEnumConstant(sideClass, "FRONT"));
    if (side != null) {
      front = signSideJson(side);
      back = signSideJson(invokeWithArg(sign, "getSide", sideClass, findEnumConstant(sideClass, "BACK")));
    } else {
      front = signSideJson(sign); // without sign sides the plain API is the front
    }
    // A sign is dropped only when both faces are blank.
    if (front == null && back == null) return null;
    JsonObject j = toBlockJson(sign.getBlock());
    // The output always has a front; an empty one stands in when only the back carries text.
    j.add("front", front != null ? front : emptySignSide());
    if (back != null) j.add("back", back);
    return j;
  }

  private static JsonObject emptySignSide() {
    JsonObject j = new JsonObject();
    j.add("lines", new JsonArray());
    return j;
  }

  /** Lines, text colour and glow of a sign side (or of a sign); null if all lines are blank. */
  private static JsonObject signSideJson(Object side) {
    // Accepts only a String[] from getLines; any other result, or a null side, gives null.
    Object lines = side == null ? null : invokeGetter(side, "getLines");
    if (!(lines instanceof String[])) return null;
    String[] textLines = (String[]) lines;
    boolean any = false;
    JsonArray lineArray = new JsonArray();
    // Reads at most four lines, cutting each to 512 characters; null lines become "".
    for (int i = 0; i < Math.min(4, textLines.length); i++) {
      String t = textLines[i] == null ? "" : textLines[i];
      if (t.length() > MAX_LINE_LENGTH) t = t.substring(0, MAX_LINE_LENGTH);
      any |= !t.replaceAll("\u00a7.", "").trim().isEmpty();
      lineArray.add(t);
    }
    if (!any) return null;
    JsonObject j = new JsonObject();
    j.add("lines", lineArray);
    // Colour is read reflectively and omitted when black. Glow is added only when isGlowingText
    // returns true.
    Object c = invokeGetter(side, "getColor");
    String colorName = dyeColorName(c);
    if (colorName != null && !colorName.equals("black")) j.addProperty("color", colorName);
    if (Boolean.TRUE.equals(invokeGetter(side, "isGlowingText"))) j.addProperty("glow", true);
    return j;
  }

  private static JsonObject headJson(BlockState head) {
    String skinUrl = PlayerSkins.getSkinUrl(head);
    String ownerName = PlayerSkins.getOwnerName(head);
    // A head with neither a skin URL nor an owner name is dropped.
    if (skinUrl == null && ownerName == null) return null;
    JsonObject j = toBlockJson(head.getBlock());
    String ownerUuid = PlayerSkins.getOwnerUuid(head);
    // The UUID is left out when absent or all zeros.
    if (ownerUuid != null && !ownerUuid.equals("00000000-0000-0000-0000-000000000000")) {
      j.addProperty("uuid", ownerUuid);
    }
    // Names outside 1 to 32 characters and skin URLs over 256 characters are omitted, while the
    // head is still sent with its coordinates.
    if (ownerName != null && !ownerName.isEmpty() && ownerName.length() <= 32) {
      j.addProperty("name", ownerName);
    }
    if (skinUrl != null && skinUrl.length() <= 256) {
      j.addProperty("skin", skinUrl);
    }
    return j;
  }

  private static JsonObject lecternJson(BlockState lectern) {
    // The inventory is fetched by reflection, and the book is read from slot 0. A missing item, an
    // item without meta, or meta that is not BookMeta yields null.
    Object inv = invokeGetter(lectern, "getInventory");
    ItemStack book = inv instanceof Inventory ? ((Inventory) inv).getItem(0) : null;
    if (book == null || !book.hasItemMeta()) return null;
    ItemMeta meta = book.getItemMeta();
    if (!(meta instanceof BookMeta)) return null;
    BookMeta bm = (BookMeta) meta;
    JsonArray pages = new JsonArray();
    for (String p : bm.getPages()) {
      // At most 100 pages are sent, each cut to 2048 characters, with null pages sent as "". The
      // title is cut to 64 characters, and a book with no pages still yields an empty pages array.
      if (pages.size() >= MAX_PAGES) break;
      String page = p == null ? "" : p;
      if (page.length() > 2048) page = page.substring(0, 2048);
      pages.add(page);
    }
    JsonObject j = toBlockJson(lectern.getBlock());
    if (bm.hasTitle()) j.addProperty("title", truncate(bm.getTitle(), 64));
    j.add("pages", pages);
    return j;
  }

  private static String truncate(String value, int max) {
    return value.length() > max ? value.substring(0, max) : value;
  }

  private static void addLocation(JsonObject j, Entity e) {
    Location l = e.getLocation();
    // Rounds to three decimals: 12.34567 becomes 12345.67, rounds to 12346, and divides back to
    // 12.346.
    j.addProperty("x", Math.round(l.getX() * 1000.0) / 1000.0);
    j.addProperty("y", Math.round(l.getY() * 1000.0) / 1000.0);
    j.addProperty("z", Math.round(l.getZ() * 1000.0) / 1000.0);
  }

  private JsonObject itemFrameJson(ItemFrame frame) {
    JsonObject j = new JsonObject();
    addLocation(j, frame);
    j.addProperty("facing", frame.getFacing().name().toLowerCase(Locale.ROOT));
    // Glow frames are recognised by entity type name, so no dedicated class is needed.
    if (frame.getType().name().equals("GLOW_ITEM_FRAME")) j.addProperty("glow", true);
    ItemStack item = frame.getItem();
    if (item != null && item.getType() != Material.AIR) {
      j.addProperty("item", item.getType().name().toLowerCase(Locale.ROOT));
      // trackMap runs while the chunk is being built, so a map not seen before is emitted as a
      // side effect of buildChunkDecor.
      Integer mapId = mapIdOf(item);
      if (mapId != null) {
        j.addProperty("map", mapId);
        trackMap(mapId);
      }
    }
    // The ordinal of the Rotation enum is used; 0 is omitted and the mask keeps the value within
    // 0..7.
    int rotation = frame.getRotation().ordinal(); // 0..7 → Rotation
    if (rotation > 0) j.addProperty("rotation", rotation & 7);
    return j;
  }

  private static JsonObject paintingJson(Painting painting) {
    Art art = painting.getArt();
    // The motive comes from the art's namespaced key when getKey exists, otherwise from the
    // lowercased enum name.
    Object keyedArt = invokeGetter(art, "getKey");
    String motive = keyedArt != null ? stripMinecraftNamespace(String.valueOf(keyedArt))
        : art instanceof Enum ? ((Enum<?>) art).name().toLowerCase(Locale.ROOT) : null;
    Object width = invokeGetter(art, "getBlockWidth");
    Object height = invokeGetter(art, "getBlockHeight");
    BlockFace facing = painting.getFacing();
    // Paintings whose size cannot be read, or that face up or down (nonzero getModY), are skipped.
    if (motive == null || !(width instanceof Integer) || !(height instanceof Integer)
        || facing.getModY() != 0) return null;
    JsonObject j = new JsonObject();
    addLocation(j, painting);
    j.addProperty("facing", facing.name().toLowerCase(Locale.ROOT));
    j.addProperty("motive", motive);
    // Sizes are clamped to 1..16, so 4 stays 4 and 20 becomes 16.
    j.addProperty("w", Math.max(1, Math.min(16, (Integer) width)));
    j.addProperty("h", Math.max(1, Math.min(16, (Integer) height)));
    return j;
  }

  /** Map id of a filled map item, or null for any other item. */
  private static Integer mapIdOf(ItemStack item) {
    if (!item.getType().name().equals("FILLED_MAP")) return null;
    ItemMeta meta = item.getItemMeta();
    // Uses hasMapId and getMapId when the meta provides them and reports an id.
    if (meta != null && Boolean.TRUE.equals(invokeGetter(meta, "hasMapId"))) {
      Object id = invokeGetter(meta, "getMapId");
      if (id instanceof Integer) return (Integer) id;
    }
    // Reached for every FILLED_MAP without a readable id, so a filled map always yields a non-null
    // id.
    return (int) item.getDurability(); // fallback: the durability holds the map id
  }

  private void trackMap(int mapId) {
    // A new id is tracked with 0 and sent at once; if that send fails the 0 stays, and refreshMaps
    // retries it. put may evict the least recently used map.
    if (!mapChecksums.containsKey(mapId)) {
      // New map: tracked with checksum 0 and sent right away.
      mapChecksums.put(mapId, 0L);
      sendMap(mapId);
    } else {
      // On this access-ordered map, get moves the entry to the most recently used end, which keeps
      // maps still shown in frames from being evicted.
      mapChecksums.get(mapId); // touch the entry to refresh its LRU position
    }
  }

  /** Rereads all tracked maps and sends those whose content has changed. */
  public void refreshMaps() {
    // Iterates over a copy, because sendMap's get and put reorder the access-ordered map and would
    // otherwise throw ConcurrentModificationException.
    for (Integer mapId : new ArrayList<>(mapChecksums.keySet())) {
      sendMap(mapId);
    }
  }

  private void sendMap(int mapId) {
    byte[] colors = readMapColors(mapId);
    if (colors == null) return;
    CRC32 crc = new CRC32();
    crc.update(colors);
    // CRC32 values lie in 0..4294967295, so adding 1 fits in a long; a CRC of 0 is stored as 1.
    long checksum = crc.getValue() + 1L; // +1 so it never equals the "not sent" marker 0
    Long previous = mapChecksums.get(mapId);
    // Unboxes and compares numerically; an unchanged map, or a read that failed earlier, sends
    // nothing.
    if (previous != null && previous == checksum) return;
    JsonObject msg = new JsonObject();
    msg.addProperty("id", mapId);
    msg.addProperty("colors", Base64.getEncoder().encodeToString(colors));
    // The checksum is stored only after the sink accepts the message, so a rejected send is
    // retried on the next refresh. The put re-adds an id evicted in the meantime.
    if (sink.emit("world:map", msg)) {
      mapChecksums.put(mapId, checksum);
    }
  }

  /** Reads the 128×128 colour bytes of a map reflectively from the server internals. */
  private static byte[] readMapColors(int mapId) {
    try {
      Object map = null;
      // Uses the first public getMap with one parameter, passing the id as short or int to match
      // its type; any other parameter type makes invoke throw, and the catch turns that into null.
      for (java.lang.reflect.Method m : Bukkit.class.getMethods()) {
        if (m.getName().equals("getMap") && m.getParameterCount() == 1) {
          Class<?> p = m.getParameterTypes()[0];
          map = m.invoke(null, p == short.class ? (Object) (short) mapId : (Object) mapId);
          break;
        }
      }
      // A missing map view yields null and sendMap sends nothing.
      if (map == null) return null;
      // Map view → internal map data (first non-primitive field of a net.minecraft type)
      Field wm = mapFieldCache.computeIfAbsent(map.getClass(), c -> findField(c,
          f -> !f.getType().isPrimitive() && f.getType().getName().startsWith("net.minecraft")));
      // The first non-static, non-primitive field whose type name starts with net.minecraft,
      // searched up the superclass chain, is read as the internal map data.
      Object worldMap = wm == null ? null : wm.get(map);
      if (worldMap == null) return null;
      // Map colours: first byte[] field, expected to hold 16384 bytes
      Field cf = colorsFieldCache.computeIfAbsent(worldMap.getClass(),
          c -> findField(c, f -> f.getType() == byte[].class));
      // The first non-static byte[] field of the map data is read as its colours.
      Object colors = cf == null ? null : cf.get(worldMap);
      // Only an array of exactly 16384 bytes is accepted, and it is cloned so the checksum and the
      // Base64 text come from one copy that does not share the server's array.
      return colors instanceof byte[] && ((byte[]) colors).length == 128 * 128
          ? ((byte[]) colors).clone() : null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return null;
    }
  }

  private static Field findField(Class<?> type, Predicate<Field> match) {
    // Walks the class and then its superclasses, stopping before Object and ignoring static
    // fields.
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) && match.test(f)) {
          // Made accessible so private fields can be read through Field.get.
          f.setAccessible(true);
          return f;
        }
      }
    }
    return null;
  }

  // Events that may change decor queue the chunk of the affected block or entity.

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSignChange(SignChangeEvent event) {
    queueChunk(event.getBlock().getLocation());
  }

  /**
   * Registered without ignoreCancelled, so cancelled right-clicks also queue the chunk. Only
   * right-clicks on a block whose type name ends in SIGN or is LECTERN are queued.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onInteract(PlayerInteractEvent event) {
    Block block = event.getClickedBlock();
    if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
    String name = block.getType().name();
    if (name.endsWith("SIGN") || name.equals("LECTERN")) {
      queueChunk(block.getLocation());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onHangingPlace(HangingPlaceEvent event) {
    queueChunk(event.getEntity().getLocation());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onHangingBreak(HangingBreakEvent event) {
    queueChunk(event.getEntity().getLocation());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onInteractEntity(PlayerInteractEntityEvent event) {
    // Right-clicks can put or turn items in a frame, so the frame's chunk is queued.
    if (event.getRightClicked() instanceof ItemFrame) {
      queueChunk(event.getRightClicked().getLocation());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent event) {
    // Hitting a frame can knock its item out, so the frame's chunk is queued.
    if (event.getEntity() instanceof ItemFrame) {
      queueChunk(event.getEntity().getLocation());
    }
  }

  /** Registers an event by class name, since it may not exist on every API version. */
  @SuppressWarnings("unchecked")
  private void registerEventHook(String eventClassName, String getterName) {
    Class<?> rawEventClass = loadClass(eventClassName);
    // Classes missing on this server, or classes that are not Events, are silently skipped.
    if (rawEventClass == null || !Event.class.isAssignableFrom(rawEventClass)) return;
    final Class<? extends Event> eventClass = (Class<? extends Event>) rawEventClass;
    // MONITOR priority with the final argument true, so the executor runs after other handlers and
    // skips cancelled events.
    Bukkit.getPluginManager()
        .registerEvent(
            eventClass,
            this,
            EventPriority.MONITOR,
            (l, event) -> {
              // Events of other types that reach the executor are ignored.
              if (!eventClass.isInstance(event)) return;
              // The getter is called by name through reflection. A BlockState is queued through
              // the scheduler, while a Chunk is marked pending at once.
              Object value = invokeGetter(event, getterName);
              if (value instanceof BlockState) {
                queueChunk(((BlockState) value).getLocation());
              } else if (value instanceof Chunk) {
                Chunk chunk = (Chunk) value;
                markPending(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
              }
            },
            plugin,
            true);
  }

  private static Class<?> loadClass(String name) {
    try {
      // Class.forName also initialises the class; a missing class or a linkage error gives null.
      return Class.forName(name);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  private static Method findMethod(Class<?> type, String name, Class<?>... params) {
    try {
      return type.getMethod(name, params);
    } catch (ReflectiveOperationException | LinkageError e) {
      return null;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object findEnumConstant(Class<?> type, String name) {
    // Returns null when no constant has that name.
    for (Object c : type.getEnumConstants()) {
      if (((Enum) c).name().equals(name)) return c;
    }
    return null;
  }

  private static Object invokeGetter(Object target, String name) {
    try {
      // getMethod finds public methods, inherited ones included. setAccessible allows calling them
      // on non-public implementation classes, and any failure, including one thrown by the method
      // itself, returns null.
      Method m = target.getClass().getMethod(name);
      m.setAccessible(true);
      return m.invoke(target);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return null;
    }
  }

  private static Object invokeWithArg(Object target, String name, Class<?> paramType, Object arg) {
    try {
      // Matches the parameter type exactly and, like invokeGetter, turns any failure into null.
      Method m = target.getClass().getMethod(name, paramType);
      m.setAccessible(true);
      return m.invoke(target, arg);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return null;
    }
  }
}
