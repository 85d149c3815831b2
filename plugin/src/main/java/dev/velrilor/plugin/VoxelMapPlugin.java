/*
 * Mirrors server state to a remote gateway and runs the plugin's admin commands. On enable it
 * migrates legacy data, loads settings and the secret key, builds the gateway client and the
 * chunk, player, mob and time trackers, registers listeners and schedules repeating sync tasks.
 * The class is also the gateway's listener: connection events are posted to the main thread
 * through runSafely, where they clear caches, resync or queue chunk requests. The command handler
 * covers status, secret display, resync, reload, anonymity and an update flow: check, download
 * into the update folder, then apply the file in onDisable. The volatile fields such as
 * updateFile, updateVersion and unregistered are written by async tasks or callbacks and read by
 * commands and the join listener.
 */
package dev.velrilor.plugin;

import dev.velrilor.libs.gson.JsonArray;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.cache.ChatBuilder;
import dev.velrilor.cache.ChunkSnapshotManager;
import dev.velrilor.cache.DecorListener;
import dev.velrilor.cache.GatewayClient;
import dev.velrilor.cache.LightBlockListener;
import dev.velrilor.cache.Messages;
import dev.velrilor.cache.Metrics;
import dev.velrilor.cache.MobTracker;
import dev.velrilor.cache.PlayerTracker;
import dev.velrilor.cache.SecretFile;
import dev.velrilor.cache.Settings;
import dev.velrilor.cache.SoundEventListener;
import dev.velrilor.cache.UpdateDownloader;
import dev.velrilor.cache.WorldTimeTracker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Hauptklasse - bootet das Plugin, orchestriert alle Komponenten. */
public final class VoxelMapPlugin extends JavaPlugin implements GatewayClient.GatewayListener {

    /**
     * Loaded in enable() and replaced on every reload; every component built in enable() receives
     * this same instance.
     */
    private Settings settings;
    /**
     * Set in enable() and nulled by shutdownTasks, so pushStatus can tell a stopped client by its
     * null check.
     */
    private GatewayClient gateway;
    private ChunkSnapshotManager chunkSync;
    private PlayerTracker playerTracker;
    private MobTracker mobTracker;
    private WorldTimeTracker timeSync;
    /**
     * Every repeating task started in enable() is added here, so shutdownTasks can cancel them all
     * at once before a reload or shutdown.
     */
    private final java.util.ArrayList<BukkitTask> scheduledTasks = new java.util.ArrayList<>();
    /**
     * Wall-clock time of the last resync granted by onResyncRequested, used for its 2-second
     * cooldown.
     */
    private long lastSyncMillis;
    /**
     * Wall-clock time of the last not-registered warning, used to limit that warning to one per
     * minute.
     */
    private long lastWarnMillis;
    /**
     * True after the gateway rejected the connection and false again after onConnected. The status
     * command uses it to tell a rejected key from a plain outage.
     */
    private volatile boolean unregistered;
    /**
     * Kept so printBanner can ask whether the key file was created on this start.
     */
    private SecretFile secretKey;

    @Override
    public void onEnable() {
        // Runs before saveDefaultConfig. migrateLegacyData only acts while the data folder is
        // absent, so this order lets a legacy config.yml be copied before a default file could be
        // written.
        migrateLegacyData();
        saveDefaultConfig();
        // A false result means the configuration could not be loaded; the plugin then disables
        // itself, and onDisable runs shutdownTasks on whatever was set up.
        if (!enable()) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Tasks, listeners and the gateway are stopped first, and only then is a prepared update
        // applied.
        shutdownTasks();
        // Wurde ein Update vorbereitet, wird es beim Herunterfahren angewendet.
        Path pending = updateFile;
        // The file may have been removed since updateFile was set, so it is checked again.
        // applyUpdate returns a message only when something went wrong, and that message is logged
        // at info level.
        if (pending != null && Files.isRegularFile(pending)) {
            String err = UpdateDownloader.applyUpdate(pending, getFile(),
                    getServer().getUpdateFolderFile(), getLogger());
            if (err != null) getLogger().info(err);
        }
    }

    // --- Update-Handling ---------------------------------------------------

    private volatile String updateVersion;
    /**
     * Path of a prepared update whose file name carries a newer version, set by findUpdateFile or
     * installUpdate; null when no update is ready.
     */
    private volatile Path updateFile;
    /**
     * Blocks a second install while a download runs. It is set on the main thread and cleared in
     * the finally block of the async task.
     */
    private volatile boolean updating;
    /** Die 10-s-Neustart-Ankündigung läuft bereits – kein zweiter Countdown. */
    private boolean restartScheduled;

    /**
     * Subfolder of the data folder that holds downloaded update files.
     */
    private Path updateDirectory() {
        return getDataFolder().toPath().resolve("update");
    }

