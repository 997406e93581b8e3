// Stand-in for BedWars1058's GameStateChangeEvent, not the real API: an arena's state changed.
package com.andrei1058.bedwars.api.events.gameplay;

import com.andrei1058.bedwars.api.arena.IArena;

public class GameStateChangeEvent {
    private final IArena arena;

    public GameStateChangeEvent(IArena arena) {
        this.arena = arena;
    }

    public IArena getArena() {
        return arena;
    }
}
