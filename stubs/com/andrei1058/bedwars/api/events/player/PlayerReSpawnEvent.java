// Stand-in for BedWars1058's PlayerReSpawnEvent, not the real API: a player respawns in an arena.
package com.andrei1058.bedwars.api.events.player;

import com.andrei1058.bedwars.api.arena.IArena;
import org.bukkit.entity.Player;

public class PlayerReSpawnEvent {
    private final Player player;
    private final IArena arena;

    public PlayerReSpawnEvent(Player player, IArena arena) {
        this.player = player;
        this.arena = arena;
    }

    public Player getPlayer() {
        return player;
    }

    public IArena getArena() {
        return arena;
    }
}
