// Stand-in for the game server: the console verbs, which act as players and as the world would, firing the events.
package stubserver;

import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.banner.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.hanging.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.event.weather.*;
import org.bukkit.inventory.*;

final class Console {
    static final String[] HELP = {
        "help",
        "<command> [<args>] - a plug-in command (or alias) as the console, e.g. vm status",
        "as <player> <command line> - a plug-in command as an online player",
        "tab <command line> / as <player> tab <command line> - completions; a trailing space means an empty argument",
        "op <player> / deop <player> / perm <player> <permission> true|false",
        "join <player> [<world> <x> <y> <z>] (PlayerJoinEvent; loads the chunks within 2)",
        "quit <player> (PlayerQuitEvent)",
        "move <player> <x> <y> <z> [<yaw> <pitch>] (no event)",
        "tp <player> [<world>] <x> <y> <z> [<yaw> <pitch>] (PlayerTeleportEvent)",
        "portal <player> <world> <x> <y> <z> (PlayerPortalEvent)",
        "sneak <player> on|off / fire <player> <ticks> / ride <player> <entityId>|off",
        "gamemode <player> survival|creative|adventure|spectator / health <player> <value>",
        "swing <player> (PlayerAnimationEvent) / skin <player> <url> [slim]",
        "place <player> <x> <y> <z> <block> (BlockPlaceEvent) / break <player> <x> <y> <z> (BlockBreakEvent)",
        "setblock <world> <x> <y> <z> <block> (no event); block: a name or a state, e.g. note_block[note=5]",
        "change burn|fade|form|spread|flow|piston <world> <x> <y> <z> [<block>] (Block*Event; flow comes from the west,"
            + " the piston pushes east)",
        "chunk load|unload <world> <cx> <cz>",
        "time <world> set <ticks> / time <world> freeze on|off / weather <world> clear|rain|thunder",
        "border <world> <size> - the world border's size",
        "spawn <world> <type> <x> <y> <z> [<key>=<value> ...] (EntitySpawnEvent; prints the id); keys: variant= baby"
            + " color= saddle chest armor= helmet= chestplate= leggings= boots= mainhand= offhand= leash=<id|player>"
            + " boat=<wood> block=<state> yaw=",
        "mob <id> move <x> <y> <z> [<yaw>] / mob <id> set <key>=<value> ... / mob <id> ride <id>|off / mob <id> remove",
        "lightning <world> <x> <y> <z> (LightningStrikeEvent, EntitySpawnEvent)",
        "explode block|entity <world> <x> <y> <z> [<radius>] (BlockExplodeEvent / EntityExplodeEvent)",
        "note <world> <x> <y> <z> <instrument> <note> (NotePlayEvent)",
        "use <player> <item> [<x> <y> <z>] (PlayerInteractEvent); e.g. music_disc_cat on a jukebox, goat_horn:sing",
        "hopper <world> <x> <y> <z> <item> - into the jukebox there (InventoryMoveItemEvent)",
        "take <player> <x> <y> <z> - the lectern's book (PlayerTakeLecternBookEvent)",
        "sign <player> <x> <y> <z> <line1>|<line2>|<line3>|<line4> [<colour>] [glow] (SignChangeEvent)",
        "banner <world> <x> <y> <z> <base colour> [<pattern>:<colour>[,...]]",
        "head <world> <x> <y> <z> <owner name> [<skin url>]",
        "lectern <world> <x> <y> <z> <title> <page>|<page>...",
        "frame <world> <x> <y> <z> <facing> [<item>|map:<id>] / painting <world> <x> <y> <z> <facing> <art> (HangingPlaceEvent)",
        "unhang <entityId> (HangingBreakEvent)",
        "map <id> fill <colour byte> / map <id> paint <x> <y> <colour byte>",
        "stop / restart (no restart script: stops)",
    };

    private final StubServer s;

    Console(StubServer s) { this.s = s; }

