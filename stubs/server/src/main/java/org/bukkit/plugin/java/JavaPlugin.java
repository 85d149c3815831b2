// Stand-in for the game server's plug-in API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File file, dataFolder;
    private Logger logger;
    private Function<String, InputStream> resources;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Server side: wires the plug-in up; resources opens a file of the plug-in jar (null if absent). */
    public final void init(Server server, File file, File dataFolder, Logger logger,
                           Function<String, InputStream> resources) {
        this.server = server;
        this.file = file;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.resources = resources;
    }

    /** Server side: flips the enabled flag and calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Runs a command of this plug-in's plugin.yml; false prints nothing more here. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rereads config.yml of the data folder, over the plug-in's own config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration c = new YamlConfiguration();
        File f = new File(dataFolder, "config.yml");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                c = YamlConfiguration.load(in);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Cannot load " + f, e);
            }
        }
        try (InputStream in = resources.apply("config.yml")) {
            if (in != null) c.setDefaults(YamlConfiguration.load(in));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot load the default config.yml", e);
        }
        config = c;
    }

    /** Copies the plug-in's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = resources.apply("config.yml")) {
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + f, e);
        }
    }
}
