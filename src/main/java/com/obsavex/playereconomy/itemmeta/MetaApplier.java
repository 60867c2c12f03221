/*
 * Defines the contract for per-type meta appliers: getMetaType names the meta class an applier
 * accepts, and apply writes one config section onto a meta of that type, returning the meta to use
 * afterwards. ApplyContext carries the player, target item, optional name and lore mappers, and a
 * tagItem flag.
 */
package com.obsavex.playereconomy.itemmeta;

import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class MetaApplier<T extends ItemMeta> {

    public abstract Class<T> getMetaType();
    public abstract ItemMeta apply(ApplyContext ctx, T meta, ConfigurationSection section);

    public static class ApplyContext {
        public final Player player;
        public final ItemStack item;
        public final Function<String, String> nameMapper;
        public final Function<List<String>, List<String>> loreMapper;
        /**
         * Not final: SkullMetaApplier clears it, and BaseMetaApplier reads it to decide whether to
         * tag the item.
         */
        public boolean tagItem;

        public ApplyContext(Player player, ItemStack item, Function<String, String> nameMapper, Function<List<String>, List<String>> loreMapper, boolean tagItem) {
            this.player = player;
            this.item = item;
            this.nameMapper = nameMapper;
            this.loreMapper = loreMapper;
            this.tagItem = tagItem;
        }
    }
}
