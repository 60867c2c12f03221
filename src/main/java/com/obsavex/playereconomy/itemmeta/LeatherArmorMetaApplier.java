package com.obsavex.playereconomy.itemmeta;

import com.obsavex.playereconomy.utils.NumberUtil;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class LeatherArmorMetaApplier extends MetaApplier<LeatherArmorMeta> {

    @Override
    public Class<LeatherArmorMeta> getMetaType() {
        return LeatherArmorMeta.class;
    }

    @Override
    public ItemMeta apply(ApplyContext ctx, LeatherArmorMeta meta, ConfigurationSection section) {
        String color = section.getString("color");
        if (color == null) return meta;
        String[] rgb = color.split(", ");
        // The expected format is "r, g, b" with a comma and one space, for example "255, 0, 128".
        // Unparseable parts become 0, and each part must be 0–255.
        meta.setColor(Color.fromRGB(NumberUtil.parseInt(rgb[0], 0), NumberUtil.parseInt(rgb[1], 0), NumberUtil.parseInt(rgb[2], 0)));
        return meta;
    }
}
