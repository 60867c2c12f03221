// Stand-in for the Bukkit API: an effect of a type, for a number of ticks, at an amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int duration, int amplifier) {
    public PotionEffect {
        if (getType == null) throw new IllegalArgumentException("effect type cannot be null");
    }
}
