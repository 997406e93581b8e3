// Stand-in for Bukkit's PlayerTeleportEvent, not the real API: a player is teleported.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent {
    private final Player player;

    public PlayerTeleportEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