    /** Runs one console line on the main thread; mistakes print an error line. */
    void run(String line) {
        String[] t = line.trim().split("\\s+");
        if (t[0].isEmpty()) return;
        try {
            if (!verb(t[0].toLowerCase(Locale.ROOT), t, line) && !s.dispatch(s.console, line)) {
                say("Unknown command \"" + t[0] + "\". Type \"help\" for the verbs.");
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            for (String h : HELP) if (h.matches("(.* / )?" + java.util.regex.Pattern.quote(low(t[0])) + " .*")) say("Usage: " + h);
        } catch (RuntimeException e) {
            say("Error: " + e.getMessage());
        }
    }

    private void say(String text) { s.out(text); }

    /** The text after the first n words, with its spaces kept. */
    private static String rest(String line, int n) {
        int i = 0;
        for (int k = 0; k < n; k++) {
            while (i < line.length() && line.charAt(i) == ' ') i++;
            while (i < line.length() && line.charAt(i) != ' ') i++;
        }
        return i < line.length() ? line.substring(i + 1) : "";
    }

    private static double d(String v) { return Double.parseDouble(v); }
    private static int i(String v) { return Integer.parseInt(v); }

    /** The constant of that name, any case; else an error naming the choices. */
    static <E extends Enum<E>> E named(Class<E> kind, String v) {
        for (E e : kind.getEnumConstants()) if (e.name().equalsIgnoreCase(v)) return e;
        throw new IllegalArgumentException("unknown " + kind.getSimpleName() + " " + v + "; one of "
                + Arrays.toString(kind.getEnumConstants()).toLowerCase(Locale.ROOT));
    }
    private static String low(String v) { return v.toLowerCase(Locale.ROOT); }
    private static boolean on(String v) { return v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true"); }
    private static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }

    private StubBlock block(String world, String x, String y, String z) { return s.world(world).getBlockAt(i(x), i(y), i(z)); }

    /** Fires the event; true (after saying so) when a handler cancelled it. */
    private boolean cancelledBy(Event e) {
        s.fire(e);
        if (cancelled(e)) say(e.getClass().getSimpleName() + " was cancelled");
        return cancelled(e);
    }

    private boolean verb(String v, String[] t, String line) {
        switch (v) {
            case "help" -> { for (String h : HELP) say(h); }
            case "as" -> {
                StubPlayer p = s.online(t[1]);
                String cmd = rest(line, 2);
                if (t.length > 2 && t[2].equalsIgnoreCase("tab")) say(String.valueOf(s.complete(p, rest(line, 3))));
                else if (!s.dispatch(p, cmd)) say("Unknown command \"" + t[2] + "\"");
            }
            case "tab" -> say(String.valueOf(s.complete(s.console, rest(line, 1))));
            case "op", "deop" -> {
                s.player(t[1]).op = v.equals("op");
                say((v.equals("op") ? "Made " : "Took operator status from ") + t[1] + (v.equals("op") ? " a server operator" : ""));
            }
            case "perm" -> {
                s.player(t[1]).grants.put(t[2], Boolean.parseBoolean(t[3]));
                say("Set " + t[2] + " of " + t[1] + " to " + Boolean.parseBoolean(t[3]));
            }
            case "join" -> join(t);
            case "quit" -> {
                StubPlayer p = s.online(t[1]);
                s.fire(new PlayerQuitEvent(p));
                p.ride(null);
                p.online = false;
                say(p.getName() + " left the game");
            }
            case "move", "tp", "portal" -> {
                StubPlayer p = s.online(t[1]);
                boolean named = v.equals("portal") || v.equals("tp") && !t[2].matches("[-+0-9.]+");
                int at = named ? 3 : 2;
                Location to = new Location(named ? s.world(t[2]) : p.world, d(t[at]), d(t[at + 1]), d(t[at + 2]),
                        t.length > at + 4 ? Float.parseFloat(t[at + 3]) : p.yaw, t.length > at + 4 ? Float.parseFloat(t[at + 4]) : p.pitch);
                // "move" changes the position with no event at all, while a real server fires
                // PlayerMoveEvent when a player moves; "tp" and "portal" fire only their own event
                // here, and neither fires a move event.
                if (!v.equals("move") && cancelledBy(v.equals("tp") ? new PlayerTeleportEvent(p, to) : new PlayerPortalEvent(p, to))) return true;
                p.ride(null);
                p.moveTo((StubWorld) to.getWorld(), to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
                p.loadAround();
                say("Moved " + p.getName() + " to " + p.getLocation());
            }
            case "sneak" -> { s.online(t[1]).sneaking = on(t[2]); say(t[1] + " sneaking: " + on(t[2])); }
            case "fire" -> { s.online(t[1]).fireTicks = i(t[2]); say(t[1] + " burns for " + t[2] + " ticks"); }
            case "ride" -> {
                StubPlayer p = s.online(t[1]);
                p.ride(t[2].equalsIgnoreCase("off") ? null : s.entity(t[2]));
                say(p.getName() + (p.vehicle == null ? " rides nothing" : " rides " + p.vehicle));
            }
            case "gamemode" -> { s.online(t[1]).gameMode = named(GameMode.class, t[2]); say(t[1] + " is in " + low(t[2]) + " mode"); }
            // Any double is stored as the health, including negative values or values above the
            // maximum, with no check, while Bukkit's setHealth throws IllegalArgumentException for
            // a value outside zero to the maximum health.
            case "health" -> { s.online(t[1]).health = d(t[2]); say(t[1] + " has " + d(t[2]) + " health"); }
            case "swing" -> {
                if (!cancelledBy(new PlayerAnimationEvent(s.online(t[1]), PlayerAnimationType.ARM_SWING))) say(t[1] + " swings");
            }
            case "skin" -> {
                StubPlayer p = s.player(t[1]);
                p.skin = t[2];
                p.slim = t.length > 3 && t[3].equalsIgnoreCase("slim");
                say(t[1] + " wears " + t[2] + (p.slim ? " (slim)" : ""));
            }
            case "place" -> {
                StubPlayer p = s.online(t[1]);
                place(p, p.world.getBlockAt(i(t[2]), i(t[3]), i(t[4])), StubBlockData.parse(t[5]));
            }
            case "break" -> {
                StubPlayer p = s.online(t[1]);
                StubBlock b = p.world.getBlockAt(i(t[2]), i(t[3]), i(t[4]));
                if (cancelledBy(new BlockBreakEvent(b, p))) return true;
                // The block becomes air and nothing drops, and the game mode and the tool are not
                // considered, while a survival break on a real server usually drops the block's
                // items.
                b.set(StubBlockData.of(Material.AIR));
                say(p.getName() + " broke the block at " + b);
            }
            case "setblock" -> {
                StubBlock b = block(t[1], t[2], t[3], t[4]);
                b.set(StubBlockData.parse(t[5]));
                say("Set " + b + " to " + b.getBlockData());
            }
            case "change" -> change(low(t[1]), block(t[2], t[3], t[4], t[5]), t.length > 6 ? StubBlockData.parse(t[6]) : null);
            case "chunk" -> {
                StubWorld w = s.world(t[2]);
                if (t[1].equalsIgnoreCase("load")) w.getChunkAt(i(t[3]), i(t[4]));
                else if (!w.unload(i(t[3]), i(t[4]))) throw new IllegalArgumentException("that chunk is not loaded");
                say((t[1].equalsIgnoreCase("load") ? "Loaded" : "Unloaded") + " chunk " + t[3] + " " + t[4] + " of " + w.getName());
            }
            case "time" -> {
                StubWorld w = s.world(t[1]);
                if (t[2].equalsIgnoreCase("set")) w.time = Long.parseLong(t[3]);
                else if (t[2].equalsIgnoreCase("freeze")) w.frozen = on(t[3]);
                else throw new IllegalArgumentException("time <world> set <ticks> | freeze on|off");
                say(w.getName() + ": time " + w.getTime() + (w.frozen ? ", frozen" : ""));
            }
            case "border" -> {
                s.world(t[1]).border = i(t[2]);
                say(t[1] + ": border " + t[2]);
            }
            case "weather" -> {
                StubWorld w = s.world(t[1]);
                w.storm = !t[2].equalsIgnoreCase("clear");
                w.thunder = t[2].equalsIgnoreCase("thunder");
                say(w.getName() + ": storm " + w.storm + ", thunder " + w.thunder);
            }
            case "spawn" -> spawn(t);
            case "mob" -> mob(t);
            case "lightning" -> {
                StubWorld w = s.world(t[1]);
                StubEntity bolt = StubEntity.create(w, EntityType.LIGHTNING_BOLT, d(t[2]), d(t[3]), d(t[4]));
                if (cancelledBy(new LightningStrikeEvent((StubEntity.Bolt) bolt)) || cancelledBy(new EntitySpawnEvent(bolt))) return true;
                say("Lightning " + bolt.id + " struck " + w.getName() + " " + t[2] + " " + t[3] + " " + t[4]);
            }
            case "explode" -> explode(t);
            case "note" -> {
                StubBlock b = block(t[1], t[2], t[3], t[4]);
                StubBlockData d = StubBlockData.of(Material.NOTE_BLOCK);
                if (b.getType() == Material.NOTE_BLOCK) d = b.getBlockData();
                d = d.with("instrument=" + low(t[5]) + ",note=" + i(t[6]));
                if (!d.equals(b.getBlockData())) b.set(d);
                if (!cancelledBy(new NotePlayEvent(b, new Note(i(t[6]))))) say("Note block at " + b + " plays " + d);
            }
            case "use" -> use(t);
            case "hopper" -> hopper(t);
            case "take" -> {
                StubPlayer p = s.online(t[1]);
                StubBlock b = p.world.getBlockAt(i(t[2]), i(t[3]), i(t[4]));
                if (!(b.tile() instanceof StubState.LecternState l) || l.inventory.getItem(0) == null) {
                    throw new IllegalArgumentException("no lectern with a book at " + b);
                }
                if (cancelledBy(new PlayerTakeLecternBookEvent(p, l))) return true;
                l.inventory.set(0, null);
                b.set(b.getBlockData().with("has_book=false"));
                say(p.getName() + " took the book from " + b);
            }
            case "sign" -> sign(t, line);
            case "banner" -> {
                StubBlock b = block(t[1], t[2], t[3], t[4]);
                b.set(StubBlockData.of(Material.valueOf(named(DyeColor.class, t[5]) + "_BANNER")));
                StubState.BannerState banner = (StubState.BannerState) b.tile();
                banner.patterns.clear();
                for (String p : t.length > 6 ? t[6].split(",") : new String[0]) {
                    String[] kc = p.split(":");
                    banner.patterns.add(new Pattern(named(DyeColor.class, kc[1]), new PatternType(NamespacedKey.minecraft(low(kc[0])))));
                }
                say("Banner at " + b + " with " + banner.patterns.size() + " patterns");
            }
            case "head" -> {
                StubBlock b = block(t[1], t[2], t[3], t[4]);
                b.set(StubBlockData.of(Material.PLAYER_HEAD));
                StubState.SkullState head = (StubState.SkullState) b.tile();
                head.owner = s.player(t[5]);
                head.profile = new StubProfile(head.owner.getUniqueId(), head.owner.getName(),
                        t.length > 6 ? t[6] : head.owner.skin, t.length <= 6 && head.owner.slim);
                say("Head of " + t[5] + " at " + b);
            }
            case "lectern" -> {
                StubBlock b = block(t[1], t[2], t[3], t[4]);
                if (b.getType() != Material.LECTERN) b.set(StubBlockData.of(Material.LECTERN));
                b.set(b.getBlockData().with("has_book=true"));
                List<String> pages = t.length > 6 ? Arrays.asList(rest(line, 6).split("\\|", -1)) : List.of();
                ((StubState.LecternState) b.tile()).inventory.set(0, Items.book(t[5], pages));
                say("Lectern at " + b + " holds \"" + t[5] + "\" with " + pages.size() + " pages");
            }
            case "frame", "painting" -> hang(v, t);
            case "unhang" -> {
                if (!(s.entity(t[1]) instanceof StubEntity.HangingEntity h)) throw new IllegalArgumentException(t[1] + " does not hang");
                if (cancelledBy(new HangingBreakEvent(h))) return true;
                h.remove();
                say("Took down " + h);
            }
            case "map" -> {
                byte[] px = s.map(i(t[1])).data.colors;
                if (t[2].equalsIgnoreCase("fill")) Arrays.fill(px, (byte) i(t[3]));
                else if (t[2].equalsIgnoreCase("paint")) px[i(t[4]) * 128 + i(t[3])] = (byte) i(t[5]);
                else throw new IllegalArgumentException("map <id> fill <colour> | paint <x> <y> <colour>");
                say("Painted map " + t[1]);
            }
            case "stop" -> s.stop();
            case "restart" -> s.restart();
            default -> { return false; }
        }
        return true;
    }

    private void join(String[] t) {
        StubPlayer p = s.player(t[1]);
        if (p.online) throw new IllegalArgumentException(p.getName() + " is already online");
        StubWorld w = t.length > 2 ? s.world(t[2]) : s.worlds.get("world");
        p.moveTo(w, t.length > 2 ? d(t[3]) : 0, t.length > 2 ? d(t[4]) : 64, t.length > 2 ? d(t[5]) : 0, 0, 0);
        p.removed = false;
        p.online = true;
        p.loadAround();
        s.fire(new PlayerJoinEvent(p));
        say(p.getName() + " joined the game");
    }

    /** Sets the block, fires BlockPlaceEvent, and puts the old block back when it is cancelled. */
    private boolean place(StubPlayer p, StubBlock b, StubBlockData d) {
        StubBlockData old = b.getBlockData();
        b.set(d);
        if (cancelledBy(new BlockPlaceEvent(b, p))) {
            b.set(old);
            return false;
        }
        say(p.getName() + " placed " + d + " at " + b);
        return true;
    }

    private void change(String kind, StubBlock b, StubBlockData to) {
        StubBlockData air = StubBlockData.of(Material.AIR);
        switch (kind) {
            case "burn" -> { if (!cancelledBy(new BlockBurnEvent(b))) b.set(to != null ? to : air); }
            case "fade" -> {
                if (!cancelledBy(new BlockFadeEvent(b))) b.set(to != null ? to : b.getType() == Material.ICE ? StubBlockData.of(Material.WATER) : air);
            }
            case "form" -> { if (!cancelledBy(new BlockFormEvent(b))) b.set(to != null ? to : StubBlockData.of(Material.SNOW)); }
            case "spread" -> { if (!cancelledBy(new BlockSpreadEvent(b))) b.set(to != null ? to : StubBlockData.of(Material.GRASS_BLOCK)); }
            case "flow" -> {
                if (!cancelledBy(new BlockFromToEvent(b.getRelative(BlockFace.WEST), b))) {
                    b.set(to != null ? to : StubBlockData.of(Material.WATER).with("level=1"));
                }
            }
            case "piston" -> {
                StubBlock piston = b.getRelative(BlockFace.WEST), target = b.getRelative(BlockFace.EAST);
                StubBlockData moved = b.getBlockData();
                piston.set(StubBlockData.of(Material.PISTON).with("facing=east"));
                if (cancelledBy(new BlockPistonExtendEvent(piston, new ArrayList<>(List.of(b)), BlockFace.EAST))) return;
                piston.set(piston.getBlockData().with("extended=true"));
                b.set(air);
                // Only the one block moves, and whatever stood east of it is overwritten without a
                // check, while a real piston pushes a whole line of up to 12 blocks and does not
                // extend when that line is blocked.
                target.set(moved);
            }
            default -> throw new IllegalArgumentException("change burn|fade|form|spread|flow|piston ...");
        }
        say("Block " + kind + " at " + b + ": now " + b.getBlockData());
    }

    private void spawn(String[] t) {
        StubWorld w = s.world(t[1]);
        EntityType type = named(EntityType.class, t[2]);
        StubEntity e = StubEntity.create(w, type, d(t[3]), d(t[4]), d(t[5]));
        keys(e, t, 6);
        w.getChunkAt((int) Math.floor(e.x) >> 4, (int) Math.floor(e.z) >> 4);
        w.entities.put(e.id, e);
        if (cancelledBy(new EntitySpawnEvent(e))) {
            e.remove();
            return;
        }
        say("Spawned " + low(type.name()) + " with id " + e.id);
    }

    /** key=value words from t[from] on; a bare key means key=true. */
    private static void keys(StubEntity e, String[] t, int from) {
        for (int k = from; k < t.length; k++) {
            String[] kv = t[k].split("=", 2);
            e.set(low(kv[0]), kv.length > 1 ? kv[1] : "true");
        }
    }

    private void mob(String[] t) {
        StubEntity e = s.entity(t[1]);
        switch (low(t[2])) {
            case "move" -> e.moveTo(e.world, d(t[3]), d(t[4]), d(t[5]), t.length > 6 ? Float.parseFloat(t[6]) : e.yaw, e.pitch);
            case "set" -> keys(e, t, 3);
            case "ride" -> e.ride(t[3].equalsIgnoreCase("off") ? null : s.entity(t[3]));
            case "remove" -> e.remove();
            default -> throw new IllegalArgumentException("mob <id> move|set|ride|remove ...");
        }
        say("Mob " + e + (e.removed ? " removed" : " at " + e.getLocation() + (e.vehicle == null ? "" : " riding " + e.vehicle)));
    }

    private void explode(String[] t) {
        StubWorld w = s.world(t[2]);
        int x = i(t[3]), y = i(t[4]), z = i(t[5]), r = t.length > 6 ? i(t[6]) : 3;
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            StubBlock b = w.getBlockAt(x + dx, y + dy, z + dz);
            Material m = b.getType();
            // Every block in the sphere is taken except air and bedrock, so obsidian goes too,
            // while the game's explosions cast rays that are weakened by each block's blast
            // resistance; with the default r = 3, a block counts when dx²+dy²+dz² ≤ 9, so (2, 2,
            // 1) is in and (2, 2, 2) is out.
            if (dx * dx + dy * dy + dz * dz <= r * r && m != Material.AIR && m != Material.BEDROCK) blocks.add(b);
        }
        Event e = t[1].equalsIgnoreCase("entity")
                ? new EntityExplodeEvent(StubEntity.create(w, EntityType.TNT, x + 0.5, y, z + 0.5), new Location(w, x + 0.5, y, z + 0.5), blocks)
                : new BlockExplodeEvent(w.getBlockAt(x, y, z), blocks);
        if (cancelledBy(e)) return;
        for (Block b : blocks) ((StubBlock) b).set(StubBlockData.of(Material.AIR));
        say("Explosion at " + w.getName() + " " + x + " " + y + " " + z + " destroyed " + blocks.size() + " blocks");
    }

    private void use(String[] t) {
        StubPlayer p = s.online(t[1]);
        ItemStack item = Items.parse(t[2]);
        StubBlock b = t.length > 5 ? p.world.getBlockAt(i(t[3]), i(t[4]), i(t[5])) : null;
        PlayerInteractEvent e = new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, item, b);
        s.fire(e);
        if (b != null && !e.isCancelled() && b.tile() instanceof StubState.JukeboxState box) {
            if (box.record() != null) {
                say("The jukebox at " + b + " ejects " + box.record());
                box.inventory.set(0, null);
                b.set(b.getBlockData().with("has_record=false"));
            } else if (item != null && item.getType().name().startsWith("MUSIC_DISC_")) {
                insert(box, item);
            }
        }
        if (item != null && item.getType() == Material.GOAT_HORN && e.useItemInHand() != Event.Result.DENY && !p.hasCooldown(Material.GOAT_HORN)) {
            p.cooldown(Material.GOAT_HORN, 140);
            say(p.getName() + " sounds the goat horn");
        }
        if (e.isCancelled() && b != null) say("PlayerInteractEvent was cancelled");
    }

