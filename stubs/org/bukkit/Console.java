// The stand-in server's console, not a real server: enables the BedWars1058 stand-in (unless
// --without-bedwars), loads the plugin from plugin.yml, then runs the lines of standard input.
package org.bukkit;

import com.andrei1058.bedwars.BedWars;
import com.andrei1058.bedwars.api.arena.GameState;
import com.andrei1058.bedwars.api.arena.IArena;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Console {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Bukkit server = new Bukkit(new File("server"));
        BedWars bedWars = List.of(args).contains("--without-bedwars") ? null
                : (BedWars) server.enable(new BedWars(), "BedWars1058");
        server.load();
        CommandSender console = new CommandSender("CONSOLE");
        // The console is made op so it passes every permission check, as the server console holds
        // all permissions.
        console.op = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] w = line.trim().split("\\s+");
            Player player = w.length > 1 ? server.players.get(w[1]) : null;
            try {
                switch (w[0]) {
                    case "join" -> server.join(w[1]);
                    // A quit here only clears the online flag; Bukkit would also fire
                    // PlayerQuitEvent, which this console never sends.
                    case "quit" -> player.online = false;
                    case "op" -> player.op = true;
                    case "arena" -> bedWars.arenas.computeIfAbsent(w[1], name -> new IArena())
                            .join(server.players.get(w[2]), w[3].equals("spectator"));
                    case "leave" -> bedWars.getArenaByPlayer(player).leave(player);
                    case "start" -> bedWars.arenas.get(w[1]).setStatus(GameState.playing);
                    case "respawn" -> bedWars.getArenaByPlayer(player).respawn(player);
                    case "click" -> server.callEvent(new PlayerInteractEvent(player));
                    case "tp" -> server.callEvent(new PlayerTeleportEvent(player));
                    case "tick" -> server.tick(Long.parseLong(w[1]));
                    case "show" -> System.out.println(player + ": effects " + player.effects.values() + ", collidable "
                            + player.collidable + ", unseen by " + server.players.values().stream().filter(o -> !o.canSee(player)).toList()
                            + ", can't see " + player.hidden);
                    case "as" -> server.dispatch(player, line.trim().substring(3 + w[1].length()));
                    default -> server.dispatch(console, line);
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
