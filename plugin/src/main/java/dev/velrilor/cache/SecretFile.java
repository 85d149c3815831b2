package dev.velrilor.cache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * The secret key kept in secret.key in the data folder. It is generated on first use when the file
 * is missing; {@link #wasCreated()} then tells enable() to print the setup banner.
 */
public final class SecretFile {

    /** 32 to 128 characters of A-Z, a-z, 0-9, - and _. */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]{32,128}");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private boolean created;

    public SecretFile(Path file) {
        this.file = file;
    }

    static boolean isValid(String secret) {
        return secret != null && VALID.matcher(secret).matches();
    }

    /** Reads the secret, or generates and writes a new one when the file does not exist yet. */
    public String getOrCreate() {
        try {
            if (Files.exists(file)) {
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            }
            // 36 random bytes give 48 URL-safe Base64 characters, all of them valid.
            byte[] bytes = new byte[36];
            RANDOM.nextBytes(bytes);
            String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            Files.createDirectories(file.toAbsolutePath().getParent());
            try {
                Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException noPosix) {
                Files.createFile(file);
            }
            Files.write(file, (secret + "\n").getBytes(StandardCharsets.UTF_8));
            created = true;
            return secret;
        } catch (IOException ex) {
            throw new IllegalArgumentException(Messages.translate("err.secret.io", ex.getMessage()), ex);
        }
    }

    /** True once this instance generated the file. */
    public boolean wasCreated() {
        return created;
    }
}
