package com.example.bedwarsfix;

import com.andrei1058.bedwars.BedWars;
import com.andrei1058.bedwars.api.arena.GameState;
import com.andrei1058.bedwars.api.arena.IArena;
import com.andrei1058.bedwars.api.events.gameplay.GameStateChangeEvent;
import com.andrei1058.bedwars.api.events.player.PlayerJoinArenaEvent;
import com.andrei1058.bedwars.api.events.player.PlayerReSpawnEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Keeps true spectators hidden, non-colliding and invisible across arena joins, respawns,
 * reconnects, clicks and teleports.
 */
public class SpectatorListener implements Listener {

    private final BedWarsSpectatorFix plugin;

    public SpectatorListener(BedWarsSpectatorFix plugin) {
        this.plugin = plugin;
        startCollisionRefreshTask();
    }

    /**
     * The default of 10 seconds is 200 ticks. This turns collision off for every true spectator on
     * each run, whatever other events have done in between.
     */
    private void startCollisionRefreshTask() {
        int interval = plugin.getConfig().getInt("collision-refresh-interval", 10);
        long ticks = interval * 20L;

        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
                    if (arena != null && isTrueSpectator(arena, player)) {
                        player.setCollidable(false);
                        if (plugin.getConfig().getBoolean("debug-mode", false)) {
                            plugin.getLogger().info("[Debug] Refreshed collision for " + player.getName());
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, ticks, ticks);
    }

    @EventHandler
    public void onJoinArena(PlayerJoinArenaEvent event) {
        Player player = event.getPlayer();
        IArena arena = event.getArena();

        // Spectator status is read one tick later, after all handlers of the join event have run.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (isTrueSpectator(arena, player)) {
                    applySpectatorFixes(player, arena);
                }
            }
        }.runTaskLater(plugin, 1L);
    }

    @EventHandler
    public void onReSpawn(PlayerReSpawnEvent event) {
        Player player = event.getPlayer();
        IArena arena = event.getArena();

        if (isTrueSpectator(arena, player)) {
            applySpectatorFixes(player, arena);
        }
    }

    /**
     * Re-apply fixes to spectators when the game starts.
     */
    @EventHandler
    public void onGameStateChange(GameStateChangeEvent event) {
        IArena arena = event.getArena();
        if (arena.getStatus() == GameState.playing) {
            for (Player player : arena.getSpectators()) {
                if (isTrueSpectator(arena, player)) {
                    applySpectatorFixes(player, arena);
                }
            }
        }
    }

    /**
     * Handle reconnecting players: if they are a spectator in an active game, re-apply fixes after join.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Check after a short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A player join event carries no arena, so membership is looked up here.
            IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
            if (arena != null && isTrueSpectator(arena, player)) {
                applySpectatorFixes(player, arena);
            }
        }, 20L); // 1 second delay
    }

    /**
     * Re-apply fixes on interactions (e.g., clicks).
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The arena lookup runs on every interact event, but the fix is scheduled only for true
        // spectators.
        IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
        if (arena != null && isTrueSpectator(arena, player)) {
            // Re-apply fixes on the next tick
            new BukkitRunnable() {
                @Override
                public void run() {
                    applySpectatorFixes(player, arena);
                    if (plugin.getConfig().getBoolean("debug-mode", false)) {
                        plugin.getLogger().info("[Debug] Re-applied fixes due to interact event for: " + player.getName());
                    }
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    /**
     * Teleport cleanup: remove stuck invisibility and restore visibility after a teleport
     * when the player is no longer in an arena.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();

        // Check on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
                if (arena == null) {
                    // Not in any BedWars arena anymore (e.g., teleported to lobby/hub)
                    plugin.performIndividualCleanup(player);
                }
            }
        }.runTaskLater(plugin, 1L);
    }

    /**
     * Helper method to determine if a player is a true spectator and not a participant.
     * @param arena The arena to check against.
     * @param player The player to check.
     * @return true if the player is a spectator and not in the players list.
     */
    public boolean isTrueSpectator(IArena arena, Player player) {
        // A player flagged as a spectator who is also in the arena's player list is not treated as
        // a spectator.
        if (!arena.isSpectator(player)) {
            return false;
        }

        // Double-check: ensure player is not in the main players list
        if (arena.getPlayers().contains(player)) {
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().warning("[Debug] Player " + player.getName() + " marked spectator but also in getPlayers()! Skipping.");
            }
            return false;
        }

        return true;
    }

    /**
     * Hides a true spectator from everyone except fellow spectators in the same arena,
     * disables collision and applies invisibility.
     * @param player The player to apply fixes to.
     * @param arena The arena the player is in.
     */
    public void applySpectatorFixes(Player player, IArena arena) {
        // Status is checked twice: now, to avoid scheduling work for non-spectators, and again
        // inside the task because it can change before the next tick.
        if (player == null || !player.isOnline()) {
            return;
        }

        // Skip if not a true spectator
        if (!isTrueSpectator(arena, player)) {
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                plugin.getLogger().info("[Debug] Skipped fixes for " + player.getName() + " - not a true spectator.");
            }
            return;
        }

        // Run on the next server tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // Re-verify spectator status in case it changed
                if (!isTrueSpectator(arena, player)) return;

                // Only hide from non-spectators or players in other arenas
                for (Player online : Bukkit.getOnlinePlayers()) {
                    IArena onlineArena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(online);
                    // Only true spectators of the same arena keep seeing this player. That
                    // includes the player themself, so they are never hidden from their own view.
                    boolean exempt = (onlineArena != null && onlineArena.equals(arena) && isTrueSpectator(onlineArena, online));
                    if (!exempt) {
                        online.hidePlayer(plugin, player);
                    }
                }

                // Turn off collision
                player.setCollidable(false);

                // Reapply permanent invisibility without particles
                player.removePotionEffect(PotionEffectType.INVISIBILITY);
                player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE,
                        1, false, false));

                // Apply Mining Fatigue I (can be disabled via config)
                if (plugin.getConfig().getBoolean("mute-effects", true)) {
                    // Like the invisibility above, removing first lets the new infinite effect
                    // replace any existing one.
                    player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, Integer.MAX_VALUE,
                            0, false, false)); // Amplifier 0 = Mining Fatigue I

                }

                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().info("Applied fixes to " + player.getName());
                }
            }
        }.runTask(plugin);
    }
}
