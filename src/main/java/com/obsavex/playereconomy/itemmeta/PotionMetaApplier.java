/*
 * Sets a potion's base type and one custom effect from a config section. A failed base type is
 * swallowed so the custom effect is still tried; any failure building the effect is logged and the
 * meta returned unchanged.
 */
package com.obsavex.playereconomy.itemmeta;

import com.obsavex.playereconomy.utils.EconomyUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public class PotionMetaApplier extends MetaApplier<PotionMeta> {

    @Override
    public Class<PotionMeta> getMetaType() {
        return PotionMeta.class;
    }

    @Override
    public ItemMeta apply(ApplyContext ctx, PotionMeta meta, ConfigurationSection section) {
        try {
            String potionType = section.getString("potion");
            try {
                // "potion" must match a PotionType constant exactly since it is not upper-cased,
                // e.g. "SPEED"; extended and upgraded default to false.
                meta.setBasePotionData(new PotionData(PotionType.valueOf(potionType), section.getBoolean("extended", false), section.getBoolean("upgraded", false)));
            } catch (Throwable ignore) {
            }
            // Missing duration or amplifier read as 0; duration is in ticks, and passing true
            // replaces an existing effect of the same type.
            meta.addCustomEffect(new PotionEffect(PotionEffectType.getByName(section.getString("effect")), section.getInt("duration"), section.getInt("amplifier")), true);
        } catch (Throwable t) {
            EconomyUtils.logInfo("Error while applying potion meta: " + t.getMessage());
        }
        return meta;
    }
}
