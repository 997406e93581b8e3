// Stand-in for BedWars1058's GameState, not the real API.
package com.andrei1058.bedwars.api.arena;

public enum GameState {
    waiting, playing
}
