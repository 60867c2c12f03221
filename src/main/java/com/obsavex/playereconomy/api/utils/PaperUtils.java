package com.obsavex.playereconomy.api.utils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paper's component API, through the server's own Adventure. The item setters are looked up at
 * run time and throw where the server has none; callers then use the Bukkit setters.
 */
public class PaperUtils {

    public static String getMessage(AsyncChatEvent event) {
        return PlainTextComponentSerializer.plainText().serialize(event.message());
    }

    /**
     * The lines are already coloured with section codes; lines the filter rejects are left out.
     */
    public static void setLore(List<String> lore, ItemMeta meta, Predicate<String> filter) throws ReflectiveOperationException {
        List<Component> lines = lore.stream().filter(filter).map(LegacyComponentSerializer.legacySection()::deserialize).collect(Collectors.toList());
        ItemMeta.class.getMethod("lore", List.class).invoke(meta, lines);
    }

    public static void setDisplayName(String displayName, ItemMeta meta) throws ReflectiveOperationException {
        ItemMeta.class.getMethod("displayName", Component.class).invoke(meta, LegacyComponentSerializer.legacySection().deserialize(displayName));
    }
}
