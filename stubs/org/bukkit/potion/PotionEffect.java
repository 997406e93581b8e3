// Stand-in for Bukkit's PotionEffect, not the real API.
package org.bukkit.potion;

public class PotionEffect {
    public final PotionEffectType type;
    public final int duration;
    public final int amplifier;
    public final boolean particles;

    /**
     * Drops the ambient flag, unlike Bukkit's PotionEffect, which keeps it for isAmbient().
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.particles = particles;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return type + " " + duration + " " + amplifier + (particles ? " particles" : "");
    }
}
