// Stand-in for Bukkit's Player, not the real API: keeps its potion effects, whom it has hidden,
// collision and online state.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends CommandSender {
    public boolean online;
    public boolean collidable = true;
    public final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    public final Set<Player> hidden = new LinkedHashSet<>();

    public Player(String name) {
        super(name);
    }

    public boolean isOnline() {
        return online;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.type, effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean canSee(Player other) {
        return !hidden.contains(other);
    }

    /**
     * The plugin argument is ignored here, unlike Bukkit, which tracks hiding per plugin so that
     * one plugin's showPlayer does not undo another's hide.
     */
    public void hidePlayer(JavaPlugin plugin, Player other) {
        hidden.add(other);
    }

    public void showPlayer(JavaPlugin plugin, Player other) {
        hidden.remove(other);
    }
}
