/*
 * Tests the spectator-fix plugin end to end by booting the stub server afresh for each test, with
 * the BedWars1058 stub holding one arena. Each test then joins players, lets ticks pass, fires
 * events or dispatches commands, and checks potion effects, collision, who can see whom, chat
 * messages and log lines. Log lines reach the static list through a handler on the logger named
 * BedWarsSpectatorFix; that list is shared by every test and emptied in start. Most tests call
 * start or brokenSpectator first, since these set up the server, the arena and the two players the
 * checks use.
 */
package com.example.bedwarsfix;

import static org.bukkit.potion.PotionEffectType.INVISIBILITY;
import static org.bukkit.potion.PotionEffectType.SLOW_DIGGING;
import static org.junit.jupiter.api.Assertions.*;

import com.andrei1058.bedwars.BedWars;
import com.andrei1058.bedwars.api.arena.GameState;
import com.andrei1058.bedwars.api.arena.IArena;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin through the stand-in server in stubs/, as the console does. */
class BedWarsSpectatorFixTest {
    static final List<String> log = new ArrayList<>();
    /**
     * The static field keeps a strong reference, because java.util.logging holds named loggers
     * only weakly and a collected logger would come back without the handler.
     */
    static final Logger logger = Logger.getLogger("BedWarsSpectatorFix");

