// Stand-in for the Bukkit API: a base potion, possibly extended or upgraded.
package org.bukkit.potion;

public record PotionData(PotionType type, boolean extended, boolean upgraded) {
    public PotionData {
        if (type == null) throw new IllegalArgumentException("Potion type must not be null");
        if (extended && upgraded) throw new IllegalArgumentException("Potion cannot be both extended and upgraded");
    }
}