    private void insert(StubState.JukeboxState box, ItemStack disc) {
        box.inventory.set(0, disc);
        box.block.set(box.block.getBlockData().with("has_record=true"));
        say("The jukebox at " + box.block + " plays " + disc);
    }

    private void hopper(String[] t) {
        StubBlock b = block(t[1], t[2], t[3], t[4]);
        if (!(b.tile() instanceof StubState.JukeboxState box)) throw new IllegalArgumentException("no jukebox at " + b);
        ItemStack item = Items.parse(t[5]);
        if (item == null) throw new IllegalArgumentException("no item");
        Items.StubInventory source = new Items.StubInventory(InventoryType.HOPPER, b.getRelative(BlockFace.UP).getLocation(), 5);
        source.set(0, item);
        if (cancelledBy(new InventoryMoveItemEvent(source, item, box.inventory))) return;
        if (box.record() == null && item.getType().name().startsWith("MUSIC_DISC_")) insert(box, item);
        else say("The jukebox at " + b + " takes nothing");
    }

    private void sign(String[] t, String line) {
        StubPlayer p = s.online(t[1]);
        StubBlock b = p.world.getBlockAt(i(t[2]), i(t[3]), i(t[4]));
        List<String> words = new ArrayList<>(Arrays.asList(rest(line, 5).split(" ", -1)));
        boolean glow = words.size() > 1 && words.get(words.size() - 1).equalsIgnoreCase("glow");
        if (glow) words.remove(words.size() - 1);
        DyeColor color = DyeColor.BLACK;
        if (words.size() > 1 && Arrays.stream(DyeColor.values()).anyMatch(c -> c.name().equalsIgnoreCase(words.get(words.size() - 1)))) {
            color = named(DyeColor.class, words.remove(words.size() - 1));
        }
        String[] lines = Arrays.copyOf(String.join(" ", words).split("\\|", -1), 4);
        for (int k = 0; k < 4; k++) if (lines[k] == null) lines[k] = "";
        if (!b.getType().name().endsWith("_SIGN") && !place(p, b, StubBlockData.of(Material.OAK_SIGN))) return;
        if (cancelledBy(new SignChangeEvent(b))) return;
        StubState.SideText front = ((StubState.SignState) b.tile()).front;
        front.lines = lines;
        front.color = color;
        front.glowing = glow;
        say(p.getName() + " wrote " + Arrays.toString(lines) + " on the sign at " + b);
    }

    private void hang(String v, String[] t) {
        StubWorld w = s.world(t[1]);
        double x = i(t[2]) + 0.5, y = i(t[3]) + 0.5, z = i(t[4]) + 0.5;
        StubEntity.HangingEntity h = (StubEntity.HangingEntity) StubEntity.create(w, v.equals("frame") ? EntityType.ITEM_FRAME : EntityType.PAINTING, x, y, z);
        h.facing = named(BlockFace.class, t[5]);
        if (h instanceof StubEntity.Frame f && t.length > 6) {
            f.item = Items.parse(t[6]);
            if (f.item != null && f.item.getType() == Material.FILLED_MAP) s.map(((Items.MapMeta) f.item.getItemMeta()).getMapId());
        } else if (h instanceof StubEntity.PaintingEntity pe) {
            pe.art = named(Art.class, t[6]);
        }
        w.getChunkAt(i(t[2]) >> 4, i(t[4]) >> 4);
        w.entities.put(h.id, h);
        if (cancelledBy(new HangingPlaceEvent(h))) {
            h.remove();
            return;
        }
        say("Hung " + low(h.type.name()) + " with id " + h.id);
    }
}
