/*
 * Collects sound-related world activity from Bukkit events into per-world JSON row buffers, and
 * only while the gateway is connected and the world passes the filter. flush() then emits one
 * "world:sound" payload per world holding whichever kinds have rows, and empties every buffer.
 * Note, lightning, horn and explosion rows are capped per world per window. Disc rows are uncapped
 * but written only when a jukebox's disc differs from the last one reported. Horn and disc
 * handling defer to the next server tick through the scheduler. The maps are unsynchronized, so
 * flush must run on the thread that runs the handlers and scheduled tasks.
 */
package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.NotePlayEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/** Records note-block notes, jukebox disc changes, lightning, goat horns and explosions per world until the next flush. */
public final class SoundEventListener implements Listener {
    /** Note-block instrument names; the index is sent as the instrument id. */
    private static final List<String> INSTRUMENTS = Arrays.asList("harp", "basedrum",
            "snare", "hat", "bass", "flute", "bell", "guitar", "chime", "xylophone",
            "iron_xylophone", "cow_bell", "didgeridoo", "bit", "banjo", "pling",
            "zombie", "skeleton", "creeper", "dragon", "wither_skeleton", "piglin");
    /**
     * Pulls the instrument value out of the block-data string; for example "instrument=bell"
     * yields "bell", which sits at index 6 in INSTRUMENTS.
     */
    private static final Pattern INSTRUMENT_PATTERN = Pattern.compile("instrument=([a-z_]+)");
    /** Per-world cap on notes collected between flushes. */
    private static final int MAX_NOTES_PER_WORLD = 1024;

