/*
 * Runs each job of the plug-in through a harness that loads it into a stub server linked to a test
 * gateway. Commands are typed on the server's console, and the gateway is told to drop the link,
 * resync, request chunks or change viewers. Each test then waits for the log lines and gateway
 * events that should follow. Most tests open a connected harness in the temporary folder and close
 * it with try-with-resources, so a later harness in the same test reads what the earlier one left
 * on disk.
 */
package dev.velrilor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velrilor.cache.AuthSigner;
import dev.velrilor.cache.GatewayClient;
import dev.velrilor.cache.Messages;
import dev.velrilor.cache.Settings;
import dev.velrilor.libs.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of the plug-in, run as its users run it: the server's and the gateway's consoles. */
class JobsTest {

    /**
     * The harness's server root; plug-in data lands under plugins/VoxelMap inside it, which is
     * where the language test reads language.txt.
     */
    @TempDir
    Path dir;

    /**
     * Several tests switch the plug-in to German, and the language is static, so English is
     * restored after each test.
     */
    @AfterEach
    void english() {
        Messages.setLanguage(Messages.Language.EN);
    }

    /**
     * The name-based UUID of "OfflinePlayer:" plus the name, which is how the leave and anonymity
     * events below identify a player.
     */
    private static String uuid(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes()).toString();
    }

    @Test
    void enableMigratesWritesDefaultsAndRefusesABrokenConfig() throws Exception {
        // A legacy VelriLor folder with a secret and a German config must be taken over on enable;
        // the second log line is in German because the migrated language is already active when
        // the secret is reported.
        Path legacy = Files.createDirectories(dir.resolve("plugins/VelriLor"));
        String secret = "legacy_secret_legacy_secret_legacy_secret";
        Files.writeString(legacy.resolve("secret.key"), secret);
        Files.writeString(legacy.resolve("config.yml"), "language: de\nconnection:\n  url: \"" + PluginHarness.gatewayUrl() + "\"\n");
        try (PluginHarness h = PluginHarness.load(dir, null)) {
            h.awaitLog("Settings and secret key were taken over from the old VelriLor folder.");
            h.awaitLog("Secret Key aus secret.key geladen (Kennung " + AuthSigner.sha256Prefix(secret) + ")");
        }
        // The migrated German setting is global state, so English is restored before the next
        // harness logs anything.
        Messages.setLanguage(Messages.Language.EN);

        Path fresh = dir.resolve("fresh");
        // A freshly prepared folder has no secret, so the first load generates one and the second
        // load reads it back with the same id.
        Path data = PluginHarness.prepare(fresh, null);
        try (PluginHarness h = PluginHarness.load(fresh, null)) {
            h.awaitLog("VoxelMap: A new secret key was generated.");
        }
        String generated = Files.readString(data.resolve("secret.key")).trim();
        // The generated key consists of 32 to 128 URL-safe characters.
        assertTrue(generated.matches("[A-Za-z0-9_-]{32,128}"));
        try (PluginHarness h = PluginHarness.load(fresh, null)) {
            h.awaitLog("Secret key loaded from secret.key (id " + AuthSigner.sha256Prefix(generated) + ")");
        }

        // Appending status-seconds: 1 puts the value below its range of 5 to 3600; enable logs the
        // reason, and the status output then lacks the Server ID line.
        Files.writeString(data.resolve("config.yml"), "status-seconds: 1\n", java.nio.file.StandardOpenOption.APPEND);
        try (PluginHarness h = PluginHarness.load(fresh, null)) {
            h.awaitLog("Invalid configuration: status-seconds must be between 5 and 3600");
            assertFalse(h.run("vm status").contains("Server ID"));
        }
    }

    @Test
    void gatewayLinkSignsReconnectsAndCountsWhatWasDroppedOffline() throws Exception {
        // The heartbeat interval is set to 5 seconds so that the test can wait for one.
        try (PluginHarness h = PluginHarness.connected(dir, "  heartbeat-seconds: 5\n")) {
            h.awaitEvent("server:heartbeat", "");
            // Two more links, the program's client and its older copy, each renewed by hand while
            // its backoff reconnect waits: the renewed link is closed when the waiting one connects.
            Settings first = clientSettings(), second = clientSettings();
            // Each extra client gets a listener proxy that ignores every callback, since the test
            // checks only the gateway's log of its connections.
            GatewayClient client = new GatewayClient(first, Logger.getAnonymousLogger(), ignoring(GatewayClient.GatewayListener.class));
            dev.velrilor.plugin.net.GatewayClient older = new dev.velrilor.plugin.net.GatewayClient(second,
                    Logger.getAnonymousLogger(), ignoring(dev.velrilor.plugin.net.GatewayClient.Listener.class));
            client.start();
            older.start();
            // The gateway logs each connection with the key id it authenticated.
            h.awaitGateway("{\"connected\":\"" + first.getKeyId() + "\"");
            h.awaitGateway("{\"connected\":\"" + second.getKeyId() + "\"");
            h.gateway("drop");
            h.awaitLog("Lost the connection to the gateway. Reconnecting...");
            // Waits up to about five seconds, 500 rounds of 10 ms, until both clients have started
            // a backoff attempt, so that reconnect is called while a delayed attempt is still
            // pending.
            for (int i = 0; (client.getAttempts() == 0 || older.reconnectAttempts() == 0) && i < 500; i++) Thread.sleep(10);
            client.reconnect();
            older.reconnect();
            // The plug-in reconnects on its own and its id appears again, followed by a full sync
            // that starts with world metadata.
            h.awaitGateway("{\"connected\":\"" + AuthSigner.sha256Prefix(h.secret) + "\"");
            h.awaitEvent("world:metadata", "");
            // None of the gateway's lines in this span report an error.
            assertFalse(h.gatewaySince().stream().anyMatch(line -> line.contains("\"error\"")));
            h.awaitGateway("{\"disconnected\":\"" + first.getKeyId() + "\",\"reason\":\"client namespace disconnect\"}");
            h.awaitGateway("{\"disconnected\":\"" + second.getKeyId() + "\",\"reason\":\"client namespace disconnect\"}");
            client.stop();
            older.stop();
        }
        // A server in its own folder, whose key the gateway has not registered, is refused with
        // unknown_key, and the plug-in says so.
        try (PluginHarness h = PluginHarness.start(dir.resolve("unknown"), null, false)) {
            h.awaitGateway("\"reason\":\"unknown_key\"");
            h.awaitLog("This server is not registered in the dashboard yet.");
            // Events that happen while the server is refused are counted instead of sent: a join
            // and a quit make up the two dropped events that the status reports.
            h.exec("join alice");
            h.exec("quit alice");
            String status = h.run("vm status");
            assertTrue(status.contains("not registered in the dashboard"), status);
            assertTrue(status.contains("0 sent · 2 dropped while offline"), status);
        }
    }

    /** Settings of a client with a secret of its own and a backoff of several seconds. */
    private static Settings clientSettings() throws Exception {
        // A reconnect minimum of 5000 ms keeps the automatic retry waiting long enough for the
        // manual reconnect in the test to run first.
        String yaml = "connection:\n  url: \"" + PluginHarness.gatewayUrl() + "\"\n  reconnect-min-ms: 5000\n";
        // The secret comes from the environment lookup, which holds a key from
        // PluginHarness.register, so no secret file is passed.
        return Settings.load(YamlConfiguration.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))),
                Map.of(Settings.SECRET_ENV, PluginHarness.register())::get, null);
    }

    private static <T> T ignoring(Class<T> listener) {
        // A dynamic proxy whose handler returns null for every call, used where a listener is
        // required but its callbacks do not matter.
        return listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (proxy, method, args) -> null));
    }

    @Test
    void fullSyncOnConnectOnResyncWithCooldownAndOnCommand() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            // Connecting sends a full sync: metadata for the worlds, including the nether, then
            // server status, a player snapshot and world time.
            h.awaitEvent("world:metadata", "\"name\":\"world_nether\"");
            h.awaitEvent("server:status", "");
            h.awaitEvent("player:snapshot", "");
            h.awaitEvent("world:time", "");
            // The first resync sends metadata again; the second comes inside the cooldown and must
            // not.
            h.gateway("resync");
            h.awaitEvent("world:metadata", "");
            h.gateway("resync");
            // The chunk request acts as a marker: once its unload answer for the unknown world
            // arrives, the second resync has had its chance and has sent no metadata.
            h.gateway("request nowhere 0,0");
            h.awaitEvent("world:chunk:unload", "nowhere");
            assertFalse(h.received("world:metadata"));
            // The command ignores the cooldown and also renews the connection.
            assertTrue(h.run("vm resync").contains("Resynchronized; the connection is being renewed."));
            // Sent at once, then again as the first envelope of the renewed connection.
            h.awaitEvent("world:metadata", "");
            h.awaitEvent("world:metadata", "\"sequence\":0,");
        }
    }

    @Test
    void chunkRequestsAreAnsweredQueuedCappedLoadedAndEvicted() throws Exception {
        // A queue of 3 and a tracked limit of 2, with unloaded chunks loaded on request.
        String config = "chunks:\n  max-queue: 3\n  max-tracked: 2\n  load-unloaded: true\n";
        try (PluginHarness h = PluginHarness.connected(dir, config)) {
            h.gateway("request world 0,0 1,0 2,0 3,0");
            JsonObject first = h.awaitEvent("world:chunk:snapshot", "\"cx\":0");
            JsonObject blocks = first.getAsJsonObject("decoded").getAsJsonObject("blocks");
            // Each block state has a count, so 256 is one full 16 by 16 layer of grass and one of
            // bedrock.
            assertEquals(256, blocks.get("minecraft:grass_block[snowy=false]").getAsInt());
            assertEquals(256, blocks.get("minecraft:bedrock").getAsInt());
            assertTrue(first.getAsJsonObject("decoded").getAsJsonObject("biomes").has("minecraft:plains"));
            h.awaitEvent("world:chunk:snapshot", "\"cx\":2");
            // Three fit the queue, the fourth is dropped; the least recently sent of three goes.
            h.awaitEvent("world:chunk:unload", "\"cx\":0");
            // The status confirms two tracked chunks, an empty queue and the one dropped request.
            assertTrue(h.run("vm status").contains("2 tracked · 0 queued · 1 dropped"));
            // A far chunk, and a chunk in a world that does not exist, are both answered with an
            // unload.
            h.gateway("request world 500,500");
            h.awaitEvent("world:chunk:unload", "\"cx\":500");
            h.gateway("request nowhere 0,0");
            h.awaitEvent("world:chunk:unload", "nowhere");
        }
    }

    @Test
    void blockChangesBecomeDeltasOrANewSnapshot() throws Exception {
        // A limit of 8 changes decides between sending a delta and sending a new snapshot.
        try (PluginHarness h = PluginHarness.connected(dir, "chunks:\n  delta-max-changes: 8\n")) {
            h.exec("join alice world 0 64 0");
            h.gateway("request world 0,0");
            h.awaitEvent("world:chunk:snapshot", "\"cx\":0");
            h.exec("place alice 1 64 1 stone");
            // One placed block arrives as a single delta entry of x, y, z and block state.
            h.awaitEvent("world:chunk:delta", "[[1,64,1,\"minecraft:stone\"]]");
            // The explosion of radius 2 changes more than 8 blocks, so the whole chunk is sent
            // again.
            h.exec("explode block world 8 62 8 2");
            h.awaitEvent("world:chunk:snapshot", "\"cx\":0");
            // This chunk is not loaded, so the request first gets an unload; loading the chunk on
            // the server then sends its snapshot.
            h.gateway("request world 20,20");
            h.awaitEvent("world:chunk:unload", "\"cx\":20");
            h.exec("chunk load world 20 20");
            h.awaitEvent("world:chunk:snapshot", "\"cx\":20");
        }
    }

    @Test
    void playersJoinMoveTeleportChangeAndLeave() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.exec("join alice world 0 64 0");
            h.awaitEvent("player:join", "\"name\":\"alice\"");
            h.exec("join bob world 10 64 10");
            h.awaitEvent("player:join", "\"name\":\"bob\"");
            // A skin change is checked through the player snapshot that a resync sends.
            h.exec("skin alice http://textures.example/alice.png slim");
            h.gateway("resync");
            h.awaitEvent("player:snapshot", "\"skinUrl\":\"http://textures.example/alice.png\"", "\"skinModel\":\"slim\"");
            // A short step is sent as a position update; a long jump and a change of world are
            // sent as teleports.
            h.exec("move alice 3 64 0");
            h.awaitEvent("player:position", "\"x\":3");
            h.exec("tp alice 200 64 200");
            h.awaitEvent("player:teleport", "\"x\":200");
            h.exec("portal bob world_nether 1 64 1");
            h.awaitEvent("player:teleport", "\"world\":\"world_nether\"");
            // Sneaking, game mode and health arrive as metadata, and an arm swing arrives as an
            // action.
            h.exec("sneak alice on");
            h.awaitEvent("player:metadata", "\"sneaking\":true");
            h.exec("gamemode alice creative");
            h.awaitEvent("player:metadata", "\"gameMode\":\"CREATIVE\"");
            h.exec("health alice 10");
            h.awaitEvent("player:metadata", "\"health\":10");
            h.exec("swing alice");
            h.awaitEvent("player:action", "\"action\":\"swing\"");
            Thread.sleep(1000);
            assertFalse(h.received("player:position"), "standing still sends nothing");
            h.exec("quit bob");
            // The leave event names the player by the offline UUID, not by name.
            h.awaitEvent("player:leave", uuid("bob"));
        }
    }

    @Test
    void anonymityCommandsHideAndShowPlayers() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.exec("join alice");
            h.awaitEvent("player:join", "alice");
            // Plain anonymous mode hides alice completely, so the map receives a leave event for
            // her.
            h.exec("as alice vm anonym on");
            h.awaitEvent("player:leave", uuid("alice"));
            h.awaitLog("hidden (not even shown as online)");
            // Global mode instead sends an anonymous event for her UUID.
            h.exec("as alice vm anonym global on");
            h.awaitEvent("player:anonymous", uuid("alice"));
            h.awaitLog("You are now anonymous on all maps.");
            // Reset brings her back with a new join event.
            h.exec("as alice vm anonym reset");
            h.awaitEvent("player:join", "alice");
            h.awaitLog("your global anonymous mode");
            // The console has no player to hide, so the command is refused.
            assertTrue(h.run("vm anonym on").contains("Only players can do that."));
        }
    }

    @Test
    void mobsAreSentInFullThenAsDeltasAndFollowTheViewers() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.exec("join alice world 0 64 0");
            // The spawn command's output holds the new entity id, and stripping every non-digit
            // leaves just the id.
            String pig = h.run("spawn world pig 5 64 5").replaceAll("\\D", "");
            h.exec("spawn world sheep 6 64 6 color=red");
            // A new mob is sent in full, here including its colour.
            h.awaitEvent("mob:update", "\"color\":\"red\"");
            h.exec("mob " + pig + " move 9 64 5");
            // A later move of a known mob goes out as a delta.
            h.awaitEvent("mob:update", "\"delta\":true");
            String zombie = h.run("spawn world zombie 4 64 4").replaceAll("\\D", "");
            h.exec("mob " + zombie + " ride " + pig);
            // Mounting shows up as a riding pose, and removal shows up as the id in the removed
            // list.
            h.awaitEvent("mob:update", "\"pose\":\"riding\"");
            h.exec("mob " + zombie + " remove");
            h.awaitEvent("mob:update", "\"removed\":[" + zombie + "]");
            // Once the gateway names only the nether as viewed, mobs in the overworld are no
            // longer sent, so the pig's move produces nothing.
            h.gateway("viewers world_nether");
            h.awaitGateway("\"sent\":\"server:viewers\"");
            h.exec("mob " + pig + " move 12 64 5");
            Thread.sleep(1000);
            assertFalse(h.received("mob:update"));
            // Viewing the overworld again sends the pig's current position.
            h.gateway("viewers world");
            h.awaitEvent("mob:update", "\"x\":12");
        }
    }

    @Test
    void timeAndWeatherAreSentWhenTheyChange() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            // Each world's time goes out after connecting; weather, freezing, setting the time and
            // unfreezing each send a fresh update.
            h.awaitEvent("world:time", "\"world\":\"world\"");
            h.exec("weather world thunder");
            h.awaitEvent("world:time", "\"storm\":true", "\"thunder\":true");
            h.exec("time world freeze on");
            h.awaitEvent("world:time", "\"frozen\":true");
            h.exec("time world set 18000");
            h.awaitEvent("world:time", "\"time\":18000");
            h.exec("time world freeze off");
            h.awaitEvent("world:time", "\"frozen\":false");
            // A running clock put 20 ticks ahead stays within the 40 ticks the map's prediction may drift.
            long now = Long.parseLong(h.run("time world freeze off").replaceAll("\\D", ""));
            // The current time is read from the digits that the second freeze-off command prints.
            h.exec("time world set " + (now + 20));
            Thread.sleep(1500);
            assertFalse(h.received("world:time"));
        }
    }

    @Test
    void soundsOfNotesDiscsLightningHornsAndExplosions() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.exec("join alice world 0 64 0");
            // Each kind of sound goes out under its own key, as a list of entries that start with
            // x, y, z.
            h.exec("note world 2 64 2 bell 5");
            h.awaitEvent("world:sound", "\"notes\":[[2,64,2,6,5]]");
            h.exec("setblock world 3 64 3 jukebox");
            // A disc is reported by its short name, the form getDiscName gives.
            h.exec("use alice music_disc_cat 3 64 3");
            h.awaitEvent("world:sound", "\"discs\":[[3,64,3,\"cat\"]]");
            h.exec("lightning world 10 64 10");
            h.awaitEvent("world:sound", "\"lightning\":[[10,64,10]]");
            h.exec("use alice goat_horn:sing");
            // Only the end of the entry is checked: the horn's type index, followed by the list's
            // closing brackets.
            h.awaitEvent("world:sound", ",1]]");
            h.exec("explode entity world 20 64 20 1");
            h.awaitEvent("world:sound", "\"explosions\":[[20,64,20]]");
        }
    }

    @Test
    void decorOfAChunkAndItsMapsFollowTheSnapshot() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.exec("join alice world 0 64 0");
            // Sign lines are split on the bars, so Hello|World|| gives four lines, the last two of
            // them empty.
            h.exec("sign alice 1 64 1 Hello|World||");
            h.exec("banner world 2 64 1 white stripe_top:red");
            h.exec("head world 3 64 1 alice http://textures.example/head.png");
            h.exec("lectern world 4 64 1 Guide first|second");
            // The frame holds map 7, whose contents the map command then sets, so that map is sent
            // along with the chunk's decor.
            h.exec("frame world 5 65 1 south map:7");
            h.exec("painting world 6 65 1 south kebab");
            h.exec("map 7 fill 34");
            h.gateway("request world 0,0");
            // The frame's map goes out while the chunk's decor is built, before the snapshot.
            h.awaitEvent("world:map", "\"id\":7");
            JsonObject decor = h.awaitEvent("world:chunk:decor", "\"cx\":0");
            String text = decor.toString();
            for (String part : new String[] {"\"lines\":[\"Hello\",\"World\",\"\",\"\"]", "[\"stripe_top\",\"red\"]",
                    "\"skin\":\"http://textures.example/head.png\"", "\"title\":\"Guide\"", "\"map\":7", "\"motive\":\"kebab\""}) {
                assertTrue(text.contains(part), part + " in " + text);
            }
            // A sign placed later in the same chunk causes the chunk's decor to be sent again.
            h.exec("sign alice 7 64 1 Later|||");
            h.awaitEvent("world:chunk:decor", "Later");
        }
    }

    @Test
    void statusIsPushedPeriodicallyWithMetrics() throws Exception {
        // Status every 5 seconds, the lowest value the range check allows.
        try (PluginHarness h = PluginHarness.connected(dir, "status-seconds: 5\n")) {
            h.awaitEvent("server:status", "\"pluginVersion\":\"1.0.0\"");
            h.exec("join alice");
            // Setting the world border changes the world list, which is sent as metadata.
            h.exec("border world 1000");
            // The changed world list goes out before the next periodic status.
            h.awaitEvent("world:metadata", "\"size\":1000");
            // The next periodic status counts the joined player and carries metrics such as
            // uptime.
            JsonObject status = h.awaitEvent("server:status", "\"onlinePlayers\":1");
            assertTrue(status.getAsJsonObject("payload").getAsJsonObject("metrics").has("uptimeSeconds"));
        }
    }

    @Test
    void languageFromTheGatewayIsKeptInLanguageTxt() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            // A language sent by the gateway takes effect at once and shows in the status output.
            h.gateway("language de");
            h.awaitLog("Sprache auf Deutsch gestellt.");
            assertTrue(h.run("vm status").contains("Sprache: Deutsch"));
        }
        // The choice is written to language.txt, so after the in-memory language is reset to
        // English, the next enable logs in German again.
        assertEquals("de", Files.readString(dir.resolve("plugins/VoxelMap/language.txt")));
        Messages.setLanguage(Messages.Language.EN);
        try (PluginHarness h = PluginHarness.load(dir, null)) {
            h.awaitLog("Secret Key aus secret.key geladen");
        }
    }

    @Test
    void commandsAnswerByPermissionAndComplete() throws Exception {
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            // Status names the connection state and the key id, and the secret command prints the
            // secret itself.
            String status = h.run("vm status");
            assertTrue(status.contains("connected") && status.contains(AuthSigner.sha256Prefix(h.secret)), status);
            assertTrue(h.run("voxelmap secret").contains(h.secret));
            assertTrue(h.run("vm help").contains("/vm status - Connection to VoxelMap"));
            assertTrue(h.run("vm ?").contains("/vm reload - Reloads config.yml"));
            String unknown = h.run("vm foo");
            assertTrue(unknown.contains("Unknown subcommand: foo") && unknown.contains("/vm help"), unknown);
            // Reload reapplies config.yml and reconnects, so the gateway logs a new connection.
            assertTrue(h.run("vm reload").contains("Configuration reloaded."));
            h.awaitGateway("{\"connected\":");
            h.exec("join bob");
            // A player without permission is refused status, and both the help and tab completion
            // list only the commands bob may use.
            assertTrue(h.run("as bob vm status").contains("You don't have permission for this."));
            String help = h.run("as bob vm");
            assertTrue(help.contains("/vm anonym") && !help.contains("/vm status"), help);
            assertTrue(h.run("tab vm up").contains("update"));
            String offered = h.run("as bob tab vm ");
            assertTrue(offered.contains("anonym") && !offered.contains("status"), offered);
        }
    }

    @Test
    void updatesAreFoundDownloadedVerifiedAndAppliedOnRestart() throws Exception {
        PluginHarness.gatewayUrl();
        // A 9.9.9 jar in the harness's releases folder becomes the latest release the plug-in
        // sees; the finally block deletes it so that other tests are not offered it.
        Path release = Files.write(PluginHarness.releases.resolve("VoxelMap-9.9.9.jar"), "newer plug-in".getBytes());
        try (PluginHarness h = PluginHarness.connected(dir, null)) {
            h.awaitLog("A new version of VoxelMap is available: 9.9.9 (installed: 1.0.0)");
            // An operator who joins is told about the update.
            h.exec("op alice");
            h.exec("join alice");
            h.awaitLog("A new version is available");
            h.exec("vm update");
            h.awaitLog("v9.9.9");
            // Install downloads and verifies the jar but only stages it; later confirms that it is
            // applied on the next restart.
            h.exec("vm update install");
            h.awaitLog("Update v9.9.9 downloaded and verified.");
            assertTrue(h.run("vm update later").contains("The update is installed on the next restart."));
            // Restart schedules a stop after 10 seconds, and the new jar is installed into plugins
            // as the server shuts down, so the test waits up to 20 seconds for the stop.
            h.exec("vm update restart");
            h.awaitLog("The server restarts in 10 seconds for a VoxelMap update.");
            h.server.awaitStop(java.time.Duration.ofSeconds(20));
            h.awaitLog("VoxelMap update installed as VoxelMap-9.9.9.jar");
            assertEquals("newer plug-in", Files.readString(dir.resolve("plugins/VoxelMap-9.9.9.jar")));
        } finally {
            Files.delete(release);
        }
    }
}
