/*
 * Keeps BedWars1058 spectators hidden and invisible while clearing those effects from everyone
 * else. After checking that BedWars1058 is loaded, onEnable registers a SpectatorListener and
 * starts a repeating full sweep. Each sweep strips long invisibility from non-spectators, removes
 * mining fatigue and makes every player visible to all. It then asks the listener to hide and
 * re-equip each true spectator in an arena. The cleanup command runs the same sweep on demand, and
 * reload restarts the timer. The listener calls performIndividualCleanup after a teleport that
 * leaves a player outside every arena.
 */
package com.example.bedwarsfix;

import com.andrei1058.bedwars.BedWars;
import com.andrei1058.bedwars.api.arena.IArena;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public final class BedWarsSpectatorFix extends JavaPlugin {

    /**
     * Set in onEnable and returned by getInstance, so it stays null until the plugin is enabled.
     */
    private static BedWarsSpectatorFix instance;
    private SpectatorListener listener;
    /**
     * Handle to the repeating sweep, kept so that reload and onDisable can cancel it; otherwise a
     * second timer would run alongside the first.
     */
    private BukkitRunnable cleanupTask;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // Returning right after disablePlugin leaves listener and cleanupTask null.
        if (Bukkit.getPluginManager().getPlugin("BedWars1058") == null) {
            getLogger().severe("BedWars1058 not found! Disabling plugin.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The listener must exist before the timer starts, because every sweep calls its
        // isTrueSpectator and applySpectatorFixes.
        listener = new SpectatorListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // Start periodic cleanup task
        startCleanupTask();

        getLogger().info("BedWarsSpectatorFix v1.3.1 enabled (teleport cleanup active)");
        getLogger().info("Use /bwsfix cleanup for manual cleanup, /bwsfix reload to reload config");
    }

    @Override
    public void onDisable() {
        // Optional cleanup on plugin disable
        if (getConfig().getBoolean("auto-cleanup-on-disable", true)) {
            getLogger().info("Auto-cleanup on disable: removing effects...");
            // Passing true limits the summary to the log, with no in-game admin messages.
            performFullCleanup(true);
        }

        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        getLogger().info("BedWarsSpectatorFix v1.3.1 disabled");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets Bukkit show the command's usage text.
        if (args.length == 0) {
            return false;
        }

        if (args[0].equalsIgnoreCase("cleanup")) {
            if (!sender.hasPermission("bwsfix.cleanup")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission!");
                return true;
            }

            sender.sendMessage(ChatColor.GREEN + "Running full cleanup...");
            performFullCleanup(false);
            sender.sendMessage(ChatColor.GREEN + "Cleanup completed.");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("bwsfix.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission!");
                return true;
            }

            reloadConfig();
            // The old timer is cancelled before a new one starts, so a changed interval takes
            // effect and only one timer runs.
            if (cleanupTask != null) {
                cleanupTask.cancel();
            }
            startCleanupTask();

            sender.sendMessage(ChatColor.GREEN + "Config reloaded. Cleanup interval set to " +
                    getConfig().getInt("cleanup-interval", 30) + " seconds.");
            return true;
        }

        return false;
    }

    private void startCleanupTask() {
        int interval = getConfig().getInt("cleanup-interval", 30);
        // Converts seconds to ticks at 20 per second, so the default 30 gives 600 ticks; the long
        // literal keeps the product in long arithmetic.
        long ticks = interval * 20L;

        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                performFullCleanup(false);
            }
        };
        // The first sweep waits one full interval, then repeats every interval.
        cleanupTask.runTaskTimer(this, ticks, ticks);
    }

    /**
     * Full cleanup: removes long-lasting invisibility from players who are not true spectators,
     * restores visibility, and re-applies spectator fixes where needed.
     */
    public void performFullCleanup(boolean isShutdown) {
        int removedInvis = 0;
        int fixedVisibility = 0;
        int reapplied = 0;

        // Step 1: Remove stuck permanent invisibility effects and broken visibility
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Check for long-lasting invisibility
            PotionEffect eff = player.getPotionEffect(PotionEffectType.INVISIBILITY);
            // Durations are in ticks, and 1000000 ticks is about 13.9 hours. This separates the
            // Integer.MAX_VALUE invisibility set by applySpectatorFixes from normal potion
            // lengths.
            if (eff != null && eff.getDuration() > 1000000) {
                // Check if this player should be a spectator in a game
                boolean isTrueSpec = false;
                // A failing arena lookup is swallowed so one player cannot abort the sweep, and
                // the player is then treated as a non-spectator.
                try {
                    IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
                    if (arena != null && listener.isTrueSpectator(arena, player)) {
                        isTrueSpec = true;
                    }
                } catch (Exception ignored) {
                    // Treated as not a spectator
                }

                if (!isTrueSpec) {
                    // Not a spectator in game -> remove potentially stuck permanent invis
                    player.removePotionEffect(PotionEffectType.INVISIBILITY);
                    removedInvis++;
                }
            }

            // Remove mining fatigue
            if (player.hasPotionEffect(PotionEffectType.SLOW_DIGGING)) {
                // Fatigue is removed from every player, spectators included; step 2 adds it back
                // for true spectators when mute-effects is on.
                player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
            }

            // Ensure everyone can see this player
            for (Player other : Bukkit.getOnlinePlayers()) {
                // Checks every viewer and target pair, so the count is of revealed pairs, not
                // players.
                if (!other.canSee(player)) {
                    other.showPlayer(this, player);
                    fixedVisibility++;
                }
            }
        }

        // Step 2: Re-apply fixes for actual in-game spectators
        for (Player player : Bukkit.getOnlinePlayers()) {
            // This must follow step 1, which revealed everyone; applySpectatorFixes hides
            // spectators again on the next tick.
            try {
                IArena arena = BedWars.getAPI().getArenaUtil().getArenaByPlayer(player);
                if (arena != null && listener.isTrueSpectator(arena, player)) {
                    listener.applySpectatorFixes(player, arena);
                    reapplied++;
                }
            } catch (Exception ignored) {
                // Skip silently
            }
        }

        String msg = String.format("[BedWarsSpectatorFix] Cleanup: removed %d stuck invis, fixed %d visibility entries, reapplied fixes to %d spectators.",
                removedInvis, fixedVisibility, reapplied);
        getLogger().info(msg);

        // Admins are messaged only outside shutdown, with the same string that was logged.
        if (!isShutdown) {
            // Notify online admins
            for (Player op : Bukkit.getOnlinePlayers()) {
                if (op.hasPermission("bwsfix.admin")) {
                    op.sendMessage(ChatColor.YELLOW + msg);
                }
            }
        }
    }

    /**
     * Lightweight per-player cleanup called after a teleport when the player is in no arena.
     * Removes permanent invisibility and fixes visibility immediately.
     */
    public void performIndividualCleanup(Player player) {
        // The teleport handler runs a tick after the event, so the player may already have left.
        if (player == null || !player.isOnline()) {
            return;
        }

        boolean changed = false;

        // Remove permanent/stuck invisibility
        PotionEffect eff = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        // Unlike the full sweep, there is no spectator check here; the caller invokes this only
        // after getArenaByPlayer returned null.
        if (eff != null && eff.getDuration() > 1000000) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            changed = true;
        }

        // Remove mining fatigue
        if (player.hasPotionEffect(PotionEffectType.SLOW_DIGGING)) {
            player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
        }

        // Ensure everyone sees this player and vice versa
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.canSee(player)) {
                other.showPlayer(this, player);
                changed = true;
            }
        }
        // This reverses hiding in the other direction, where this player was a viewer from whom
        // arena spectators were hidden.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!player.canSee(other)) {
                player.showPlayer(this, other);
                changed = true;
            }
        }

        // Logs only when something actually changed and debug-mode is on, so routine teleports
        // stay quiet.
        if (changed && getConfig().getBoolean("debug-mode", false)) {
            getLogger().info("Performed instant cleanup on " + player.getName() + " (teleported to lobby)");
        }
    }

    /**
     * Returns null before onEnable has run.
     */
    public static BedWarsSpectatorFix getInstance() {
        return instance;
    }
}
