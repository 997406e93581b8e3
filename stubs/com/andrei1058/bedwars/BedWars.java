// Stand-in for the BedWars1058 plugin, not the real one: it keeps the arenas by name and serves as
// its own API and arena util.
package com.andrei1058.bedwars;

import com.andrei1058.bedwars.api.arena.IArena;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BedWars extends JavaPlugin {
    public final Map<String, IArena> arenas = new LinkedHashMap<>();

    public static BedWars getAPI() {
        return (BedWars) Bukkit.getPluginManager().getPlugin("BedWars1058");
    }

    public BedWars getArenaUtil() {
        return this;
    }

    public IArena getArenaByPlayer(Player player) {
        for (IArena arena : arenas.values()) {
            if (arena.getPlayers().contains(player) || arena.isSpectator(player)) return arena;
        }
        return null;
    }
}
