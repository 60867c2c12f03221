/*
 * Adds banner patterns to banner meta from a "patterns" subsection, one pattern per child key,
 * each built from that key's "dye" and "pattern" strings upper-cased and matched to enum names. A
 * failing entry is logged and skipped so the rest still apply, and the meta passed in is returned.
 */
package com.obsavex.playereconomy.itemmeta;

import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;

import org.bukkit.DyeColor;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class BannerMetaApplier extends MetaApplier<BannerMeta> {

    @Override
    public Class<BannerMeta> getMetaType() {
        return BannerMeta.class;
    }

    @Override
    public ItemMeta apply(ApplyContext ctx, BannerMeta meta, ConfigurationSection section) {
        ConfigurationSection itemPatterns = section.getConfigurationSection("patterns");
        if (itemPatterns == null) return meta;
        // Keys are read shallowly, so each direct child is one pattern, e.g. "a: {dye: red,
        // pattern: stripe_top}" gives DyeColor.RED with PatternType.STRIPE_TOP.
        for (String pattern : itemPatterns.getKeys(false)) {
            try {
                meta.addPattern(new Pattern(DyeColor.valueOf(ConfigLoader.getSectionString(itemPatterns, pattern + ".dye").toUpperCase()), PatternType.valueOf(ConfigLoader.getSectionString(itemPatterns, pattern + ".pattern").toUpperCase())));
            } catch (Throwable t) {
                EconomyUtils.logInfo("Error while applying banner meta: " + t.getMessage());
            }
        }
        return meta;
    }
}
