// Stand-in for Bukkit's BukkitRunnable, not the real API: queues itself on the stand-in server,
// whose tick() runs it once it is due.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public long due;
    public long period;
    public boolean cancelled;

    public void runTask(JavaPlugin plugin) {
        runTaskTimer(plugin, 1, 0);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        runTaskTimer(plugin, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        due = Bukkit.server.now + Math.max(delay, 1);
        this.period = period;
        Bukkit.server.tasks.add(this);
    }

    public void cancel() {
        cancelled = true;
    }
}
