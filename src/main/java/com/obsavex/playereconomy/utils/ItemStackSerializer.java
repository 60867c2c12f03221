package com.obsavex.playereconomy.utils;

import com.comphenix.protocol.utility.StreamSerializer;
import com.obsavex.playereconomy.api.utils.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Stores item arrays as Base64 or bytes. Each slot is written in one of three forms, and reading
 * checks for them in the same order: "moddedItem" (ProtocolLib), "paper" (Paper bytes), then a
 * plain serialize() map with an optional separate "meta" map.
 */
public class ItemStackSerializer {

    private static boolean useModdedSerialization;

    static  {
        try {
            // Called first so that if ProtocolLib is absent, the Throwable skips the config read
            // and useModdedSerialization stays false.
            StreamSerializer.getDefault();
            useModdedSerialization = Settings.getConfig().getBoolean("settings.use-modded-serialization");
        } catch (Throwable ignored) {}
        try {
            // Turns off ConfigurationSerialization's log4j output. Where log4j core is
            // unavailable, the failure is ignored.
            Configurator.setLevel(ConfigurationSerialization.class, Level.OFF);
        } catch (Throwable ignored) {}
    }

    /**
     * Deserializes an array of ItemStacks from an array of maps.
     *
     * @param serialized An array of maps containing the serialized representation of the ItemStacks.
     * @return An array of deserialized ItemStacks.
     * @throws NullPointerException If any of the serialized data is missing required fields.
     * @throws IOException          If an I/O error occurs during deserialization.
     */
    @SuppressWarnings("unchecked")
    private static ItemStack[] deserializeItemStacks(Map<String, Object>[] serialized) throws NullPointerException, IOException {
        ItemStack[] items = new ItemStack[serialized.length];
        for (int i = 0; i < items.length; i++) {
            Map<String, Object> map = serialized[i];
            // An empty map is how serializeItemStacks writes a null slot, so it maps back to null.
            if (map.size() == 0) {
                items[i] = null;
            } else {
                // remove() takes the marker key out of the map, so the failure messages below log
                // only the remaining entries.
                byte[] moddedItemBytes = (byte[]) map.remove("moddedItem");
                if (moddedItemBytes != null) {
                    try {
                        // new String(bytes) and getBytes() in serializeItemStacks both use the
                        // platform default charset, so both ends must share it.
                        items[i] = StreamSerializer.getDefault().deserializeItemStack(new String(moddedItemBytes));
                        PluginLogger.log("Deserialized item stack using ProtocolLib method for " + items[i]);
                    } catch (Throwable ex) {
                        PluginLogger.log("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized using ProtocolLib. Please use the latest version of ProtocolLib.");
                        items[i] = null;
                    }
                } else {
                    byte[] paper = (byte[]) map.remove("paper");
                    if (paper != null) {
                        try {
                            items[i] = ItemStack.deserializeBytes(paper);
                            PluginLogger.log("Deserialized item stack using deserializeBytes method by Paper for " + items[i]);
                        } catch (Throwable ex) {
                            PluginLogger.log("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized with a newer version of the server and Paper. Please update your server to the latest version and to Paper.");
                            items[i] = null;
                        }
                    } else if (!map.containsKey("meta")) {
                        // normal
                        try {
                            items[i] = ItemStack.deserialize(map);
                            PluginLogger.log("Deserialized item stack using deserialize method for " + items[i]);
                        } catch (Throwable ex) {
                            PluginLogger.log("Failed to deserialize item stack: " + map + " at index " + i + " because the item was serialized with a newer version of the server. Please update your server to the latest version.");
                            items[i] = null;
                        }
                    } else {
                        // item meta was stored separately under "meta"
                        try {
                            Map<String, Object> meta = new HashMap<>((Map<String, Object>) map.remove("meta"));
                            // The "==" key tells ConfigurationSerialization which registered type
                            // to build from this map.
                            meta.put("==", "ItemMeta");
                            ItemStack item = ItemStack.deserialize(map);
                            item.setItemMeta((ItemMeta) ConfigurationSerialization.deserializeObject(meta));
                            items[i] = item;
                        } catch (Throwable ex) {
                            PluginLogger.log("Failed to deserialize item stack: " + map + " at index " + i + " because its item or meta could not be read.");
                            items[i] = null;
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Serializes an array of ItemStacks into an array of maps.
     *
     * @param items An array of ItemStacks to be serialized.
     * @return An array of maps containing the serialized representation of the ItemStacks.
     * @throws IOException If an I/O error occurs during serialization.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] serializeItemStacks(ItemStack[] items) throws IOException {
        Map<String, Object>[] serialized = new Map[items.length];
        for (int i = 0; i < serialized.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                serialized[i] = new HashMap<>();
                continue;
            }

            // The ProtocolLib setting takes precedence over the Paper and plain formats.
            if (useModdedSerialization) {
                serialized[i] = new HashMap<>();
                serialized[i].put("moddedItem", StreamSerializer.getDefault().serializeItemStack(item).getBytes());
                PluginLogger.log("Serialized item stack using ProtocolLib method for " + item);
                continue;
            }

            // On servers without Paper's serializeAsBytes, the call throws and the catch falls
            // back to the plain map.
            try {
                serialized[i] = new HashMap<>();
                serialized[i].put("paper", item.serializeAsBytes());
                PluginLogger.log("Serialized item stack using serializeAsBytes method by Paper for " + item);
            } catch (Throwable ex) {
                // This replaces the map created in the try. Meta is stored under a separate "meta"
                // key, which deserializeItemStacks detects.
                serialized[i] = item.serialize();
                // normal
                if (item.hasItemMeta()) {
                    serialized[i].put("meta", item.getItemMeta().serialize());
                }
                PluginLogger.log("Serialized item stack using serialize method for " + item);
            }
        }

        // Logs every key and value of every slot.
        for (Map<String, Object> map : serialized) {
            map.forEach((s, o) -> PluginLogger.log(s + " " + o));
        }

        return serialized;
    }

    /**
     * Converts an array of ItemStacks to a Base64-encoded string.
     *
     * @param items The ItemStacks to convert.
     * @return A Base64-encoded string representing the ItemStacks.
     */
    public static String toBase64(ItemStack... items) {
        return Base64.getEncoder().encodeToString(ItemStackSerializer.serializeToBytes(items));
    }

    /**
     * Converts an array of ItemStacks to a byte array.
     *
     * @param items The ItemStacks to convert.
     * @return A byte array representing the ItemStacks, or an empty array on failure.
     */
    public static byte[] serializeToBytes(ItemStack... items) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BukkitObjectOutputStream data = new BukkitObjectOutputStream(out);
            data.writeObject(serializeItemStacks(items));
            data.flush();
            data.close();
            return out.toByteArray();
        } catch (Throwable e) {
            if (Settings.logLevel == LogLevel.MINOR) {
                e.printStackTrace();
            }
        }
        // On failure the result is empty rather than an exception.
        return new byte[0];
    }

    /**
     * Gets an ObjectInputStream from a byte array.
     *
     * @param bytes The byte array containing serialized data.
     * @return An ObjectInputStream for reading the serialized data.
     * @throws IOException If an I/O error occurs while creating the ObjectInputStream.
     */
    public static ObjectInputStream createObjectInputStream(byte[] bytes) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        BukkitObjectInputStream data = new BukkitObjectInputStream(in);
        try {
            // Only the listed packages may be deserialized; "!*" rejects every other class. If
            // setting the filter throws, the stream is returned without one.
            data.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.*;java.util.*;java.math.*;org.bukkit.util.io.*;com.google.common.collect.*;!*"));
        } catch (Throwable ignored) {}
        return data;
    }

    /**
     * Converts a byte array to an array of ItemStacks.
     *
     * @param bytes The byte array to convert.
     * @return An array of ItemStacks, or an array holding a single null on failure.
     */
    @SuppressWarnings("unchecked")
    public static ItemStack[] fromBytes(byte[] bytes) {
        try {
            return deserializeItemStacks((Map<String, Object>[]) createObjectInputStream(bytes).readObject());
        } catch (Throwable e) {
            if (Settings.logLevel == LogLevel.MINOR) {
                e.printStackTrace();
            }
            PluginLogger.log(e.getMessage());
        }
        // Any failure yields a one-element array holding null, which looks the same as a single
        // empty slot.
        return new ItemStack[]{ null };
    }

    /**
     * Converts a Base64-encoded string to an array of ItemStacks.
     *
     * @param base64 The Base64-encoded string to convert.
     * @return An array of ItemStacks.
     */
    public static ItemStack[] fromBase64(String base64) {
        if (base64 == null) {
            return new ItemStack[]{ null };
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not caught
        // here.
        return ItemStackSerializer.fromBytes(Base64.getDecoder().decode(base64));
    }
}
