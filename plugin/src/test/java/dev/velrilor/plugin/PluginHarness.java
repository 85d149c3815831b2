package dev.velrilor.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import dev.velrilor.cache.AuthSigner;
import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Runs the real plug-in in the server stand-in, from its plugin.yml on the test class path,
 * connected to the gateway stand-in: one gateway process for the test run, on the port of the
 * voxelmap.dashboard.url the build reserves, and a fresh server in its own folder per test.
 */
final class PluginHarness implements AutoCloseable {

    static final Path PROJECT = Path.of(System.getProperty("project.root", ".."));
    static final Duration WAIT = Duration.ofSeconds(15);

    private static final List<String> GATEWAY_OUT = new CopyOnWriteArrayList<>();
    private static Path secrets;
    static Path releases;
    private static OutputStream gatewayIn;

    final Path dir;
    final StubServer server;
    final List<String> out = new CopyOnWriteArrayList<>();
    final String secret;
    /** Lines before these indexes came before the last action; awaits look at what came after it. */
    private int gatewayMark;
    private int outMark;

    private PluginHarness(Path dir, String secret) {
        this.dir = dir;
        this.secret = secret;
        this.gatewayMark = GATEWAY_OUT.size();
        this.server = StubServer.start(dir);
        server.addOutputListener(out::add);
    }

    /** A folder for a server whose plug-in has this config.yml (null: the default) and a registered secret. */
    static Path prepare(Path dir, String config) throws IOException {
        Path data = Files.createDirectories(dir.resolve("plugins/VoxelMap"));
        Files.writeString(data.resolve("config.yml"), "connection:\n  url: \"" + gatewayUrl() + "\"\n"
                + (config == null ? "" : config));
        return data;
    }

    /** Starts the server with the plug-in; the secret is registered with the gateway when asked. */
    static PluginHarness start(Path dir, String config, boolean registered) throws IOException {
        Path data = prepare(dir, config);
        String secret = null;
        if (registered) {
            secret = register();
            Files.writeString(data.resolve("secret.key"), secret);
        }
        return load(dir, secret);
    }

    /** A new secret, registered with the gateway. */
    static String register() throws IOException {
        String secret = (UUID.randomUUID() + "-" + UUID.randomUUID()).replace("-", "_");
        Files.writeString(secrets, secret + "\n", StandardOpenOption.APPEND);
        return secret;
    }

    /** Starts a server in the folder as it is, with the plug-in from the class path. */
    static PluginHarness load(Path dir, String secret) {
        PluginHarness harness = new PluginHarness(dir, secret);
        harness.server.loadFromClasspath(PluginHarness.class.getClassLoader());
        return harness;
    }

    /** Starts a server and waits until the plug-in is connected and has sent its first full sync. */
    static PluginHarness connected(Path dir, String config) throws IOException {
        PluginHarness harness = start(dir, config, true);
        harness.awaitGateway("{\"connected\":\"" + AuthSigner.sha256Prefix(harness.secret) + "\"");
        // The full sync ends with the time of the worlds.
        harness.awaitEvent("world:time");
        return harness;
    }

    static synchronized String gatewayUrl() throws IOException {
        String url = System.getProperty("voxelmap.dashboard.url");
        if (gatewayIn != null) return url;
        secrets = Files.createTempFile("gateway", ".secrets");
        releases = Files.createTempDirectory("releases");
        Process node = new ProcessBuilder("node", PROJECT.resolve("stubs/gateway/gateway.js").toString(),
                "--port", String.valueOf(URI.create(url).getPort()), "--secrets", secrets.toString(),
                "--releases", releases.toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
        gatewayIn = node.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) GATEWAY_OUT.add(line);
            } catch (IOException ignored) {
                // the gateway ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(GATEWAY_OUT, 0, line -> line.startsWith("{\"listening\""), "gateway start");
        return url;
    }

    /** Types a line on the gateway's console. */
    void gateway(String line) throws IOException {
        mark();
        gatewayIn.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        gatewayIn.flush();
    }

    private void mark() {
        gatewayMark = GATEWAY_OUT.size();
        outMark = out.size();
    }

    /** Waits for a gateway line containing the text, printed since the last action. */
    String awaitGateway(String text) {
        return awaitGateway(line -> line.contains(text), text);
    }

    String awaitGateway(Predicate<String> match, String what) {
        return await(GATEWAY_OUT, gatewayMark, match, what);
    }

    /** The next gateway line of that event holding every part (the gateway prints keys in any order), parsed. */
    JsonObject awaitEvent(String event, String... parts) {
        String line = awaitGateway(l -> l.startsWith("{\"event\":\"" + event + "\"")
                && java.util.Arrays.stream(parts).allMatch(l::contains), event + " " + String.join(" ", parts));
        return JsonParser.parseString(line).getAsJsonObject();
    }

    /** Gateway lines since the last action. */
    List<String> gatewaySince() {
        return GATEWAY_OUT.subList(gatewayMark, GATEWAY_OUT.size());
    }

    /** Whether the gateway received that event since the last action. */
    boolean received(String event) {
        return gatewaySince().stream().anyMatch(line -> line.startsWith("{\"event\":\"" + event + "\""));
    }

    /** Waits for a server output line containing the text, printed since the last action. */
    String awaitLog(String text) {
        return await(out, outMark, line -> line.contains(text), text);
    }

    List<String> exec(String line) {
        mark();
        return server.exec(line);
    }

    /** Runs a console line and returns what it printed as one text. */
    String run(String line) {
        return String.join("\n", exec(line));
    }

    private static String await(List<String> lines, int from, Predicate<String> match, String what) {
        long end = System.nanoTime() + WAIT.toNanos();
        for (int i = from; ; ) {
            while (i < lines.size()) {
                if (match.test(lines.get(i))) return lines.get(i);
                i++;
            }
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; seen:\n" + String.join("\n", lines.subList(from, lines.size())));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                fail(ex);
            }
        }
    }

    @Override
    public void close() {
        if (!server.isStopped()) server.stop();
    }
}