    static {
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @TempDir
    File dir;
    Bukkit server;
    IArena arena = new IArena();
    Player alice;
    Player bob;

    /**
     * Writes config.yml before the plugin loads, so this text is read rather than the default
     * copy. BedWars1058 is enabled and the arena registered before load so that the plugin finds
     * them, and Alice ends up as a playing member of the arena.
     */
    void start(String config) throws Exception {
        File file = new File(dir, "plugins/BedWarsSpectatorFix/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), config);
        // The list is static, so lines from earlier tests are dropped here.
        log.clear();
        // Each test makes a new server, which becomes the static Bukkit.server that every stub
        // call goes through.
        server = new Bukkit(dir);
        ((BedWars) server.enable(new BedWars(), "BedWars1058")).arenas.put("a1", arena);
        server.load();
        alice = server.join("Alice");
        bob = server.join("Bob");
        arena.join(alice, false);
    }

    /** Bob joins as a spectator, gets his fixes (again after his join's check), then loses them. */
    void brokenSpectator() throws Exception {
        start("");
        arena.join(bob, true);
        // Bob came online at tick 0, and the reconnect test shows that a join's fixes land 21
        // ticks later. Waiting 21 ticks lets that pass, else it would re-fix Bob after the lines
        // below strip his fixes.
        server.tick(21);
        // With his effects gone and collision back on, Bob stays in the spectator list but is not
        // fixed, which each reapply test starts from.
        bob.effects.clear();
        bob.collidable = true;
    }

    /**
     * Gives a player the same two endless effects a spectator receives, as if left over after
     * leaving a game.
     */
    void stuckInvisibility(Player player) {
        player.addPotionEffect(new PotionEffect(INVISIBILITY, Integer.MAX_VALUE, 1, false, false));
        player.addPotionEffect(new PotionEffect(SLOW_DIGGING, Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Only invisibility and collision are checked; mining fatigue and hiding are asserted
     * separately where they matter.
     */
    static boolean fixed(Player player) {
        return player.hasPotionEffect(INVISIBILITY) && !player.collidable;
    }

    @Test
    void startsWithBedWars() throws Exception {
        // No config.yml is written here, so the check below shows the plugin saving its default.
        server = new Bukkit(dir);
        ((BedWars) server.enable(new BedWars(), "BedWars1058")).arenas.put("a1", arena);
        JavaPlugin plugin = server.load();
        assertTrue(new File(dir, "plugins/BedWarsSpectatorFix/config.yml").exists());
        assertSame(plugin, BedWarsSpectatorFix.getInstance());
        assertTrue(log.contains("BedWarsSpectatorFix v1.3.1 enabled (teleport cleanup active)"));
        // The two tasks are the cleanup timer and the collision timer.
        assertEquals(2, server.tasks.size());
        arena.join(bob = server.join("Bob"), true);
        server.tick(2);
        assertTrue(fixed(bob));
    }

    @Test
    void disablesItselfWithoutBedWars() throws Exception {
        server = new Bukkit(dir);
        // No BedWars1058 is enabled, so the plugin turns itself off during enable and schedules
        // nothing.
        assertFalse(server.load().enabled);
        assertTrue(log.contains("BedWars1058 not found! Disabling plugin."));
        assertTrue(server.tasks.isEmpty());
    }

    @Test
    void spectatorJoiningIsHiddenFromAllButFellowSpectators() throws Exception {
        start("");
        Player carol = server.join("Carol");
        Player dave = server.join("Dave");
        arena.join(carol, true);
        arena.join(bob, true);
        server.tick(1);
        // One tick after joining Bob is not yet fixed; the fixes land on the second tick.
        assertFalse(fixed(bob));
        server.tick(1);
        PotionEffect invisibility = bob.getPotionEffect(INVISIBILITY);
        assertEquals(List.of(Integer.MAX_VALUE, 1, false), List.of(invisibility.duration, invisibility.amplifier, invisibility.particles));
        assertEquals(0, bob.getPotionEffect(SLOW_DIGGING).amplifier);
        assertFalse(bob.collidable);
        // In the stub, canSee checks the viewer's hidden set, so Alice and Dave have hidden Bob
        // while Carol, a fellow spectator, and Bob himself have not.
        assertFalse(alice.canSee(bob) || dave.canSee(bob));
        assertTrue(carol.canSee(bob) && bob.canSee(bob));
        assertTrue(alice.effects.isEmpty() && alice.collidable);
    }

    @Test
    void spectatorInThePlayerListIsNoSpectator() throws Exception {
        start("");
        // Alice is also in the players list, so joining as a spectator gives her no fixes.
        arena.join(alice, true);
        server.tick(2);
        assertTrue(alice.effects.isEmpty() && alice.collidable);
    }

    @Test
    void muteEffectsOffGivesNoMiningFatigue() throws Exception {
        start("mute-effects: false\n");
        arena.join(bob, true);
        server.tick(2);
        assertTrue(fixed(bob));
        assertFalse(bob.hasPotionEffect(SLOW_DIGGING));
    }

    @Test
    void respawnReappliesFixes() throws Exception {
        brokenSpectator();
        arena.respawn(bob);
        server.tick(1);
        assertTrue(fixed(bob));
    }

    @Test
    void gameStartReappliesFixesToSpectators() throws Exception {
        brokenSpectator();
        arena.setStatus(GameState.playing);
        server.tick(1);
        assertTrue(fixed(bob));
        // Only spectators are refixed on the state change; Alice, a playing member, gets no
        // effects.
        assertTrue(alice.effects.isEmpty());
    }

    @Test
    void reconnectReappliesFixesAfterASecond() throws Exception {
        brokenSpectator();
        // Clearing the flag is a quit without an event; server.join then brings back the same
        // Player object.
        bob.online = false;
        server.join("Bob");
        // The rejoin is at tick 21, so after 20 ticks Bob is still broken and the fixes come on
        // the 21st.
        server.tick(20);
        assertFalse(fixed(bob));
        server.tick(1);
        assertTrue(fixed(bob));
    }

    @Test
    void clickReappliesFixes() throws Exception {
        brokenSpectator();
        server.callEvent(new PlayerInteractEvent(bob));
        server.tick(2);
        assertTrue(fixed(bob));
    }

    @Test
    void teleportOutOfArenasCleansUp() throws Exception {
        start("");
        arena.join(bob, true);
        server.tick(2);
        // Bob hides Alice by hand so the checks below also show the teleport restoring what Bob
        // sees; he leaves the arena first so the teleport finds him in none.
        bob.hidePlayer(null, alice);
        arena.leave(bob);
        server.callEvent(new PlayerTeleportEvent(bob));
        server.tick(1);
        assertTrue(bob.effects.isEmpty());
        assertTrue(alice.canSee(bob) && bob.canSee(alice));
    }

    @Test
    void timedCleanupKeepsSpectatorsAndStripsOthers() throws Exception {
        start("");
        // Alice is made op to get the report, then leaves and keeps endless invisibility, the
        // stuck case the cleanup removes.
        alice.op = true;
        arena.leave(alice);
        stuckInvisibility(alice);
        arena.join(bob, true);
        // With no interval set, the cleanup first runs at tick 600, which is 30 seconds at 20
        // ticks each, so nothing is reported at 599.
        server.tick(599);
        assertTrue(alice.messages.isEmpty());
        server.tick(1);
        assertTrue(alice.effects.isEmpty() && alice.canSee(bob));
        assertTrue(bob.hasPotionEffect(INVISIBILITY));
        // Each count of one traces to the setup: Alice's stuck invisibility, Alice's hiding of
        // Bob, and Bob as the one spectator.
        assertEquals(List.of("\u00a7e[BedWarsSpectatorFix] Cleanup: removed 1 stuck invis, fixed 1 visibility entries, reapplied fixes to 1 spectators."), alice.messages);
        // Bob is not op, so only Alice gets the report.
        assertTrue(bob.messages.isEmpty());
        server.tick(1);
        // Right after the cleanup Bob has invisibility again, but mining fatigue and being hidden
        // from Alice return one tick later.
        assertTrue(bob.hasPotionEffect(SLOW_DIGGING) && !alice.canSee(bob));
    }

    @Test
    void collisionRefreshTurnsCollisionOff() throws Exception {
        brokenSpectator();
        // brokenSpectator ends at tick 21, so 178 more ticks reach tick 199 with collision still
        // on, and the pass at tick 200 turns it off.
        server.tick(178);
        assertTrue(bob.collidable);
        server.tick(1);
        assertFalse(bob.collidable);
    }

    @Test
    void cleanupCommandNeedsPermission() throws Exception {
        start("");
        stuckInvisibility(bob);
        server.dispatch(bob, "bwsfix cleanup");
        assertEquals(List.of("\u00a7cYou don't have permission!"), bob.messages);
        assertTrue(bob.hasPotionEffect(INVISIBILITY));
        bob.op = true;
        server.dispatch(bob, "bwsfix cleanup");
        // Index 0 is the refusal, and the op's run sends two lines before its closing one at index
        // 3.
        assertEquals("\u00a7aCleanup completed.", bob.messages.get(3));
        assertTrue(bob.effects.isEmpty());
    }

    @Test
    void reloadRestartsTheCleanupTimer() throws Exception {
        // The interval starts at 30 seconds, which is 600 ticks.
        start("cleanup-interval: 30\n");
        server.dispatch(bob, "bwsfix reload");
        assertEquals(List.of("\u00a7cYou don't have permission!"), bob.messages);
        Files.writeString(new File(dir, "plugins/BedWarsSpectatorFix/config.yml").toPath(), "cleanup-interval: 7\n");
        bob.op = true;
        server.dispatch(bob, "bwsfix reload");
        // Index 0 is the refusal from the first try.
        assertEquals("\u00a7aConfig reloaded. Cleanup interval set to 7 seconds.", bob.messages.get(1));
        server.tick(600);
        // The reload at tick 0 sets a 140-tick period (7 seconds), so 600 ticks give runs at 140,
        // 280, 420 and 560; a 30-second timer left running would add a fifth at 600.
        assertEquals(4, log.stream().filter(line -> line.contains("Cleanup:")).count());
    }

    @Test
    void unknownOrMissingArgumentShowsUsage() throws Exception {
        start("");
        CommandSender console = new CommandSender("CONSOLE");
        server.dispatch(console, "bwsfix");
        server.dispatch(console, "bwsfix foo");
        // The console sender here is not op, yet a missing or unknown argument still gets the
        // usage from plugin.yml rather than a refusal.
        assertEquals(List.of("/bwsfix <cleanup|reload>", "/bwsfix <cleanup|reload>"), console.messages);
    }

    @Test
    void stopCleansUpInTheLogOnly() throws Exception {
        start("");
        alice.op = true;
        // Alice is op, so any report sent to ops would reach her; 21 ticks let the join tasks
        // finish first.
        server.tick(21);
        server.stop();
        // subList skips the first two lines, logged while starting; on stop the cleanup report
        // goes only to the log, and Alice gets no message.
        assertEquals(List.of("Auto-cleanup on disable: removing effects...",
                "[BedWarsSpectatorFix] Cleanup: removed 0 stuck invis, fixed 0 visibility entries, reapplied fixes to 0 spectators.",
                "BedWarsSpectatorFix v1.3.1 disabled"), log.subList(2, log.size()));
        assertTrue(alice.messages.isEmpty());
        // Only the collision timer is left: the cleanup timer is cancelled.
        assertEquals(1, server.tasks.stream().filter(task -> !task.cancelled).count());
    }

    @Test
    void noCleanupOnStopWhenTurnedOff() throws Exception {
        start("auto-cleanup-on-disable: false\n");
        server.stop();
        assertFalse(log.stream().anyMatch(line -> line.contains("Cleanup")));
    }
}
