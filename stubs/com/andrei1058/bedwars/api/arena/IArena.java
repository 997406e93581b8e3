// Stand-in for a BedWars1058 arena, not the real API: it keeps its players, spectators and state,
// and fires its events through the stand-in server.
package com.andrei1058.bedwars.api.arena;

import com.andrei1058.bedwars.api.events.gameplay.GameStateChangeEvent;
import com.andrei1058.bedwars.api.events.player.PlayerJoinArenaEvent;
import com.andrei1058.bedwars.api.events.player.PlayerReSpawnEvent;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class IArena {
    private final List<Player> players = new ArrayList<>();
    private final List<Player> spectators = new ArrayList<>();
    private GameState status = GameState.waiting;

    public List<Player> getPlayers() {
        return players;
    }

    public List<Player> getSpectators() {
        return spectators;
    }

    public boolean isSpectator(Player player) {
        return spectators.contains(player);
    }

    public GameState getStatus() {
        return status;
    }

    public void join(Player player, boolean spectator) {
        (spectator ? spectators : players).add(player);
        Bukkit.server.callEvent(new PlayerJoinArenaEvent(player, this));
    }

    public void leave(Player player) {
        players.remove(player);
        spectators.remove(player);
    }

    public void respawn(Player player) {
        Bukkit.server.callEvent(new PlayerReSpawnEvent(player, this));
    }

    public void setStatus(GameState status) {
        this.status = status;
        Bukkit.server.callEvent(new GameStateChangeEvent(this));
    }
}
