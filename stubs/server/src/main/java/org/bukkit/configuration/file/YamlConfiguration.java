// Stand-in for the game server's plug-in API: a configuration read from YAML (snakeyaml).
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** Reads YAML text; a document that is not a mapping gives an empty configuration. */
    public static YamlConfiguration load(InputStream in) throws IOException {
        YamlConfiguration c = new YamlConfiguration();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object doc = new Yaml().load(r);
            if (doc instanceof Map<?, ?> m) c.root = m;
        } catch (RuntimeException bad) {
            throw new IOException("Invalid YAML: " + bad.getMessage(), bad);
        }
        return c;
    }
}
