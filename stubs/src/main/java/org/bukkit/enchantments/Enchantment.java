// Stand-in for the Bukkit API: a few enchantments, found by their modern or legacy names.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();

    /**
     * Only these six enchantments exist in this stub, so any other name, modern or legacy, gives
     * null, unlike Bukkit.
     */
    public static final Enchantment PROTECTION = of("PROTECTION", "PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment SHARPNESS = of("SHARPNESS", "DAMAGE_ALL", 5);
    public static final Enchantment EFFICIENCY = of("EFFICIENCY", "DIG_SPEED", 5);
    public static final Enchantment UNBREAKING = of("UNBREAKING", "DURABILITY", 3);
    public static final Enchantment FORTUNE = of("FORTUNE", "LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment MENDING = of("MENDING", "MENDING", 1);

    private final String name;
    private final int maxLevel;

    private Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    private static Enchantment of(String name, String legacy, int maxLevel) {
        Enchantment e = new Enchantment(name, maxLevel);
        BY_NAME.put(name, e);
        BY_NAME.put(legacy, e);
        return e;
    }

    /** By modern (SHARPNESS) or legacy (DAMAGE_ALL) name; null when unknown. */
    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }
    public int getMaxLevel() { return this.maxLevel; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + this.name.toLowerCase(Locale.ROOT) + ", " + this.name + "]"; }
}
