package com.obsavex.playereconomy.itemmeta;

import com.obsavex.playereconomy.utils.NumberUtil;

import java.util.Arrays;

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
        String[] rgb = Arrays.copyOf(color.split(","), 3);
        // The expected format is "r, g, b", for example "255, 0, 128"; spaces around the parts
        // are ignored. Missing or unparseable parts become 0, and each part must be 0–255.
        meta.setColor(Color.fromRGB(NumberUtil.parseInt(rgb[0], 0), NumberUtil.parseInt(rgb[1], 0), NumberUtil.parseInt(rgb[2], 0)));
        return meta;
    }
}
