// Stand-in for Bukkit's PotionEffectType, not the real API: the types the plugin uses.
package org.bukkit.potion;

public enum PotionEffectType {
    INVISIBILITY, SLOW_DIGGING
}
