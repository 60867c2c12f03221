// Stand-in for the Bukkit API: a potion's base potion and custom effects.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    void setBasePotionData(PotionData data);
    /** Adds the effect; one of the same type is replaced only when overwrite is true. False when nothing changed. */
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
}
