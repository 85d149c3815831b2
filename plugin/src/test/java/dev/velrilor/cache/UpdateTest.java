/*
 * Covers the self-update path from end to end. It compares version strings, reads a version from a
 * jar's file name, fetches release info from a local HTTP server, downloads the jar and verifies
 * it against an Ed25519 key, and then moves it into place.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {

    @TempDir
    Path dir;

    @Test
    void versionsCompareNumberByNumberAndFileNamesCarryThem() {
        // Versions compare part by part as numbers, so 1.10.0 is newer than 1.9.3 and 2 is newer
        // than 1.99; 1.0.1 is newer than 1.0, while 1.0.0 is not.
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.3"));
        assertTrue(UpdateChecker.isNewer("2", "1.99"));
        assertTrue(UpdateChecker.isNewer("1.0.1", "1.0"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0"));
        assertFalse(UpdateChecker.isNewer("1.9.3", "1.10.0"));
        // Only a name of the form VoxelMap-<version>.jar yields a version; a .part suffix, another
        // prefix or a path step gives null.
        assertEquals("2.1.0", UpdateDownloader.versionFromFileName("VoxelMap-2.1.0.jar"));
        assertNull(UpdateDownloader.versionFromFileName("VoxelMap-2.1.0.jar.part"));
        assertNull(UpdateDownloader.versionFromFileName("Other-2.1.0.jar"));
        assertNull(UpdateDownloader.versionFromFileName("VoxelMap-../x.jar"));
    }

    @Test
    void onlyAJarWhoseSignatureVerifiesIsKept() throws Exception {
        // The release is signed with a fresh Ed25519 pair, and the server binds port 0 so the
        // system picks a free port.
        byte[] jar = "jar bytes".getBytes();
        KeyPair release = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(release.getPrivate());
        signer.update(jar);
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/releases/latest", ex -> {
            // The release JSON carries a path rather than a full URL, and the download has to
            // resolve it against the dashboard address.
            byte[] body = ("{\"version\":\"9.0.0\",\"url\":\"/releases/VoxelMap-9.0.0.jar\",\"signature\":\"" + signature + "\"}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.createContext("/releases/VoxelMap-9.0.0.jar", ex -> {
            ex.sendResponseHeaders(200, jar.length);
            ex.getResponseBody().write(jar);
            ex.close();
        });
        http.start();
        try {
            String dashboard = "http://127.0.0.1:" + http.getAddress().getPort();
            UpdateChecker.ReleaseInfo info = UpdateChecker.fetchLatest(dashboard, Settings.VERSION);
            assertTrue(info.isNewerThan(Settings.VERSION));
            // The jar is saved in the update folder under the release's file name, and only after
            // its signature checks out against the given public key.
            Path kept = UpdateDownloader.download(dashboard, info, dir.resolve("update"), release.getPublic());
            assertArrayEquals(jar, Files.readAllBytes(kept));
            assertEquals("VoxelMap-9.0.0.jar", kept.getFileName().toString());

            Files.delete(kept);
            KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            // A key from another pair fails verification: download throws with this message and
            // leaves the update folder empty, so no rejected bytes remain on disk.
            IOException refused = assertThrows(IOException.class,
                    () -> UpdateDownloader.download(dashboard, info, dir.resolve("update"), other.getPublic()));
            assertEquals("invalid signature", refused.getMessage());
            try (var left = Files.list(dir.resolve("update"))) {
                assertEquals(0, left.count());
            }
            // A non-200 reply is reported in the info's error field rather than thrown.
            assertEquals("HTTP 404", UpdateChecker.fetchLatest(dashboard + "/missing", "1.0.0").error);
        } finally {
            http.stop(0);
        }
        // A connection that fails outright also ends as an error value, not an exception.
        assertTrue(UpdateChecker.fetchLatest("http://127.0.0.1:1", "1.0.0").error != null);
    }

    @Test
    void applyReplacesTheRunningJarOrFallsBackToTheUpdateFolder() throws Exception {
        // When the running jar can be removed, the pending jar ends up in the plug-ins folder
        // under its own name and the old jar is deleted.
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Path pending = Files.write(dir.resolve("VoxelMap-9.0.0.jar"), new byte[] {1});
        File running = Files.write(plugins.resolve("VoxelMap-1.0.0.jar"), new byte[] {0}).toFile();
        String message = UpdateDownloader.applyUpdate(pending, running, plugins.resolve("update").toFile(), Logger.getAnonymousLogger());
        assertEquals(Messages.translate("update.applied", "VoxelMap-9.0.0.jar"), message);
        assertFalse(running.exists());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(plugins.resolve("VoxelMap-9.0.0.jar")));

        // A running jar that can't be removed (here a folder with content) leaves the update in the update folder.
        Files.write(pending, new byte[] {2});
        File stuck = Files.createDirectories(plugins.resolve("Stuck.jar")).toFile();
        Files.write(stuck.toPath().resolve("inside"), new byte[0]);
        message = UpdateDownloader.applyUpdate(pending, stuck, plugins.resolve("update").toFile(), Logger.getAnonymousLogger());
        assertEquals(Messages.translate("update.applied.fallback", "Stuck.jar"), message);
        // In the fallback, the update is written inside the update folder under the running jar's
        // name.
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(plugins.resolve("update").resolve("Stuck.jar")));
        // A missing pending jar gives the failure message; the test checks only its prefix.
        assertTrue(UpdateDownloader.applyUpdate(dir.resolve("gone.jar"), running, plugins.toFile(), Logger.getAnonymousLogger())
                .startsWith(Messages.translate("update.apply.failed", "")));
    }
}