    private final Plugin plugin;
    private final Settings worldFilter;
    private final GatewayClient broadcaster;
    /** Notes collected since the last drain, as `[x, y, z, instrumentOrdinal, note]` rows per world. */
    private final Map<String, JsonArray> notesByWorld = new HashMap<>();
    /** Jukebox updates collected since the last drain, as `[x, y, z, disc]` rows. */
    private final Map<String, JsonArray> discsByWorld = new HashMap<>();
    /** Lightning strikes collected since the last drain, as `[x, y, z]` rows. */
    private final Map<String, JsonArray> lightningByWorld = new HashMap<>();
    /** Goat-horn uses collected since the last drain, as `[x, y, z, hornType]` rows. */
    private final Map<String, JsonArray> hornsByWorld = new HashMap<>();
    /** Block explosions collected since the last drain, as `[x, y, z]` rows. */
    private final Map<String, JsonArray> explosionsByWorld = new HashMap<>();
    /** Players whose horn was already reported in the current flush window. */
    private final Set<UUID> hornedPlayers = new HashSet<>();
    /** The goat-horn item, or null on server versions without it. */
    private static final Material GOAT_HORN = Material.matchMaterial("GOAT_HORN");
    /** Keywords of the goat-horn instrument keys; the index is the horn type, 0 is also the fallback. */
    private static final List<String> HORN_KEYWORDS = Arrays.asList("ponder", "sing",
            "seek", "feel", "admire", "call", "yearn", "dream");
    /** Recently seen lightning entity ids, so one strike is recorded once; capped at 256. */
    private final Set<Integer> recentLightningIds = Collections.newSetFromMap(
            new LinkedHashMap<Integer, Boolean>(32, 0.75f, false) {
                // With insertion order (the false flag), adding a 257th id drops the oldest-added
                // one, so an id re-seen after eviction would be recorded again.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, Boolean> e) {
                    return size() > 256;
                }
            });
    /**
     * Once a world's buffer reaches its cap, later rows are dropped silently until flush clears
     * the buffers.
     */
    private static final int MAX_LIGHTNING_PER_WORLD = 64;
    private static final int MAX_HORNS_PER_WORLD = 64;
    private static final int MAX_EXPLOSIONS_PER_WORLD = 64;
    /** Last reported disc per jukebox position, access-ordered and capped at 1024 entries. */
    private final LinkedHashMap<String, String> lastDiscByBlock = new LinkedHashMap<String, String>(64, 0.75f, true) {
        // Access order (the true flag) means the get in updateDisc refreshes an entry. Past 1024
        // entries, the least recently used jukebox is forgotten and later reads as null, which is
        // treated like "".
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 1024;
        }
    };

    public SoundEventListener(Plugin plugin, Settings worldFilter, GatewayClient broadcaster) {
        this.plugin = plugin;
        this.worldFilter = worldFilter;
        this.broadcaster = broadcaster;
    }

    /** Records note-block notes in allowed worlds; unknown instruments and notes over the cap are ignored. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNote(NotePlayEvent event) {
        Block block = event.getBlock();
        String world = block.getWorld().getName();
        // Nothing is parsed or buffered while disconnected, so no stale notes pile up for the next
        // connection.
        if (!broadcaster.isConnected() || !worldFilter.isWorldAllowed(world)) return;

        // Instruments missing from the table are ignored.
        Matcher matcher = INSTRUMENT_PATTERN.matcher(block.getBlockData().getAsString());
        // indexOf gives -1 for a name missing from the table, so a failed match and an unlisted
        // instrument both exit at the next check.
        int instrument = matcher.find() ? INSTRUMENTS.indexOf(matcher.group(1)) : -1;
        if (instrument < 0) return;

        JsonArray rows = notesByWorld.computeIfAbsent(world, key -> new JsonArray());
        // Checked before adding, so a world holds at most 1024 rows and the 1025th note in a
        // window is dropped.
        if (rows.size() >= MAX_NOTES_PER_WORLD) return;
        rows.add(createNoteEntry(block, instrument, event.getNote().getId()));
    }

    /** Records allowed lightning strikes; deduped by id against the handlers below. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLightning(LightningStrikeEvent event) {
        recordLightning(event.getLightning());
    }

    /** Records allowed lightning delivered as a spawn rather than a strike event. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        // A strike can arrive both here and in onLightning; recordLightning's id set keeps it to
        // one row.
        if (event.getEntity() instanceof LightningStrike) recordLightning((LightningStrike) event.getEntity());
    }

    private void recordLightning(LightningStrike strike) {
        String world = strike.getWorld().getName();
        if (!broadcaster.isConnected() || !worldFilter.isWorldAllowed(world)) return;
        // Set.add returns false for an id already held, so the second event for the same entity is
        // skipped. The id is stored before the cap check, so a strike dropped by the cap is not
        // retried.
        if (!recentLightningIds.add(strike.getEntityId())) return;

        JsonArray rows = lightningByWorld.computeIfAbsent(world, key -> new JsonArray());
        if (rows.size() >= MAX_LIGHTNING_PER_WORLD) return;
        Location location = strike.getLocation();
        JsonArray row = new JsonArray();
        row.add(location.getBlockX());
        row.add(location.getBlockY());
        row.add(location.getBlockZ());
        rows.add(row);
    }

    /** Records allowed goat-horn uses; deduped per player per flush window. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onHorn(PlayerInteractEvent event) {
        // This handler does not ignore cancelled events, so it checks item use itself; DENY means
        // the horn cannot sound. A null GOAT_HORN means the server has no such item.
        if (GOAT_HORN == null || event.useItemInHand() == Event.Result.DENY) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        Player player = event.getPlayer();
        // An existing cooldown means the horn is still recharging and this click plays nothing.
        if (item == null || item.getType() != GOAT_HORN || player.hasCooldown(GOAT_HORN)
                || !broadcaster.isConnected()) return;

        // The horn type is read now, from the clicked ItemStack, before the deferred task runs.
        int hornType = hornTypeIndex(item);
        Bukkit.getScheduler().runTask(plugin, () -> {
            String world = player.getWorld().getName();
            // A cooldown on the next tick shows the horn was actually used.
            if (!player.isOnline() || !player.hasCooldown(GOAT_HORN)
                    || !worldFilter.isWorldAllowed(world)
                    || !hornedPlayers.add(player.getUniqueId())) return;
            // The player's UUID was already added to hornedPlayers in the condition above, so a
            // horn dropped here by the cap still uses up that player's one report for the window.
            JsonArray rows = hornsByWorld.computeIfAbsent(world, key -> new JsonArray());
            if (rows.size() >= MAX_HORNS_PER_WORLD) return;
            // The row uses the player's eye position floored to block coordinates, with the horn
            // type index as the fourth value.
            Location location = player.getEyeLocation();
            JsonArray row = new JsonArray();
            row.add(location.getBlockX());
            row.add(location.getBlockY());
            row.add(location.getBlockZ());
            row.add(hornType);
            rows.add(row);
        });
    }

    /** Goat-horn instrument to type index 0-7 via the item meta's instrument key, read by reflection; 0 when unknown. */
    static int hornTypeIndex(ItemStack item) {
        try {
            ItemMeta meta = item.getItemMeta();
            // getInstrument is looked up by reflection on the meta's runtime class. A meta without
            // it throws NoSuchMethodException, which the outer catch turns into 0.
            Object instrument = meta == null ? null
                    : meta.getClass().getMethod("getInstrument").invoke(meta);
            if (instrument == null) return 0;
            String key;
            try {
                // Prefers the instrument's key. If there is no getKey method, toString is used
                // instead, and String.valueOf turns a null key into "null".
                key = String.valueOf(instrument.getClass().getMethod("getKey").invoke(instrument));
            } catch (ReflectiveOperationException e) {
                key = instrument.toString();
            }
            key = key.toLowerCase(Locale.ROOT);
            // The first keyword contained in the key wins, in list order; a key containing "sing"
            // gives 1.
            for (int i = 0; i < HORN_KEYWORDS.size(); i++) {
                if (key.contains(HORN_KEYWORDS.get(i))) return i;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Every failure path lands here, so an unreadable horn is indistinguishable from type 0,
        // "ponder".
        return 0;
    }

    /** When a jukebox is clicked, schedules a disc re-read on the next tick so the block reads its new state. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only right-clicks on a jukebox matter; cancelled clicks never reach this handler.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null || block.getType() != Material.JUKEBOX) return;
        // An empty jukebox takes the held disc as the pending one.
        String pendingDisc = !hasRecord(block) && event.getItem() != null
                ? getDiscName(event.getItem().getType())
                : "";
        // The pending disc is "" when the jukebox already held a record, since the click ejects
        // it, or when the hand holds nothing or no disc.
        scheduleDiscUpdate(block, pendingDisc);
    }

    /** When items move into or out of a jukebox, schedules a disc re-read on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        // A move into a jukebox offers the moved item's disc name. A non-disc gives "", and then
        // updateDisc changes nothing if the block still holds a record.
        if (event.getDestination().getType().name().equals("JUKEBOX")) {
            Location location = event.getDestination().getLocation();
            if (location != null) scheduleDiscUpdate(location.getBlock(), getDiscName(event.getItem().getType()));
        }
        // Both checks run, so a move from one jukebox into another schedules a re-read for each.
        if (event.getSource().getType().name().equals("JUKEBOX")) {
            Location location = event.getSource().getLocation();
            if (location != null) scheduleDiscUpdate(location.getBlock(), "");
        }
    }

    /** When a jukebox is broken, schedules a disc re-read so its disc is cleared. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // By the next tick the block is no longer a jukebox, so hasRecord is false and a "" clear
        // row follows if a disc had been reported.
        if (event.getBlock().getType() == Material.JUKEBOX) scheduleDiscUpdate(event.getBlock(), "");
    }

    /** Records the explosion and re-reads any jukebox in the blast. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Uses the exploding block's location; the jukebox re-reads are scheduled whether or not
        // the explosion row was recorded.
        recordExplosion(event.getBlock().getLocation());
        recordExplodedJukeboxes(event.blockList());
    }

    /**
     * Same as onBlockExplode, but centred on the entity's explosion location; rows from the two
     * handlers are not deduplicated.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        recordExplosion(event.getLocation());
        recordExplodedJukeboxes(event.blockList());
    }

    private void recordExplosion(Location location) {
        // A location without a world cannot be attributed to a buffer and is skipped.
        String world = location.getWorld() == null ? null : location.getWorld().getName();
        if (world == null || !broadcaster.isConnected() || !worldFilter.isWorldAllowed(world)) return;
        JsonArray rows = explosionsByWorld.computeIfAbsent(world, key -> new JsonArray());
        if (rows.size() >= MAX_EXPLOSIONS_PER_WORLD) return;
        JsonArray row = new JsonArray();
        row.add(location.getBlockX());
        row.add(location.getBlockY());
        row.add(location.getBlockZ());
        rows.add(row);
    }

    private void recordExplodedJukeboxes(List<Block> blocks) {
        for (Block block : blocks) {
            // At MONITOR priority the blocks are still jukeboxes, and the scheduled re-read sees
            // them gone on the next tick.
            if (block.getType() == Material.JUKEBOX) scheduleDiscUpdate(block, "");
        }
    }

    /**
     * Reads the state from the block-data string; any non-jukebox counts as empty, which is how
     * broken or exploded jukeboxes get cleared.
     */
    private static boolean hasRecord(Block block) {
        return block.getType() == Material.JUKEBOX
                && block.getBlockData().getAsString().contains("has_record=true");
    }

    /** Defers to the next tick so the jukebox's block data shows the applied change. */
    private void scheduleDiscUpdate(Block block, String pendingDisc) {
        // The Block is captured as a position and re-read when the task runs, not snapshotted now.
        Bukkit.getScheduler().runTask(plugin, () -> updateDisc(block, pendingDisc));
    }

    /** Records a jukebox disc change when it differs from the last reported one; an empty jukebox clears its disc. */
    private void updateDisc(Block block, String pendingDisc) {
        String world = block.getWorld().getName();
        if (!broadcaster.isConnected() || !worldFilter.isWorldAllowed(world)) return;

        // Position key, for example "world 10 64 -3", shared with the lastDiscByBlock cache.
        String key = world + " " + block.getX() + " " + block.getY() + " " + block.getZ();
        String previous = lastDiscByBlock.get(key);
        String disc;
        // An empty block reports "". A filled block with no pending name teaches nothing and
        // returns. For example, inserting MUSIC_DISC_CAT into an empty jukebox gives pending
        // "cat", and the next tick sees has_record=true, so disc becomes "cat".
        if (!hasRecord(block)) {
            disc = "";
        } else if (pendingDisc.isEmpty()) {
            return;
        } else {
            disc = pendingDisc;
        }
        // A missing entry counts as "", so a clear for a never-reported jukebox emits nothing, and
        // repeated re-reads for one change emit only once.
        if (disc.equals(previous == null ? "" : previous)) return;
        if (disc.isEmpty()) lastDiscByBlock.remove(key);
        else lastDiscByBlock.put(key, disc);

        JsonArray row = new JsonArray();
        row.add(block.getX());
        row.add(block.getY());
        row.add(block.getZ());
        // "" clears the disc.
        row.add(disc);
        // Disc rows have no per-world cap.
        discsByWorld.computeIfAbsent(world, name -> new JsonArray()).add(row);
    }

    /** Maps a music-disc material to its short name (e.g. `MUSIC_DISC_CAT` to `cat`), empty for anything else. */
    static String getDiscName(Material material) {
        if (material == null || material == Material.AIR) return "";
        String name = material.name().toLowerCase(Locale.ROOT);
        // MUSIC_DISC_13 gives "13"; any name without the "music_disc_" prefix gives "".
        return name.startsWith("music_disc_") ? name.substring("music_disc_".length()) : "";
    }

    private static JsonArray createNoteEntry(Block block, int instrument, int note) {
        JsonArray row = new JsonArray();
        row.add(block.getX());
        row.add(block.getY());
        row.add(block.getZ());
        row.add(instrument);
        row.add(note);
        return row;
    }

    /**
     * Resets the per-player horn limit even when there is nothing to send, so each call opens a
     * new window.
     */
    public void flush() {
        hornedPlayers.clear();
        if (notesByWorld.isEmpty() && discsByWorld.isEmpty() && lightningByWorld.isEmpty() && hornsByWorld.isEmpty() && explosionsByWorld.isEmpty()) return;

        // Builds the union of world names, notes first; contains on a list keeps each world once.
        List<String> worlds = new ArrayList<>(notesByWorld.keySet());
        for (String world : discsByWorld.keySet()) {
            if (!worlds.contains(world)) worlds.add(world);
        }
        for (String world : lightningByWorld.keySet()) {
            if (!worlds.contains(world)) worlds.add(world);
        }
        for (String world : hornsByWorld.keySet()) {
            if (!worlds.contains(world)) worlds.add(world);
        }
        for (String world : explosionsByWorld.keySet()) {
            if (!worlds.contains(world)) worlds.add(world);
        }
        for (String world : worlds) {
            JsonObject payload = new JsonObject();
            payload.addProperty("world", world);
            JsonArray notes = notesByWorld.get(world);
            // Kinds without rows are left out, so a payload may hold only "world" plus the kinds
            // present.
            if (notes != null && notes.size() > 0) payload.add("notes", notes);
            JsonArray discs = discsByWorld.get(world);
            if (discs != null && discs.size() > 0) payload.add("discs", discs);
            JsonArray lightning = lightningByWorld.get(world);
            if (lightning != null && lightning.size() > 0) payload.add("lightning", lightning);
            JsonArray horns = hornsByWorld.get(world);
            if (horns != null && horns.size() > 0) payload.add("horns", horns);
            JsonArray explosions = explosionsByWorld.get(world);
            if (explosions != null && explosions.size() > 0) payload.add("explosions", explosions);
            // One emit per world, each carrying every kind buffered for it.
            broadcaster.emit("world:sound", payload);
        }
        // Cleared after emitting, so later events build fresh arrays through computeIfAbsent
        // instead of appending to the ones already handed to emit.
        notesByWorld.clear();
        discsByWorld.clear();
        lightningByWorld.clear();
        hornsByWorld.clear();
        explosionsByWorld.clear();
    }
}
