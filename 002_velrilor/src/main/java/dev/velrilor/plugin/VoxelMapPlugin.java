package dev.velrilor.plugin;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.plugin.chunk.BlockChangeListener;
import dev.velrilor.plugin.chunk.ChunkService;
import dev.velrilor.plugin.net.GatewayClient;
import dev.velrilor.plugin.player.PlayerTracker;
import dev.velrilor.plugin.world.MobTracker;
import dev.velrilor.plugin.world.TimeTracker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VoxelMapPlugin extends JavaPlugin implements GatewayClient.Listener {

    private Settings settings;
    private GatewayClient client;
    private ChunkService chunks;
    private PlayerTracker players;
    private MobTracker mobs;
    private TimeTracker time;

    private final ArrayList<BukkitTask> tasks = new ArrayList<>();
    private long lastResync;
    private long lastNotRegisteredLog;
    /** Set while the gateway reports this server as not registered.
     *  Read on the main thread by the status command. */
    private volatile boolean notRegistered;

    /** Kept so the startup log can tell whether the secret was just generated. */
    private SecretStore secretStore;

    @Override
    public void onEnable() {
        // This runs before saveDefaultConfig, because that call creates the data folder, and an
        // existing folder makes the migration return early.
        migrateOldFolder();
        saveDefaultConfig();
        if (!start()) {
            // A bad config or secret leaves the plugin disabled instead of running half-started.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        stop();
    }

    /**
     * Copies the secret, language cache and config over from the old {@code VelriLor/} data
     * folder when this plugin has no data folder yet.
     *
     * <p>Runs before anything reads the data folder, or it would see a fresh install and skip
     * the copy.
     */
    private void migrateOldFolder() {
        File old = new File(getDataFolder().getParentFile(), "VelriLor");
        // A folder that already exists counts as an earlier install, so nothing is copied over it.
        // A missing VelriLor folder means there is nothing to migrate.
        if (getDataFolder().exists() || !old.isDirectory()) {
            return;
        }
        try {
            Files.createDirectories(getDataFolder().toPath());
            for (String name : new String[] {"secret.key", "language.txt", "config.yml"}) {
                Path from = old.toPath().resolve(name);
                if (Files.isRegularFile(from)) {
                    // Only files that exist in the old folder are copied. If any copy throws, the
                    // files copied so far stay, and the error is logged as a warning.
                    Files.copy(from, getDataFolder().toPath().resolve(name));
                }
            }
            getLogger().info(Messages.get("migrated", old.getName()));
        } catch (IOException e) {
            getLogger().warning(Messages.get("migrate.failed", e.getMessage()));
        }
    }

    /** @return false when the configuration or the secret is invalid. */
    private boolean start() {
        // Must run before any user-facing line is printed below.
        Messages.setLanguage(initialLanguage());
        try {
            secretStore = new SecretStore(getDataFolder().toPath().resolve("secret.key"));
            // Both SecretStore and Settings.load report a bad setup with IllegalArgumentException.
            // In that case no task or listener has been registered yet.
            settings = Settings.load(getConfig(), System::getenv, secretStore);
        } catch (IllegalArgumentException e) {
            getLogger().severe(Messages.get("config.invalid", e.getMessage()));
            return false;
        }

        announceSecret();

        // The client is built first because every service below takes it.
        client = new GatewayClient(settings, getLogger(), this);
        chunks = new ChunkService(this, settings, client);
        players = new PlayerTracker(settings, client);
        mobs = new MobTracker(settings, client);
        time = new TimeTracker(settings, client);

        getServer().getPluginManager().registerEvents(players, this);
        getServer().getPluginManager().registerEvents(new BlockChangeListener(chunks), this);

        // All intervals are in server ticks.
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, players::tick,
                20L, settings.playerIntervalTicks()));
        // Delays and periods are in ticks, and 20 ticks make one second. Metadata is sent every
        // second, player state every 4 ticks, and mobs and time every 10 ticks.
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, players::metadataTick, 40L, 20L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, players::stateTick, 20L, 4L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, mobs::tick, 40L, 10L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, time::tick, 40L, 10L));
        // The chunk queue is worked every tick, starting one second after start.
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, chunks::tick, 20L, 1L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, chunks::flushDirty,
                20L, settings.deltaFlushTicks()));
        // The setting is in seconds and is converted to ticks. For example, 30 seconds gives 600
        // ticks, used for both the first delay and the period.
        long statusTicks = settings.statusSeconds() * 20L;
        tasks.add(Bukkit.getScheduler().runTaskTimer(this, this::sendStatus, statusTicks, statusTicks));

        // The client starts last, so the listener callbacks only arrive once every service and
        // task exists.
        client.start();
        return true;
    }

    /**
     * Prints a setup banner when the secret was just generated, otherwise a single line with
     * the secret's source and key id.
     */
    private void announceSecret() {
        Logger log = getLogger();
        if (secretStore != null && secretStore.wasCreated()) {
            log.info(Messages.get("banner.line"));
            log.info(Messages.get("banner.title"));
            log.info(Messages.get("banner.show"));
            log.info(Messages.get("banner.setup1", Settings.DASHBOARD_URL));
            log.info(Messages.get("banner.setup2"));
            log.info(Messages.get("banner.setup3"));
            log.info(Messages.get("banner.line"));
        } else {
            log.info(Messages.get("secret.loaded",
                    Settings.sourceLabel(settings.secretSource()), settings.keyId()));
        }
    }

    /** The language last pushed by the panel, falling back to the config. */
    private Messages.Lang initialLanguage() {
        // If the config has no valid language, English is used.
        Messages.Lang fromConfig = Messages.Lang.parse(getConfig().getString("language", "en"), Messages.Lang.EN);
        try {
            Path cache = getDataFolder().toPath().resolve("language.txt");
            if (!Files.exists(cache)) return fromConfig;
            // A cached panel choice wins over the config. An unreadable or invalid cache falls
            // back to the config value.
            return Messages.Lang.parse(new String(Files.readAllBytes(cache), StandardCharsets.UTF_8), fromConfig);
        } catch (IOException | RuntimeException e) {
            return fromConfig;
        }
    }

    private void stop() {
        // Cancelling and clearing lets start() run again on reload without leaving the old timers
        // running twice.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        // This drops the PlayerTracker and BlockChangeListener registrations, so a restart can
        // register them again.
        HandlerList.unregisterAll(this);
        // client is null when start() failed before building it. Setting it to null afterwards
        // makes sendStatus skip its work.
        if (client != null) {
            client.stop();
            client = null;
        }
    }

    // region GatewayClient.Listener - these may arrive off the main thread

    @Override
    public void onConnected() {
        notRegistered = false;
        // Callbacks may come from the network thread, so chunk and world access is moved to the
        // main thread.
        runMain(() -> {
            chunks.reset();
            sendFullState();
        });
    }

    @Override
    public void onNotRegistered() {
        // The flag is set on every report, but the warning itself is limited to one per 60
        // seconds.
        notRegistered = true;
        long now = System.currentTimeMillis();
        if (now - lastNotRegisteredLog < 60_000L) return;
        lastNotRegisteredLog = now;
        getLogger().warning(Messages.get("not.registered", Settings.DASHBOARD_URL));
    }

    @Override
    public void onDisconnected(String reason) {
        // Chunk tracking is cleared on disconnect, and onConnected sends everything again.
        runMain(() -> chunks.reset());
    }

    @Override
    public void onChunkRequest(String world, List<int[]> requested) {
        runMain(() -> chunks.enqueue(world, requested));
    }

    @Override
    public void onResyncRequest() {
        runMain(() -> {
            long now = System.currentTimeMillis();
            // Repeated resync requests within 2 seconds are ignored. This runs on the main thread,
            // so lastResync is only touched there.
            if (now - lastResync < 2000L) return;
            lastResync = now;
            sendFullState();
        });
    }

    /**
     * Applies the language pushed by the panel and caches it for the next start.
     */
    @Override
    public void onSettings(String language) {
        // An unknown code parses to null and is ignored. The same language again is a no-op, so
        // nothing is logged or written.
        Messages.Lang next = Messages.Lang.parse(language, null);
        if (next == null || next == Messages.language()) return;
        Messages.setLanguage(next);
        getLogger().info(Messages.get("language.changed", Messages.languageName(next)));
        // Best effort: not worth failing the preference change over.
        try {
            // The folder may not exist yet if nothing else has created it.
            java.nio.file.Files.createDirectories(getDataFolder().toPath());
            java.nio.file.Files.write(getDataFolder().toPath().resolve("language.txt"),
                    next.code().getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            // The change still applies to this run.
        }
    }

    // endregion

    private void runMain(Runnable r) {
        // Once disabled, the plugin can no longer schedule tasks, so late callbacks are dropped.
        if (isEnabled()) Bukkit.getScheduler().runTask(this, r);
    }

    /** Everything the gateway needs to (re)build its state after a connect. Main thread. */
    private void sendFullState() {
        sendWorlds();
        sendStatus();
        players.sendSnapshot();
        // The mob state is reset before the tick, so the next tick reports all mobs again instead
        // of only changes.
        mobs.reset();
        mobs.tick();
        time.tick();
    }

    private void sendWorlds() {
        JsonArray arr = new JsonArray();
        for (World w : Bukkit.getWorlds()) {
            // Worlds that are not allowed are left out of the metadata entirely.
            if (!settings.worldAllowed(w.getName())) continue;
            Location s = w.getSpawnLocation();
            JsonObject o = new JsonObject();
            o.addProperty("name", w.getName());
            o.addProperty("environment", environmentName(w.getEnvironment()));
            o.addProperty("minY", Compat.minHeight(w));
            o.addProperty("maxY", w.getMaxHeight());
            JsonObject spawn = new JsonObject();
            spawn.addProperty("x", s.getBlockX());
            spawn.addProperty("y", s.getBlockY());
            spawn.addProperty("z", s.getBlockZ());
            o.add("spawn", spawn);
            o.addProperty("seaLevel", w.getSeaLevel());
            arr.add(o);
        }
        JsonObject payload = new JsonObject();
        payload.add("worlds", arr);
        client.emit("world:metadata", payload);
    }

    /**
     * The vanilla environment names; anything else is reported as "CUSTOM".
     */
    private static String environmentName(World.Environment environment) {
        switch (environment) {
            case NORMAL:  return "NORMAL";
            case NETHER:  return "NETHER";
            case THE_END: return "THE_END";
            // Any non-vanilla environment falls under this default.
            default:      return "CUSTOM";
        }
    }

    private void sendStatus() {
        // Status is skipped while offline and after stop(), when client is null.
        if (client == null || !client.isConnected()) return;

        JsonObject o = new JsonObject();
        o.addProperty("minecraftVersion", Compat.minecraftVersion());
        o.addProperty("pluginVersion", Settings.VERSION);
        // Capped at 20.
        double tps = Compat.tps();
        // The value is rounded to two decimals. For example, 19.876 becomes 19.88, and 20.4 is
        // first capped to 20.0.
        o.addProperty("tps", Math.round(Math.min(tps, 20.0) * 100.0) / 100.0);
        Double mspt = Compat.mspt();
        // The mspt field is left out when Compat.mspt() returns null.
        if (mspt != null) o.addProperty("mspt", Math.round(mspt * 100.0) / 100.0);
        o.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        o.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        int loaded = 0;
        // Loaded chunks are counted in every world, including ones not allowed by the settings.
        for (World w : Bukkit.getWorlds()) loaded += Compat.loadedChunks(w);
        o.addProperty("loadedChunks", loaded);
        o.addProperty("chunkQueue", chunks.queueSize());
        client.emit("server:status", o);
    }

    // region Commands

    // One accent color for everything that is not plain text.
    private static final ChatColor ACCENT = ChatColor.GREEN;

    /**
     * This builds 48 NUL chars and turns them into 48 spaces.
     */
    private static final String RULE_TEXT =
            new String(new char[48]).replace('\0', ' ');

    private static Msg rule() {
        // spaces carry the strike-through
        return Msg.text(RULE_TEXT, ChatColor.DARK_GRAY, Msg.Style.STRIKETHROUGH);
    }

    private static Msg prefix() {
        return Msg.text("VoxelMap", ACCENT, Msg.Style.BOLD).add(" » ", ChatColor.DARK_GRAY);
    }

    private static Msg line(Msg content) {
        return prefix().add(content);
    }

    private static Msg row(String label, Msg value) {
        return Msg.text("  " + label + ": ", ChatColor.GRAY).add(value);
    }

    private static Msg value(Object v) {
        return Msg.text(String.valueOf(v), ChatColor.WHITE);
    }

    /** An underlined URL that opens when clicked. */
    private static Msg link(String url) {
        return Msg.text(url, ChatColor.AQUA, Msg.Style.UNDERLINE)
                .click("OPEN_URL", url)
                .hover(Messages.get("cmd.link.hover"));
    }

    /** In display order - help lists them in this order. Labels live in the language bundle. */
    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(Arrays.asList(
            "status", "secret", "resync", "reload", "anonymous", "help"));

    private static boolean allowed(CommandSender sender, String sub) {
        // anonymous is the one command players may run on themselves; it still needs the
        // permission, but not the admin one
        if (sub.equals("anonymous")) {
            // This check does not need voxelmap.admin.
            return sender.hasPermission("voxelmap.anonymous");
        }
        // Help is always allowed, and everything else needs voxelmap.admin.
        return sub.equals("help") || sender.hasPermission("voxelmap.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The second word is completed only for anonymous, and matched against lowercase input.
        if (args.length == 2 && args[0].equalsIgnoreCase("anonymous")) {
            List<String> options = new ArrayList<>();
            for (String o : Arrays.asList("on", "off", "status")) {
                if (o.startsWith(args[1].toLowerCase())) options.add(o);
            }
            return options;
        }
        if (args.length != 1) return Collections.emptyList();
        String prefix = args[0].toLowerCase();
        List<String> matches = new ArrayList<>();
        for (String s : SUBCOMMANDS) {
            // Only subcommands the sender may run are suggested.
            if (s.startsWith(prefix) && allowed(sender, s)) matches.add(s);
        }
        return matches;
    }

    /** One line per subcommand with a description. Clicking inserts it - typing stays possible. */
    private void sendHelp(CommandSender sender, String label) {
        rule().sendTo(sender);
        line(Msg.text(Messages.get("cmd.help.title"), ChatColor.WHITE))
                .add("  " + Messages.get("cmd.help.alias"), ChatColor.DARK_GRAY)
                .sendTo(sender);
        for (String sub : SUBCOMMANDS) {
            // The help list shows only what the sender is allowed to run.
            if (!allowed(sender, sub)) continue;
            String cmd = "/" + label + " " + sub;
            Msg.text("  ", ChatColor.GRAY)
                    .add(cmd, ACCENT)
                    .click("SUGGEST_COMMAND", cmd)
                    .hover(Messages.get("cmd.help.insert"))
                    .add(" - " + Messages.get("cmd.help." + sub), ChatColor.GRAY)
                    .sendTo(sender);
        }
        rule().sendTo(sender);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, the subcommand depends on whether the sender has voxelmap.admin.
        String sub = args.length == 0
                // Without arguments admins get the status page, everyone else the help.
                ? (sender.hasPermission("voxelmap.admin") ? "status" : "help")
                : args[0].toLowerCase();
        // The "?" is mapped to help before the permission check, because "?" is not in
        // SUBCOMMANDS.
        if (sub.equals("?")) sub = "help";

        // Unknown names skip the permission check and reach the default branch, which shows help.
        if (SUBCOMMANDS.contains(sub) && !allowed(sender, sub)) {
            line(Msg.text(Messages.get("cmd.noperm"), ChatColor.RED)).sendTo(sender);
            return true;
        }

        switch (sub) {
            case "anonymous" -> {
                if (!(sender instanceof Player p)) {
                    line(Msg.text(Messages.get("cmd.players.only"), ChatColor.RED)).sendTo(sender);
                    return true;
                }
                // With no second argument, the flag is toggled.
                String arg = args.length > 1 ? args[1].toLowerCase() : "toggle";
                boolean now = players.isAnonymous(p);
                if (arg.equals("status")) {
                    line(Msg.text(Messages.get(now ? "cmd.anon.state.on" : "cmd.anon.state.off"), ChatColor.GRAY))
                            .sendTo(sender);
                    return true;
                }
                boolean want = switch (arg) {
                    // The German "an" and "aus" are accepted alongside on/off. Any other word
                    // toggles the flag.
                    case "on", "an", "true" -> true;
                    case "off", "aus", "false" -> false;
                    default -> !now; // toggle
                };
                // Only change the flag when it differs, so repeating "on" stays harmless.
                if (want != now) players.setAnonymous(p, want);
                line(Msg.text(Messages.get(want ? "cmd.anon.on" : "cmd.anon.off"), ChatColor.GREEN)).sendTo(sender);
            }
            case "secret" -> {
                rule().sendTo(sender);
                line(Msg.text(Messages.get("cmd.secret.title"), ChatColor.WHITE))
                        .add("  " + Messages.get("cmd.secret.warn"), ChatColor.RED)
                        .sendTo(sender);
                // Clicking copies the whole key
                Msg.text("  ", ChatColor.GRAY)
                        .add(settings.secret(), ChatColor.YELLOW)
                        .click("COPY_TO_CLIPBOARD", settings.secret())
                        .hover(Messages.get("cmd.secret.copy"))
                        .sendTo(sender);
                Msg.text("  " + Messages.get("cmd.secret.add") + " ", ChatColor.GRAY)
                        .add(link(Settings.DASHBOARD_URL))
                        .sendTo(sender);
                rule().sendTo(sender);
            }
            case "status" -> {
                Msg gw;
                // A connected gateway always shows as OK, even if notRegistered is still set from
                // an earlier report.
                if (client.isConnected()) {
                    gw = Msg.text("● " + Messages.get("cmd.status.gw.ok"), ChatColor.GREEN);
                } else if (notRegistered) {
                    gw = Msg.text("● " + Messages.get("cmd.status.gw.unregistered"), ChatColor.GOLD);
                } else {
                    gw = Msg.text("● " + Messages.get("cmd.status.gw.down", client.reconnectAttempts()),
                            ChatColor.RED);
                }

                rule().sendTo(sender);
                line(Msg.text("v" + Settings.VERSION, ChatColor.WHITE)).sendTo(sender);
                row(Messages.get("cmd.status.gw"), gw.add("  " + settings.url(), ChatColor.DARK_GRAY)).sendTo(sender);
                // Registration hint; clicking runs the secret subcommand.
                if (!client.isConnected() && notRegistered) {
                    Msg.text("  " + Messages.get("cmd.status.register"), ChatColor.YELLOW)
                            .click("RUN_COMMAND", "/" + label + " secret")
                            .sendTo(sender);
                }
                row(Messages.get("cmd.status.id"), value(settings.keyId())
                        .add("  (" + Messages.get("cmd.status.id.source", Settings.sourceLabel(settings.secretSource())) + ")",
                                ChatColor.DARK_GRAY)).sendTo(sender);
                row(Messages.get("cmd.status.players"), value(players.trackedPlayers())).sendTo(sender);
                row(Messages.get("cmd.status.chunks"), value(Messages.get("cmd.status.chunks.value",
                        chunks.trackedChunks(), chunks.queueSize(), chunks.droppedRequests()))).sendTo(sender);
                row(Messages.get("cmd.status.updates"), value(Messages.get("cmd.status.updates.value",
                        chunks.snapshotsSent(), chunks.deltasSent()))).sendTo(sender);
                row(Messages.get("cmd.status.messages"), value(Messages.get("cmd.status.messages.value",
                        client.messagesSent(), client.messagesDropped()))).sendTo(sender);
                row(Messages.get("cmd.status.language"), value(Messages.languageName(Messages.language())))
                        .sendTo(sender);
                rule().sendTo(sender);
            }
            case "resync" -> {
                if (!client.isConnected()) {
                    line(Msg.text(Messages.get("cmd.resync.offline"), ChatColor.RED)).sendTo(sender);
                    return true;
                }
                // Tracking is cleared and the full state is sent before the reconnect. When the
                // reconnect succeeds, onConnected does the same again.
                chunks.reset();
                sendFullState();
                client.reconnect();
                line(Msg.text(Messages.get("cmd.resync.done"), ChatColor.GREEN)).sendTo(sender);
            }
            case "reload" -> {
                // The config is reloaded before stop and start, so start() reads the new values.
                reloadConfig();
                stop();
                if (start()) {
                    line(Msg.text(Messages.get("cmd.reload.ok"), ChatColor.GREEN)).sendTo(sender);
                } else {
                    line(Msg.text(Messages.get("cmd.reload.bad"), ChatColor.RED)).sendTo(sender);
                    // A failed restart leaves no tasks or listeners running, so the plugin is
                    // disabled, the same as a failed enable.
                    getServer().getPluginManager().disablePlugin(this);
                }
            }
            case "help", "?" -> sendHelp(sender, label);
            default -> {
                line(Msg.text(Messages.get("cmd.unknown", sub), ChatColor.RED)).sendTo(sender);
                sendHelp(sender, label);
            }
        }
        return true;
    }

    // endregion
}
