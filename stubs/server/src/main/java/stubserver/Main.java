// Stand-in for the game server: the console program; starts a server in the working directory and reads verbs from stdin.
package stubserver;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        StubServer server = StubServer.start(Path.of(""));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) server.exec(line);
                }
            } catch (IOException ignored) {
                // end of the console: stop as below
            }
            server.stop();
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!server.awaitStop(Duration.ofHours(1))) {
            // keeps running until stopped
        }
        System.exit(0);
    }
}
