// Stand-in for Bukkit's JavaPlugin, not the real API: the server sets its name, data folder
// (plugins/<name>/) and plugin.yml commands; config.yml there is read with SnakeYAML.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {
    public String name;
    public File dataFolder;
    public Map<String, Map<String, String>> commands = Map.of();
    public boolean enabled;
    private Config config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public Bukkit getServer() {
        return Bukkit.server;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Config getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try (Reader in = new FileReader(new File(dataFolder, "config.yml"))) {
            config = new Config(new Yaml().load(in));
        } catch (FileNotFoundException e) {
            config = new Config(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The keys of config.yml; an empty file, a missing key or one of another type gives the default. */
    public record Config(Map<String, Object> values) {
        public Config {
            values = values == null ? Map.of() : values;
        }

        public int getInt(String key, int def) {
            return values.get(key) instanceof Integer value ? value : def;
        }

        public boolean getBoolean(String key, boolean def) {
            return values.get(key) instanceof Boolean value ? value : def;
        }
    }
}
