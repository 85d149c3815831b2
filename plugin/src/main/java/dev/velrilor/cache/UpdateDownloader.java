package dev.velrilor.cache;

import dev.velrilor.cache.UpdateChecker.ReleaseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Downloads a release jar, keeps it only when its signature verifies, and puts it in place on disable. */
public final class UpdateDownloader {

    private static final Pattern FILE_NAME = Pattern.compile("VoxelMap-(\\d+(?:\\.\\d+)*)\\.jar");

    private UpdateDownloader() {}

    /** The version in a name like VoxelMap-2.1.0.jar, null for any other name. */
    public static String versionFromFileName(String name) {
        Matcher matcher = FILE_NAME.matcher(name);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /** The release signing key (Ed25519, X.509 PEM) shipped in the plugin jar. */
    public static PublicKey loadReleasePublicKey() throws IOException {
        try (InputStream in = UpdateDownloader.class.getResourceAsStream("/release-key.pub")) {
            if (in == null) throw new IOException("release-key.pub missing");
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IOException("release-key.pub: " + ex.getMessage(), ex);
        }
    }

    /**
     * Downloads the release jar into the directory as VoxelMap-&lt;version&gt;.jar. A failed download or a
     * signature that does not verify throws and leaves no file behind.
     */
    public static Path download(String dashboardUrl, ReleaseInfo release, Path directory, PublicKey key) throws IOException {
        String name = "VoxelMap-" + release.version + ".jar";
        if (versionFromFileName(name) == null) throw new IOException("invalid version " + release.version);
        Files.createDirectories(directory);
        Path temp = Files.createTempFile(directory, "download", ".part");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(dashboardUrl.replaceAll("/+$", "") + "/").resolve(release.url))
                    .timeout(UpdateChecker.TIMEOUT.multipliedBy(6)).GET().build();
            HttpResponse<Path> response = UpdateChecker.HTTP.send(request, HttpResponse.BodyHandlers.ofFile(temp));
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(Files.readAllBytes(temp));
            if (!verifier.verify(Base64.getDecoder().decode(release.signature))) {
                throw new IOException("invalid signature");
            }
            return Files.move(temp, directory.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", ex);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IOException("invalid signature", ex);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Puts the downloaded jar in place of the running one and returns the text to log. Where the
     * running jar can't be removed, the update goes into the server's update folder under its name.
     */
    public static String applyUpdate(Path pending, File pluginJar, File updateFolder, Logger log) {
        try {
            Path target = pluginJar.toPath().resolveSibling(pending.getFileName());
            if (pluginJar.exists() && !pluginJar.toPath().equals(target) && !pluginJar.delete()) {
                Files.createDirectories(updateFolder.toPath());
                Path fallback = Files.move(pending, updateFolder.toPath().resolve(pluginJar.getName()),
                        StandardCopyOption.REPLACE_EXISTING);
                return Messages.translate("update.applied.fallback", fallback.getFileName());
            }
            Files.move(pending, target, StandardCopyOption.REPLACE_EXISTING);
            return Messages.translate("update.applied", target.getFileName());
        } catch (IOException | RuntimeException ex) {
            log.log(Level.FINE, "update", ex);
            return Messages.translate("update.apply.failed", ex.getMessage());
        }
    }
}