    /** Findet ein vorbereitetes Update in /update – und räumt alles Übrige auf. */
    private void findUpdateFile() {
        // Reset first, so a path from an earlier scan never survives a rescan.
        updateFile = null;
        File[] files = updateDirectory().toFile().listFiles();
        if (files == null) return;
        for (File file : files) {
            String version = UpdateDownloader.versionFromFileName(file.getName());
            // Files whose names yield a version newer than Settings.VERSION are kept, and
            // updateFile ends up at the last such file in listFiles order. Other plain files are
            // deleted; directories stay.
            if (version != null && dev.velrilor.cache.UpdateChecker.isNewer(version, Settings.VERSION)) {
                updateFile = file.toPath();
            } else if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Migration: existiert der eigene Datenordner noch nicht, werden
     * secret.key, language.txt und config.yml aus dem alten Ordner
     * "VelriLor" übernommen.
     */
    private void migrateLegacyData() {
        // The legacy folder is a sibling of this plugin's data folder, under the plugins
        // directory.
        File legacy = new File(getDataFolder().getParentFile(), "VelriLor");
        // Returns when the new folder already exists or no legacy folder is there. Because the
        // first pass creates the folder, the migration runs at most once.
        if (getDataFolder().exists() || !legacy.isDirectory()) return;
        try {
            Files.createDirectories(getDataFolder().toPath());
            for (String name : new String[] { "secret.key", "language.txt", "config.yml" }) {
                Path old = legacy.toPath().resolve(name);
                if (Files.isRegularFile(old)) {
                    // Files.copy without options refuses to overwrite. The data folder was just
                    // created, so no target exists yet. An IOException leaves any files copied so
                    // far in place and logs a warning.
                    Files.copy(old, getDataFolder().toPath().resolve(name));
                }
            }
            getLogger().info(Messages.translate("migrated", legacy.getName()));
        } catch (IOException ex) {
            getLogger().warning(Messages.translate("migrate.failed", ex.getMessage()));
        }
    }

    /**
     * Shared by onEnable and the reload command, so it must build everything from scratch after
     * shutdownTasks. The language is set first so config errors are translated. Settings come
     * next, then the components that need settings and gateway, then listeners and timers. The
     * gateway starts only after all of these exist.
     */
    private boolean enable() {
        Messages.setLanguage(resolveLanguage());
        try {
            secretKey = new SecretFile(getDataFolder().toPath().resolve("secret.key"));
            // Settings read the Bukkit config, environment variables via System::getenv, and the
            // key file.
            settings = Settings.load(getConfig(), System::getenv, secretKey);
        } catch (IllegalArgumentException ex) {
            getLogger().severe(Messages.translate("config.invalid", ex.getMessage()));
            return false;
        }
        printBanner();

        // The plugin passes itself as the GatewayListener, so connection events arrive in the
        // callbacks further down.
        gateway = new GatewayClient(settings, getLogger(), this);
        chunkSync = new ChunkSnapshotManager(this, settings, gateway);
        playerTracker = new PlayerTracker(settings, gateway);
        mobTracker = new MobTracker(settings, gateway);
        timeSync = new WorldTimeTracker(settings, gateway);

        getServer().getPluginManager().registerEvents(playerTracker, this);
        getServer().getPluginManager().registerEvents(new LightBlockListener(chunkSync), this);
        DecorListener decor = new DecorListener(this, gateway, chunkSync);
        // The chunk manager is linked to the decor listener before that listener is registered
        // with Bukkit.
        chunkSync.setListener(decor);
        getServer().getPluginManager().registerEvents(decor, this);
        SoundEventListener sounds = new SoundEventListener(this, settings, gateway);
        getServer().getPluginManager().registerEvents(sounds, this);
        // Reminds admins of pending updates when they join.
        getServer().getPluginManager().registerEvents(new JoinListener(), this);

        // For each timer the first number is the initial delay and the second the period, in ticks
        // at 20 per second. For example, player metadata starts after 40 ticks (2 s) and repeats
        // every 20 ticks (1 s). Most jobs are wrapped in Metrics.timed under a label.
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("players", playerTracker::sendPositions), 20L, settings.getPlayerIntervalTicks()));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("player-meta", playerTracker::sendStatusUpdates), 40L, 20L));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("player-state", playerTracker::sendMetadata), 20L, 4L));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("mobs", mobTracker::updateWorlds), 40L, 10L));
        // Schnelle Mob-Updates: alle 2 Ticks (10x/s).
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("mobs-fast", mobTracker::broadcastUpdates), 41L, 2L));
        // WorldTimeTracker.CHECK_TICKS sets how often the time tracker runs.
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("time", timeSync::tick), 40L, WorldTimeTracker.CHECK_TICKS));
        // Drains pending chunk requests every tick and, unlike most other jobs here, is not
        // wrapped in Metrics.timed.
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                chunkSync::drainQueue, 20L, 1L));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("sounds", sounds::flush), 20L, 1L));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("deltas", chunkSync::flushDeltas), 20L, settings.getDeltaFlushTicks()));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("decor-flush", decor::flushPending), 25L, 10L));
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("maps", decor::refreshMaps), 100L, 100L));
        // Converts seconds to ticks: a status interval of 30 s gives 600 ticks, which serve as
        // both the first delay and the period.
        long statusTicks = settings.getStatusSeconds() * 20L;
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                Metrics.timed("status", this::pushStatus), statusTicks, statusTicks));

        // Started last, so any connection callback finds every tracker and timer in place.
        gateway.start();

        // Update-Check: beim Start und alle 6 Stunden.
        findUpdateFile(); // ein bereits vorbereitetes Update wird erkannt
        // One check runs right away, after findUpdateFile has looked for an update prepared on an
        // earlier run.
        scheduleUpdateCheck();
        // 6 hours × 3600 s × 20 ticks per second = 432000 ticks.
        long updateTicks = 432000L; // 6 h
        scheduledTasks.add(Bukkit.getScheduler().runTaskTimer(this,
                this::scheduleUpdateCheck, updateTicks, updateTicks));
        return true;
    }

    /** Prüft asynchron, ob eine neuere Version verfügbar ist. */
    private void checkUpdate(CommandSender sender) {
        // The release lookup runs on an async task; its result is handed back with runTask, so
        // chat output and field writes happen on the main thread.
        withHeader(ChatBuilder.of(Messages.translate("cmd.update.checking"), ChatColor.GRAY)).send(sender);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            dev.velrilor.cache.UpdateChecker.ReleaseInfo release =
                    dev.velrilor.cache.UpdateChecker.fetchLatest(Settings.DASHBOARD_URL, Settings.VERSION);
            Bukkit.getScheduler().runTask(this, () -> {
                // There are three outcomes: lookup error, newer release, or already current. For a
                // newer release, a file that is already prepared takes priority, and the restart
                // prompt names that file's version, which can differ from release.version.
                if (release.error != null) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.update.failed", release.error), ChatColor.RED)).send(sender);
                } else if (release.isNewerThan(Settings.VERSION)) {
                    // Remembered so the join listener can show the download hint to admins.
                    updateVersion = release.version;
                    if (updateFile != null) {
                        announceUpdate(sender, UpdateDownloader.versionFromFileName(updateFile.getFileName().toString()));
                    } else {
                        showUpdateInfo(sender, release.version);
                    }
                } else {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.update.current", "v" + Settings.VERSION), ChatColor.GREEN)).send(sender);
                }
            });
        });
    }

    /** Lädt die neue Version asynchron herunter. */
    private void installUpdate(CommandSender sender) {
        // The check and the set both happen on the main thread, where commands run, so two install
        // commands cannot both get past here.
        if (updating) {
            withHeader(ChatBuilder.of(Messages.translate("cmd.update.busy"), ChatColor.YELLOW)).send(sender);
            return;
        }
        updating = true;
        withHeader(ChatBuilder.of(Messages.translate("cmd.update.checking"), ChatColor.GRAY)).send(sender);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // These two values carry the outcome to the main thread. A non-null error means
            // failure, an empty version means nothing newer, and any other version is the release
            // now prepared.
            String error = null;
            String version = null;
            try {
                dev.velrilor.cache.UpdateChecker.ReleaseInfo release =
                        dev.velrilor.cache.UpdateChecker.fetchLatest(Settings.DASHBOARD_URL, Settings.VERSION);
                if (release.error != null) {
                    error = release.error;
                } else if (!release.isNewerThan(Settings.VERSION)) {
                    // An empty string marks the up-to-date case, which the report below checks
                    // with isEmpty.
                    version = ""; // nichts Neueres
                } else {
                    // The download notice is posted to the main thread before the blocking
                    // download starts.
                    Bukkit.getScheduler().runTask(this, () -> withHeader(
                            ChatBuilder.of(Messages.translate("cmd.update.downloading", release.version), ChatColor.GRAY)).send(sender));
                    // Downloads the release into the update folder, passing the release public key
                    // loaded by UpdateDownloader.
                    Path downloaded = UpdateDownloader.download(Settings.DASHBOARD_URL, release,
                            updateDirectory(), UpdateDownloader.loadReleasePublicKey());
                    // Alle übrigen Dateien im Update-Ordner werden entfernt.
                    File[] leftovers = updateDirectory().toFile().listFiles();
                    // listFiles returns null when the folder cannot be read; cleanup is then
                    // skipped.
                    if (leftovers != null) {
                        for (File leftover : leftovers) {
                            // Every file except the new download is deleted, so a later
                            // findUpdateFile normally finds only this candidate.
                            if (!leftover.toPath().equals(downloaded)) leftover.delete();
                        }
                    }
                    // Published only after the download returned, so onDisable and restartServer
                    // never see a path to an unfinished download.
                    updateFile = downloaded;
                    version = release.version;
                }
            } catch (IOException | RuntimeException ex) {
                error = ex.getMessage();
            } finally {
                // Cleared whatever the outcome, so a later install can run.
                updating = false;
            }
            // Copies into final locals so the main-thread lambda can capture them.
            final String finalError = error;
            final String finalVersion = version;
            Bukkit.getScheduler().runTask(this, () -> {
                if (finalError != null) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.update.install.failed", finalError), ChatColor.RED)).send(sender);
                } else if (finalVersion != null && finalVersion.isEmpty()) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.update.current", "v" + Settings.VERSION), ChatColor.GREEN)).send(sender);
                } else {
                    // The ready message goes to the server log as well as to the sender.
                    getLogger().info(Messages.translate("cmd.update.ready", finalVersion));
                    announceUpdate(sender, finalVersion);
                }
            });
        });
    }

    /** Das Update steht bereit – Neustart anbieten (nicht erzwingen). */
    private void announceUpdate(CommandSender sender, String version) {
        // Only players get clickable buttons, which run the restart or later subcommands; console
        // senders get a plain text hint instead.
        divider().send(sender);
        withHeader(ChatBuilder.of(Messages.translate("cmd.update.ready", version), ChatColor.GREEN)).send(sender);
        ChatBuilder.of("  " + Messages.translate("cmd.update.ready2"), ChatColor.WHITE).send(sender);
        if (sender instanceof Player) {
            ChatBuilder.of("  ", ChatColor.GRAY)
                    .append(Messages.translate("cmd.update.restart.button"), ChatColor.GREEN, ChatBuilder.Style.BOLD)
                    .clickEvent("RUN_COMMAND", "/voxelmap update restart")
                    .hoverText(Messages.translate("cmd.update.restart.hover"))
                    .append("   ", ChatColor.GRAY)
                    .append(Messages.translate("cmd.update.later.button"), ChatColor.GRAY, ChatBuilder.Style.BOLD)
                    .clickEvent("RUN_COMMAND", "/voxelmap update later")
                    .send(sender);
        } else {
            ChatBuilder.of("  " + Messages.translate("cmd.update.restart.console"), ChatColor.GRAY).send(sender);
        }
        ChatBuilder.of("  " + Messages.translate("cmd.update.restart.note"), ChatColor.DARK_GRAY).send(sender);
        divider().send(sender);
    }

    /** 10-s-Countdown, dann Neustart – das Update wird beim Herunterfahren angewendet. */
    private void restartServer(CommandSender sender) {
        // Without a prepared file a restart would install nothing, so the command refuses.
        if (updateFile == null) {
            withHeader(ChatBuilder.of(Messages.translate("cmd.update.none"), ChatColor.YELLOW)).send(sender);
            return;
        }
        // The flag is never reset on this instance, so repeated restart commands after the first
        // do nothing.
        if (restartScheduled) return; // Neustart nicht doppelt ankündigen
        restartScheduled = true;
        // With 10 seconds, the restart task below is scheduled 200 ticks later.
        int seconds = 10;
        ChatBuilder message = withHeader(
                ChatBuilder.of(Messages.translate("cmd.update.restarting", seconds), ChatColor.YELLOW));
        // The countdown notice goes to every online player and to the console, not just to the
        // sender.
        for (Player online : Bukkit.getOnlinePlayers()) message.send(online);
        message.send(Bukkit.getConsoleSender());
        // The announced seconds at 20 ticks each; onDisable then applies the prepared update during
        // shutdown.
        Bukkit.getScheduler().runTaskLater(this, () -> Bukkit.spigot().restart(), seconds * 20L);
    }

    private void scheduleUpdateCheck() {
        // Cleared before each check, so the hint goes away unless the new check again reports a
        // newer version through its callback.
        updateVersion = null;
        // Skipped when update-check is false in config.yml (it defaults to true) or no dashboard
        // URL is set.
        if (!getConfig().getBoolean("update-check", true) || Settings.DASHBOARD_URL.isEmpty()) return;
        Bukkit.getScheduler().runTaskAsynchronously(this, () ->
                dev.velrilor.cache.UpdateChecker.checkForUpdate(Settings.DASHBOARD_URL,
                        Settings.VERSION, latest -> {
                            // Written inside the callback of the async check; the volatile field
                            // makes the value visible to the join listener.
                            updateVersion = latest;
                            getLogger().warning(Messages.translate("update.available", latest, Settings.VERSION, updateUrl()));
                        }));
    }

    /**
     * Download link: the dashboard URL followed by its #download anchor.
     */
    private static String updateUrl() { return Settings.DASHBOARD_URL + "/#download"; }

    /**
     * Shows the newer version next to the installed one and a clickable download link; players
     * also get a button that runs the install subcommand.
     */
    private void showUpdateInfo(CommandSender sender, String version) {
        divider().send(sender);
        withHeader(ChatBuilder.of(Messages.translate("update.title"), ChatColor.WHITE)).send(sender);
        ChatBuilder.of("  ", ChatColor.GRAY)
                .append("v" + version, accentColor)
                .append("  (" + Messages.translate("update.installed", "v" + Settings.VERSION) + ")", ChatColor.DARK_GRAY)
                .send(sender);
        ChatBuilder.of("  " + Messages.translate("update.download") + ": ", ChatColor.GRAY)
                .appendAll(link(updateUrl()).hoverText(Messages.translate("update.hover")))
                .send(sender);
        if (sender instanceof Player) {
            ChatBuilder.of("  ", ChatColor.GRAY)
                    .append(Messages.translate("cmd.update.install.button"), ChatColor.GREEN, ChatBuilder.Style.BOLD)
                    .clickEvent("RUN_COMMAND", "/voxelmap update install")
                    .hoverText(Messages.translate("cmd.update.install.hover"))
                    .send(sender);
        } else {
            ChatBuilder.of("  " + Messages.translate("cmd.update.install.console"), ChatColor.GRAY).send(sender);
        }
        divider().send(sender);
    }

    /** Erinnert Admins beim Join an neue Versionen. */
    final class JoinListener implements Listener {
        /**
         * Only the enclosing plugin creates this listener, in enable().
         */
        private JoinListener() {}

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // Both fields are read once into locals, so the delayed task works on one consistent
            // pair even if the fields change in the meantime.
            String version = updateVersion;
            Path file = updateFile;
            // && binds tighter than ||, so this returns when there is neither a newer version nor
            // a prepared file, or when the player lacks voxelmap.admin.
            if (version == null && file == null || !player.hasPermission("voxelmap.admin")) return;
            // The message is delayed by 40 ticks (2 s); the player may have left by then, hence
            // the isOnline check.
            Bukkit.getScheduler().runTaskLater(VoxelMapPlugin.this, () -> {
                if (!player.isOnline()) return;
                // Vorbereitetes Update? Dann gleich die Restart-Ankündigung –
                // nicht wieder der nur anklickbare Download-Hinweis.
                if (file != null) {
                    announceUpdate(player, UpdateDownloader.versionFromFileName(file.getFileName().toString()));
                } else {
                    showUpdateInfo(player, version);
                }
            }, 40L);
        }
    }

    private void printBanner() {
        Logger logger = getLogger();
        // A key file created on this start triggers the multi-line setup banner; otherwise one
        // line logs the secret source and the key id.
        if (secretKey != null && secretKey.wasCreated()) {
            logger.info(Messages.translate("banner.line"));
            logger.info(Messages.translate("banner.title"));
            logger.info(Messages.translate("banner.show"));
            logger.info(Messages.translate("banner.setup1", Settings.DASHBOARD_URL));
            logger.info(Messages.translate("banner.setup2"));
            logger.info(Messages.translate("banner.setup3"));
            logger.info(Messages.translate("banner.line"));
        } else {
            logger.info(Messages.translate("secret.loaded",
                    Settings.describeSource(settings.getSecretSource()), settings.getKeyId()));
        }
    }

    private Messages.Language resolveLanguage() {
        // The config's language setting, en by default, becomes the fallback; a value that cannot
        // be parsed falls back to EN.
        Messages.Language fallback = Messages.Language.parse(getConfig().getString("language", "en"), Messages.Language.EN);
        try {
            Path file = getDataFolder().toPath().resolve("language.txt");
            if (!Files.exists(file)) return fallback;
            // A language.txt in the data folder overrides the config. Read or parse failures
            // return the fallback instead of blocking startup.
            return Messages.Language.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), fallback);
        } catch (IOException | RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Also called by reload before enable(). unregisterAll removes every listener of this plugin,
     * trackers and JoinListener included, so the next enable() registers fresh ones without
     * duplicates.
     */
    private void shutdownTasks() {
        scheduledTasks.forEach(BukkitTask::cancel);
        scheduledTasks.clear();
        HandlerList.unregisterAll(this);
        if (gateway != null) {
            // Stopped and nulled, so pushStatus and this method both skip a client that is already
            // gone.
            gateway.stop();
            gateway = null;
        }
    }

    // --- Gateway-Verbindungsereignisse ------------------------------------

    @Override
    public void onConnected() {
        // Clears the rejection flag. The chunk cache is cleared before syncAll, so the full resync
        // starts from an empty state.
        unregistered = false;
        // Vollständiger Resync bei (Wieder-)Verbindung.
        runSafely(() -> { chunkSync.clear(); syncAll(); });
    }

    @Override
    public void onConnectRejected() {
        // Set before the throttle check, so the status command shows the rejected state even when
        // the warning is suppressed.
        unregistered = true;
        long now = System.currentTimeMillis();
        // Rejections at 0 s, 30 s and 65 s warn at 0 s and 65 s only; the first one always warns
        // because lastWarnMillis starts at 0.
        if (now - lastWarnMillis < 60_000L) return;
        lastWarnMillis = now;
        getLogger().warning(Messages.translate("not.registered", Settings.DASHBOARD_URL));
    }

    @Override
    public void onDisconnected(String reason) {
        // Forgets which chunks were sent, so the next connection sends them again.
        runSafely(() -> chunkSync.clear());
    }

    @Override
    public void onChunkRequested(String world, java.util.List<int[]> chunks) {
        // The requested chunk coordinates are queued on the main thread and sent by the drainQueue
        // timer.
        runSafely(() -> chunkSync.enqueue(world, chunks));
    }

    @Override
    public void onResyncRequested() {
        // Alles erneut senden; Cooldown von 2 s gegen wiederholte Anfragen.
        runSafely(() -> {
            long now = System.currentTimeMillis();
            // The cooldown is checked on the main thread. Requests at 0 ms and 1500 ms send once;
            // a request at 2100 ms sends again.
            if (now - lastSyncMillis < 2000L) return;
            lastSyncMillis = now;
            syncAll();
        });
    }

    @Override
    public void onViewersUpdated(java.util.Set<String> uuids, java.util.Map<String, java.util.List<int[]>> chunksByPlayer) {
        runSafely(() -> {
            // The null check covers callbacks that arrive before enable() has built the tracker.
            if (mobTracker != null) mobTracker.applyFilters(uuids, chunksByPlayer);
        });
    }

    @Override
    public void onLanguageChanged(String lang) {
        // An unknown code parses to null and is ignored, as is a request for the language already
        // active.
        Messages.Language newLang = Messages.Language.parse(lang, null);
        if (newLang == null || newLang == Messages.getLanguage()) return;
        Messages.setLanguage(newLang);
        getLogger().info(Messages.translate("language.changed", Messages.tag(newLang)));
        try {
            // Saved to language.txt so resolveLanguage picks it up on the next start. A failed
            // write is ignored, and the change then lasts only for this run.
            Files.createDirectories(getDataFolder().toPath());
            Files.write(getDataFolder().toPath().resolve("language.txt"), newLang.code().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private void runSafely(Runnable task) {
        // Callbacks that arrive while the plugin is disabled are dropped; the rest run on the main
        // server thread on a later tick.
        if (isEnabled()) Bukkit.getScheduler().runTask(this, task);
    }

    // --- Snapshots & Metadaten --------------------------------------------

    private void syncAll() {
        // The world list and status go out first, then a full player snapshot. The mob tracker is
        // cleared before it rescans, so every current mob is sent again. The time tracker ticks
        // once at once instead of waiting for its timer.
        pushWorldList();
        pushStatus();
        playerTracker.sendSnapshot();
        mobTracker.clear();
        mobTracker.updateWorlds();
        timeSync.tick();
    }

    /**
     * JSON of the world array last sent; pushStatus compares against it to catch changes to the
     * world list.
     */
    private String lastWorldsJson = "";

    private void pushWorldList() {
        JsonArray list = buildWorlds();
        JsonObject payload = new JsonObject();
        payload.add("worlds", list);
        // Stores the array string, the same form serializeWorlds returns, so the comparison in
        // pushStatus compares like with like.
        lastWorldsJson = list.toString();
        gateway.emit("world:metadata", payload);
    }

    /** Stabiler Vergleichs-String (gleiche Reihenfolge/Inhalt → gleicher String). */
    private String serializeWorlds() {
        return buildWorlds().toString();
    }

    /**
     * Lists only worlds that settings allow, in Bukkit.getWorlds order. Each entry has name,
     * environment, height range, spawn block, sea level and border center and size.
     */
    private JsonArray buildWorlds() {
        JsonArray worlds = new JsonArray();
        for (World world : Bukkit.getWorlds()) {
            if (!settings.isWorldAllowed(world.getName())) continue;
            Location spawn = world.getSpawnLocation();
            JsonObject entry = new JsonObject();
            entry.addProperty("name", world.getName());
            entry.addProperty("environment", environmentName(world.getEnvironment()));
            entry.addProperty("minY", dev.velrilor.cache.PlayerSkins.getMinHeight(world));
            entry.addProperty("maxY", world.getMaxHeight());
            JsonObject spawnPos = new JsonObject();
            spawnPos.addProperty("x", spawn.getBlockX());
            spawnPos.addProperty("y", spawn.getBlockY());
            spawnPos.addProperty("z", spawn.getBlockZ());
            entry.add("spawn", spawnPos);
            entry.addProperty("seaLevel", world.getSeaLevel());
            // World border.
            org.bukkit.WorldBorder wb = world.getWorldBorder();
            JsonObject border = new JsonObject();
            border.addProperty("x", wb.getCenter().getX());
            border.addProperty("z", wb.getCenter().getZ());
            // Größe auf den Bereich 1 bis 6e7 begrenzen.
            // e.g. 0.5 becomes 1.0 and 1e9 becomes 6e7; sizes inside the range pass unchanged.
            border.addProperty("size", Math.max(1.0, Math.min(wb.getSize(), 60_000_000.0)));
            entry.add("border", border);
            worlds.add(entry);
        }
        return worlds;
    }

    /**
     * Any environment other than the three named ones is reported as CUSTOM.
     */
    private static String environmentName(World.Environment env) {
        switch (env) {
            case NORMAL: return "NORMAL";
            case NETHER: return "NETHER";
            case THE_END: return "THE_END";
            default: return "CUSTOM";
        }
    }

    private void pushStatus() {
        // Nothing is sent while disconnected; the timer keeps firing and tries again on its next
        // period.
        if (gateway == null || !gateway.isConnected()) return;
        // Geänderte Weltliste seit dem letzten Push nachreichen.
        if (!serializeWorlds().equals(lastWorldsJson)) pushWorldList();
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraftVersion", dev.velrilor.cache.PlayerSkins.getServerVersion());
        payload.addProperty("pluginVersion", Settings.VERSION);
        // TPS is capped at 20 and rounded to two decimals. For example, 19.987 becomes 1998.7,
        // rounds to 1999 and is reported as 19.99.
        payload.addProperty("tps", Math.round(Math.min(dev.velrilor.cache.PlayerSkins.getTps(), 20.0) * 100) / 100.0);
        Double mspt = dev.velrilor.cache.PlayerSkins.getAverageTickTime();
        // The tick time is optional and is added only when the helper returns a value, rounded to
        // two decimals in the same way.
        if (mspt != null) payload.addProperty("mspt", Math.round(mspt * 100) / 100.0);
        payload.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
        payload.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        int loadedChunks = 0;
        // Sums loaded chunks across all worlds, including worlds left out of the world list.
        for (World world : Bukkit.getWorlds()) loadedChunks += dev.velrilor.cache.PlayerSkins.getLoadedChunkCount(world);
        payload.addProperty("loadedChunks", loadedChunks);
        payload.addProperty("chunkQueue", chunkSync.queueSize());
        // The metrics snapshot combines the gateway's dropped and connect counts with the chunk
        // manager's dropped count.
        payload.add("metrics", Metrics.snapshot(gateway.getDroppedCount(), gateway.getConnectCount(), chunkSync.getDroppedCount()));
        gateway.emit("server:status", payload);
    }

    // --- Befehle & Hilfen --------------------------------------------------

    /** Akzentfarbe aller Botschaften. */
    private static final ChatColor accentColor = ChatColor.GREEN;

    /** Trennlinie unter jedem Block. */
    private static final String divider = new String(new char[48]).replace('\0', ' ');

    /** {@code /voxelmap anonym} - zeigt den Sichtbarkeits-Zustand samt Begründung. */
    private void sendAnonymityStatus(Player player) {
        // The local override is read now; the global flag arrives later through the queryAnonymous
        // callback, which is posted back to the main thread.
        Boolean local = playerTracker.getAnonymousOverride(player);
        playerTracker.queryAnonymous(player, global -> Bukkit.getScheduler().runTask(this, () -> {
            if (!player.isOnline()) return;
            // A local override wins; otherwise the global flag decides, and null means unknown.
            // For example, local null and global true gives hidden, with reason anon.why.global.
            Boolean hidden = local != null ? local : global;
            String reason = local != null ? (local ? "anon.why.here.on" : "anon.why.here.off")
                    : global == null ? "anon.why.unknown" : global ? "anon.why.global" : "anon.why.none";
            divider().send(player);
            withHeader(ChatBuilder.of(Messages.translate("anon.title"), ChatColor.WHITE)).send(player);
            ChatBuilder.of("  " + Messages.translate("anon.map") + " ", ChatColor.GRAY)
                    .append(Messages.translate(hidden == null ? "anon.state.unknown"
                            : hidden ? "anon.state.hidden" : "anon.state.visible"),
                            hidden == null ? ChatColor.YELLOW : hidden ? ChatColor.GREEN : ChatColor.RED)
                    .send(player);
            ChatBuilder.of("  " + Messages.translate("anon.why") + " ", ChatColor.GRAY)
                    .append(Messages.translate(reason), ChatColor.WHITE).send(player);
            ChatBuilder.of("  " + Messages.translate("anon.server") + " ", ChatColor.GRAY)
                    .append(Messages.translate(local == null ? "anon.server.follow"
                            : local ? "anon.on" : "anon.server.visible"), ChatColor.WHITE).send(player);
            ChatBuilder.of("  " + Messages.translate("anon.global") + " ", ChatColor.GRAY)
                    .append(Messages.translate(global == null ? "anon.state.unknown"
                            : global ? "anon.on" : "anon.off"), ChatColor.WHITE).send(player);
            ChatBuilder.of("  " + Messages.translate("anon.hint"), ChatColor.DARK_GRAY).send(player);
            divider().send(player);
        }));
    }

    /**
     * A strikethrough line of 48 spaces, sent before and after each chat block.
     */
    private static ChatBuilder divider() {
        return ChatBuilder.of(divider, ChatColor.DARK_GRAY, ChatBuilder.Style.STRIKETHROUGH);
    }

    /**
     * Bold accent-colored prefix followed by a dark-gray arrow, put in front of single-line
     * messages.
     */
    private static ChatBuilder header() {
        return ChatBuilder.of("VoxelMap", accentColor, ChatBuilder.Style.BOLD)
                .append(" » ", ChatColor.DARK_GRAY);
    }

    private static ChatBuilder withHeader(ChatBuilder message) {
        return header().appendAll(message);
    }

    /**
     * Indented gray label followed by a value builder, used for the status lines.
     */
    private static ChatBuilder labeled(String label, ChatBuilder value) {
        return ChatBuilder.of("  " + label + ": ", ChatColor.GRAY).appendAll(value);
    }

    private static ChatBuilder plain(Object value) {
        return ChatBuilder.of(String.valueOf(value), ChatColor.WHITE);
    }

    /** URL mit Hover-Hinweis und Klick zum Öffnen. */
    private static ChatBuilder link(String url) {
        return ChatBuilder.of(url, ChatColor.AQUA, ChatBuilder.Style.UNDERLINE)
                .clickEvent("OPEN_URL", url)
                .hoverText(Messages.translate("cmd.link.hover"));
    }

    /**
     * Ordered list used for the help output, for first-argument completion and for the permission
     * check in onCommand; the aliases anonymous and ? are mapped onto these names.
     */
    private static final java.util.List<String> subcommands =
            java.util.Collections.unmodifiableList(java.util.Arrays.asList(
                    "status", "update", "secret", "resync", "reload", "anonym", "help"));

    /** Berechtigung je Unterbefehl: {@code help} ist frei, {@code anonym} braucht voxelmap.anonymous, der Rest voxelmap.admin. */
    private static boolean canUse(CommandSender sender, String sub) {
        // Checked first, so anonym needs only voxelmap.anonymous even for players without
        // voxelmap.admin.
        if (sub.equals("anonym")) return sender.hasPermission("voxelmap.anonymous");
        return sub.equals("help") || sender.hasPermission("voxelmap.admin");
    }

    @Override
    public java.util.List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command,
                                                String alias, String[] args) {
        // The second argument of update completes to its four actions, filtered by prefix and only
        // for senders with update permission.
        if (args.length == 2 && args[0].equalsIgnoreCase("update") && canUse(sender, "update")) {
            java.util.List<String> matches = new java.util.ArrayList<>();
            for (String option : java.util.Arrays.asList("check", "install", "restart", "later")) {
                if (option.startsWith(args[1].toLowerCase())) matches.add(option);
            }
            return matches;
        }
        // For anonym and its alias anonymous, the second argument offers the modes; a third
        // argument completes only to on, and only after global.
        if ((args.length == 2 || args.length == 3)
                && (args[0].equalsIgnoreCase("anonym") || args[0].equalsIgnoreCase("anonymous"))) {
            java.util.List<String> options = args.length == 2
                    ? java.util.Arrays.asList("on", "off", "reset", "status", "global")
                    : args[1].equalsIgnoreCase("global") ? java.util.Collections.singletonList("on") : java.util.Collections.emptyList();
            java.util.List<String> matches = new java.util.ArrayList<>();
            for (String option : options) {
                // Matches against the last typed argument, lowercased so the prefix test ignores
                // case.
                if (option.startsWith(args[args.length - 1].toLowerCase())) matches.add(option);
            }
            return matches;
        }
        // Any other shape of input gets no suggestions.
        if (args.length != 1) return java.util.Collections.emptyList();
        String prefix = args[0].toLowerCase();
        java.util.List<String> matches = new java.util.ArrayList<>();
        for (String sub : subcommands) {
            // Only subcommands the sender may use are offered.
            if (sub.startsWith(prefix) && canUse(sender, sub)) matches.add(sub);
        }
        return matches;
    }

    /**
     * The label is the alias the sender typed, so each listed usage repeats it and can be clicked
     * to insert into the chat input.
     */
    private void showHelp(CommandSender sender, String label) {
        divider().send(sender);
        withHeader(ChatBuilder.of(Messages.translate("cmd.help.title"), ChatColor.WHITE))
                .append("  " + Messages.translate("cmd.help.alias"), ChatColor.DARK_GRAY).send(sender);
        for (String sub : subcommands) {
            if (!canUse(sender, sub)) continue; // "/voxelmap" listet nur das, was der Spieler darf
            String usage = "/" + label + " " + sub;
            ChatBuilder.of("  ", ChatColor.GRAY)
                    .append(usage, accentColor)
                    .clickEvent("SUGGEST_COMMAND", usage)
                    .hoverText(Messages.translate("cmd.help.insert"))
                    .append(" - " + Messages.translate("cmd.help." + sub), ChatColor.GRAY)
                    .send(sender);
        }
        divider().send(sender);
    }

    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        // With no arguments, admins get status and everyone else gets help.
        String sub = args.length == 0 ? (sender.hasPermission("voxelmap.admin") ? "status" : "help") : args[0].toLowerCase();
        if (sub.equals("anonymous")) sub = "anonym";
        if (sub.equals("?")) sub = "help";
        // Permission is checked only for known subcommands; unknown names go to the default
        // branch, which prints an error and the help.
        if (subcommands.contains(sub) && !canUse(sender, sub)) {
            withHeader(ChatBuilder.of(Messages.translate("cmd.noperm"), ChatColor.RED)).send(sender);
            return true;
        }
        switch (sub) {
            case "anonym": {
                // Nur für Spieler.
                if (!(sender instanceof Player)) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.players.only"), ChatColor.RED)).send(sender);
                    return true;
                }
                Player player = (Player) sender;
                // Without a mode the anonymity status is shown.
                String mode = args.length > 1 ? args[1].toLowerCase() : "status";
                // Global can only be switched on here; any other choice only sends the
                // cmd.anon.global.off message.
                if (mode.equals("global")) {
                    // Global lässt sich hier nur einschalten.
                    String choice = args.length > 2 ? args[2].toLowerCase() : "";
                    // Accepts both on and an.
                    if (choice.equals("on") || choice.equals("an")) {
                        // A false result means the request could not be sent, and the sender is
                        // told so.
                        boolean ok = playerTracker.sendAnonymous(player);
                        withHeader(ChatBuilder.of(Messages.translate(ok ? "cmd.anon.global.on" : "cmd.anon.global.offline"),
                                ok ? ChatColor.GREEN : ChatColor.RED)).send(sender);
                    } else {
                        withHeader(ChatBuilder.of(Messages.translate("cmd.anon.global.off"), ChatColor.YELLOW)).send(sender);
                    }
                    return true;
                }
                // Null removes the local override, so the player follows the global flag again.
                Boolean override;
                if (mode.equals("on") || mode.equals("an")) {
                    override = true;
                } else if (mode.equals("off") || mode.equals("aus")) {
                    override = false;
                } else if (mode.equals("reset")) {
                    override = null;
                } else {
                    // Any other mode, status included, only shows the current state.
                    sendAnonymityStatus(player); // sonst Status anzeigen
                    return true;
                }
                playerTracker.setAnonymousOverride(player, override);
                sendAnonymityStatus(player);
                return true;
            }
            // Shows the secret with a click that copies it to the clipboard, plus a link to the
            // dashboard.
            case "secret":
                divider().send(sender);
                withHeader(ChatBuilder.of(Messages.translate("cmd.secret.title"), ChatColor.WHITE))
                        .append("  " + Messages.translate("cmd.secret.warn"), ChatColor.RED).send(sender);
                ChatBuilder.of("  ", ChatColor.GRAY)
                        .append(settings.getSecret(), ChatColor.YELLOW)
                        .clickEvent("COPY_TO_CLIPBOARD", settings.getSecret())
                        .hoverText(Messages.translate("cmd.secret.copy"))
                        .send(sender);
                ChatBuilder.of("  " + Messages.translate("cmd.secret.add") + " ", ChatColor.GRAY).appendAll(link(Settings.DASHBOARD_URL)).send(sender);
                divider().send(sender);
                break;
            case "status":
                ChatBuilder gatewayState;
                // Three states: connected, rejected (unregistered), or down with the number of
                // connection attempts so far.
                if (gateway.isConnected()) {
                    gatewayState = ChatBuilder.of("● " + Messages.translate("cmd.status.gw.ok"), ChatColor.GREEN);
                } else if (unregistered) {
                    gatewayState = ChatBuilder.of("● " + Messages.translate("cmd.status.gw.unregistered"), ChatColor.GOLD);
                } else {
                    gatewayState = ChatBuilder.of("● " + Messages.translate("cmd.status.gw.down", gateway.getAttempts()), ChatColor.RED);
                }
                divider().send(sender);
                withHeader(ChatBuilder.of("v" + Settings.VERSION, ChatColor.WHITE)).send(sender);
                labeled(Messages.translate("cmd.status.gw"),
                        gatewayState.append("  " + settings.getUrl(), ChatColor.DARK_GRAY)).send(sender);
                // When the key was rejected, a clickable line runs the secret subcommand under the
                // same alias.
                if (!gateway.isConnected() && unregistered) {
                    ChatBuilder.of("  " + Messages.translate("cmd.status.register"), ChatColor.YELLOW)
                            .clickEvent("RUN_COMMAND", "/" + alias + " secret")
                            .send(sender);
                }
                labeled(Messages.translate("cmd.status.id"), plain(settings.getKeyId())
                        .append("  (" + Messages.translate("cmd.status.id.source", Settings.describeSource(settings.getSecretSource())) + ")", ChatColor.DARK_GRAY)).send(sender);
                labeled(Messages.translate("cmd.status.players"), plain(playerTracker.trackedCount())).send(sender);
                labeled(Messages.translate("cmd.status.chunks"), plain(Messages.translate("cmd.status.chunks.value",
                        chunkSync.loadedCount(), chunkSync.queueSize(), chunkSync.getDroppedCount()))).send(sender);
                labeled(Messages.translate("cmd.status.updates"), plain(Messages.translate("cmd.status.updates.value",
                        chunkSync.getSnapshotCount(), chunkSync.getDeltaCount()))).send(sender);
                labeled(Messages.translate("cmd.status.messages"), plain(Messages.translate("cmd.status.messages.value",
                        gateway.getSentCount(), gateway.getDroppedCount()))).send(sender);
                labeled(Messages.translate("cmd.status.language"), plain(Messages.tag(Messages.getLanguage()))).send(sender);
                divider().send(sender);
                break;
            case "resync":
                // Vollständigen Resync manuell anstoßen.
                if (!gateway.isConnected()) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.resync.offline"), ChatColor.RED)).send(sender);
                    break;
                }
                // The chunk cache is cleared before the full resync, then the gateway connection
                // is restarted.
                chunkSync.clear();
                syncAll();
                gateway.reconnect();
                withHeader(ChatBuilder.of(Messages.translate("cmd.resync.done"), ChatColor.GREEN)).send(sender);
                break;
            case "reload":
                // The config is read again, all tasks, listeners and the gateway are torn down,
                // and everything is rebuilt. If the rebuild fails the plugin disables itself.
                reloadConfig();
                shutdownTasks();
                if (enable()) {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.reload.ok"), ChatColor.GREEN)).send(sender);
                } else {
                    withHeader(ChatBuilder.of(Messages.translate("cmd.reload.bad"), ChatColor.RED)).send(sender);
                    getServer().getPluginManager().disablePlugin(this);
                }
                break;
            case "update": {
                // Defaults to check, and any action not listed here also runs a check.
                String sub2 = args.length > 1 ? args[1].toLowerCase() : "check";
                if (sub2.equals("install")) installUpdate(sender);
                else if (sub2.equals("restart")) restartServer(sender);
                else if (sub2.equals("later")) withHeader(ChatBuilder.of(updateFile != null
                        ? Messages.translate("cmd.update.later") : Messages.translate("cmd.update.none"),
                        ChatColor.GRAY)).send(sender);
                else checkUpdate(sender);
                break;
            }
            case "help":
            case "?":
                showHelp(sender, alias);
                break;
            // Unknown subcommands get an error naming the input, followed by the help list.
            default:
                withHeader(ChatBuilder.of(Messages.translate("cmd.unknown", sub), ChatColor.RED)).send(sender);
                showHelp(sender, alias);
        }
        return true;
    }
}
