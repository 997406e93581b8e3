// Stand-in for the Bukkit server, not the real API: it also serves as the plugin manager and the
// scheduler, and holds what the console and the tests drive (players, plugins, ticks, commands).
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    public static Bukkit server;
    public final File folder;
    public final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public long now;
    private final List<Object[]> handlers = new ArrayList<>();

    public Bukkit(File folder) {
        this.folder = folder;
        server = this;
    }

    public static Bukkit getPluginManager() {
        return server;
    }

    public static Bukkit getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    /** Reads plugin.yml from the classpath, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.commands = (Map<String, Map<String, String>>) yml.get("commands");
        return enable(plugin, (String) yml.get("name"));
    }

    public JavaPlugin enable(JavaPlugin plugin, String name) {
        plugin.name = name;
        plugin.dataFolder = new File(folder, "plugins/" + name);
        plugins.put(name, plugin);
        plugin.enabled = true;
        plugin.onEnable();
        return plugin;
    }

    public JavaPlugin getPlugin(String name) {
        JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.enabled ? plugin : null;
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.enabled) {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }

    /** Disables the plugins in the reverse of their load order, as a server stops. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        Collections.reverse(loaded);
        loaded.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Object[] {listener, method});
        }
    }

    public void callEvent(Object event) {
        for (Object[] handler : List.copyOf(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }.runTaskLater(plugin, delay);
    }

    /** Lets ticks pass; each runs the tasks that are due, repeating ones again after their period. */
    public void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            now++;
            for (BukkitRunnable task : List.copyOf(tasks)) {
                if (task.cancelled || task.due > now) continue;
                if (task.period > 0) task.due += task.period; else tasks.remove(task);
                task.run();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** NAME comes online, the same Player again after a quit. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, Player::new);
        player.online = true;
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Hands a command line to the enabled plugin that declares it; false from it shows the usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : plugins.values()) {
            Map<String, String> command = plugin.enabled ? plugin.commands.get(words[0]) : null;
            if (command == null) continue;
            if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.get("usage").replace("<command>", words[0]));
            }
            return;
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }
}
