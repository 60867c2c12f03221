// Stand-in for the Bukkit API: a few potion effects, found by their modern or legacy names.
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType SPEED = of("SPEED", "SPEED");
    public static final PotionEffectType SLOWNESS = of("SLOWNESS", "SLOW");
    public static final PotionEffectType STRENGTH = of("STRENGTH", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = of("INSTANT_HEALTH", "HEAL");
    public static final PotionEffectType REGENERATION = of("REGENERATION", "REGENERATION");
    public static final PotionEffectType FIRE_RESISTANCE = of("FIRE_RESISTANCE", "FIRE_RESISTANCE");
    public static final PotionEffectType POISON = of("POISON", "POISON");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType of(String name, String legacy) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        BY_NAME.put(legacy, t);
        return t;
    }

    /** By modern (SLOWNESS) or legacy (SLOW) name, ignoring case; null when unknown. */
    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }

    @Override
    public String toString() { return "PotionEffectType[" + this.name + "]"; }
}
