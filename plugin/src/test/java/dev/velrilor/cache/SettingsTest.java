/*
 * Checks how Settings is built from a config, an environment lookup and a secret file. It covers
 * which source the secret comes from, which values are refused and with what message, and how the
 * world include and exclude lists combine.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    /**
     * Both secrets are long enough to pass validation, unlike the short one refused below.
     */
    private static final String ENV_SECRET = "env_secret_env_secret_env_secret_1";
    private static final String CONFIG_SECRET = "config_secret_config_secret_config_2";

    /**
     * Each test gets a fresh folder for secret.key, so a generated key never carries over between
     * tests.
     */
    @TempDir
    Path dir;

    /** config.yml as a user writes it, over the plug-in's defaults. */
    private static YamlConfiguration config(String yaml) throws IOException {
        YamlConfiguration config = YamlConfiguration.load(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
        // The plug-in's bundled config.yml is the default layer, so any key the test's YAML leaves
        // out takes the shipped value.
        config.setDefaults(YamlConfiguration.load(SettingsTest.class.getResourceAsStream("/config.yml")));
        return config;
    }

    private Settings load(String yaml, Map<String, String> env) throws IOException {
        // The environment is read through a lookup function, here the map's get.
        return Settings.load(config(yaml), env::get, new SecretFile(dir.resolve("secret.key")));
    }

    private String error(String yaml) {
        // Returns the message of the IllegalArgumentException the load must throw, and fails the
        // test if none is thrown.
        return assertThrows(IllegalArgumentException.class, () -> load(yaml, Map.of())).getMessage();
    }

    @Test
    void secretComesFromEnvThenConfigThenAFileMadeOnce() throws IOException {
        String withSecret = "connection:\n  secret: \"" + CONFIG_SECRET + "\"\n";
        // The environment variable wins over a secret in config.yml, and the key id is derived
        // from whichever secret is used.
        Settings fromEnv = load(withSecret, Map.of(Settings.SECRET_ENV, ENV_SECRET));
        assertEquals(Settings.SecretSource.ENV, fromEnv.getSecretSource());
        assertEquals(AuthSigner.sha256Prefix(ENV_SECRET), fromEnv.getKeyId());
        assertEquals(CONFIG_SECRET, load(withSecret, Map.of()).getSecret());
        assertFalse(Files.exists(dir.resolve("secret.key")), "no file for a secret from env or config");

        // With neither source, a key file is written once; a second SecretFile on the same path
        // reads it back and reports that it was not created.
        SecretFile first = new SecretFile(dir.resolve("secret.key"));
        Settings generated = Settings.load(config(""), Map.<String, String>of()::get, first);
        assertTrue(first.wasCreated());
        assertEquals(Settings.SecretSource.FILE, generated.getSecretSource());
        SecretFile again = new SecretFile(dir.resolve("secret.key"));
        assertEquals(generated.getSecret(), Settings.load(config(""), Map.<String, String>of()::get, again).getSecret());
        assertFalse(again.wasCreated());
        assertEquals("environment variable VOXELMAP_SECRET", Settings.describeSource(Settings.SecretSource.ENV));
    }

    @Test
    void badValuesAreRefusedWithTheirReason() {
        assertEquals(Messages.translate("err.secret.invalid", "config.yml"), error("connection:\n  secret: \"short\"\n"));
        assertEquals(Messages.translate("err.url"), error("connection:\n  url: \"ftp://host\"\n"));
        assertEquals(Messages.translate("err.url"), error("connection:\n  url: \"http://\"\n"));
        // A minimum of 50 ms is refused, and so is a minimum above the maximum.
        assertEquals(Messages.translate("err.reconnect"), error("connection:\n  reconnect-min-ms: 50\n"));
        assertEquals(Messages.translate("err.reconnect"), error("connection:\n  reconnect-min-ms: 5000\n  reconnect-max-ms: 4000\n"));
        // Range errors name the config path and its bounds, here 1 to 100000 for the queue.
        assertEquals("chunks.max-queue must be between 1 and 100000", error("chunks:\n  max-queue: 0\n"));
    }

    @Test
    void worldFilterIncludesAllOrTheListedAndExcludesTheOthers() throws IOException {
        // Without an include list, every world except the excluded ones is allowed; with one, only
        // the listed worlds are.
        Settings all = load("worlds:\n  exclude: [world_the_end]\n", Map.of(Settings.SECRET_ENV, ENV_SECRET));
        assertTrue(all.isWorldAllowed("world"));
        assertFalse(all.isWorldAllowed("world_the_end"));
        Settings listed = load("worlds:\n  include: [world]\n", Map.of(Settings.SECRET_ENV, ENV_SECRET));
        assertTrue(listed.isWorldAllowed("world"));
        assertFalse(listed.isWorldAllowed("world_nether"));
    }
}
