/*
 * Captures a player's next chat message as input for a pending prompt. waitForChat stores a
 * predicate and an optional cancel callback per player in a static map. The constructor registers
 * one handler, on Paper's AsyncChatEvent or Bukkit's AsyncPlayerChatEvent, that passes each
 * message from a waiting player to that wait and cancels the message. A wait ends when the
 * predicate accepts the input, when the player types the configured cancel word, or when the
 * player quits.
 */
package com.obsavex.playereconomy.listener.player;

import com.obsavex.playereconomy.api.utils.PaperUtils;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.manager.BaseManager;
import com.obsavex.playereconomy.listener.BaseListener;
import com.obsavex.playereconomy.utils.text.ColorFormatter;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatWaitListener extends BaseListener<BaseManager> {

    /**
     * Static so every instance and the static waitForChat share it; concurrent because async chat
     * threads and the main thread both read and change it. Keyed by Player object, not UUID.
     */
    private static final Map<Player, ChatWait> pendingWaits = new ConcurrentHashMap<>();

    public ChatWaitListener(PlayerEconomy plugin, BaseManager manager) {
        super(plugin, manager);

        // Kept when the config key is missing or not an EventPriority name, since valueOf throws
        // in either case and the catch swallows it.
        EventPriority priority = EventPriority.HIGHEST;
        try {
            priority = EventPriority.valueOf(ConfigLoader.getConfig().getString("settings.wait-chat-event-priority"));
        } catch (Exception ignored) {
        }

        // Returns true when the message was taken as input so the caller cancels it; false lets
        // the chat go through as normal.
        Function<AsyncPlayerChatEvent, Boolean> chatHandler = event -> {
            Player player = event.getPlayer();

            ChatWait chatWait = pendingWaits.get(player);
            if (chatWait == null) {
                return false;
            }

            // Colours and placeholders are applied first, so the cancel word and the predicate
            // both see the expanded text.
            String input = PlayerEconomy.getInstance().getExpansionRegistry()
                    .getExpansion(PlaceholderExpansion.class)
                    .setPlaceholders(ColorFormatter.colorize(event.getMessage()));
            if (input == null) {
                return false;
            }

            if (input.equalsIgnoreCase(ConfigLoader.getConfigFor(player).getString("lang.cancel-chat-wait"))) {

                EconomyUtils.sendMessage(player, ConfigLoader.getSectionString(
                        ConfigLoader.getConfigFor(player),
                        "lang.chat-wait-cancelled"));

                pendingWaits.remove(player);
                if (chatWait.callback != null) {
                    chatWait.callback.run();
                }
                return true;
            }

            // A rejecting predicate keeps the wait open while the message is still consumed, so
            // the player can try again with another message.
            if (chatWait.predicate.test(input)) {
                pendingWaits.remove(player);
            }

            return true;
        };

        // Falls back to the Bukkit chat event when the Paper event is disabled or unavailable
        try {
            if (!ConfigLoader.getConfig().getBoolean("settings.use-paper-event", true)) {
                // Throwing jumps to the catch below, which takes the Bukkit registration path when
                // the Paper event is turned off in config.
                throw new Exception();
            }
            Bukkit.getPluginManager().registerEvent(AsyncChatEvent.class, this, priority, (l, e) -> {
                AsyncChatEvent event = (AsyncChatEvent) e;

                // Wraps the Paper event in an async Bukkit event with an empty recipient set so
                // one handler serves both paths; only the cancel result is copied back.
                if (chatHandler.apply(new AsyncPlayerChatEvent(
                        false,
                        event.getPlayer(),
                        PaperUtils.getMessage(event),
                        new HashSet<>()))) {
                    event.setCancelled(true);
                }
            }, plugin);
        } catch (Throwable ignored) {
            // Reached when use-paper-event is false or registering the Paper event throws.
            Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this, priority, (l, e) -> {
                AsyncPlayerChatEvent event = (AsyncPlayerChatEvent) e;
                if (chatHandler.apply(event)) {
                    event.setCancelled(true);
                    // Emptying the recipients as well keeps the input from being delivered to
                    // players even if a later handler un-cancels the event.
                    event.getRecipients().clear();
                }
            }, this.plugin);
        }
    }


    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Without this the static map would keep the Player object and its wait after logout.
        pendingWaits.remove(event.getPlayer());
    }

    /**
     * Runs on the main thread, where it closes the inventory; from any other thread it reschedules
     * itself there and returns. A new call overwrites an existing wait for the player without
     * running the old callback.
     */
    public static void waitForChat(Player player, String prompt, Predicate<String> predicate, Runnable callback) {
        if (!Bukkit.isPrimaryThread()) {
            PlayerEconomy.getInstance().getPluginScheduler().runTask(() -> waitForChat(player, prompt, predicate, callback));
            return;
        }
        pendingWaits.put(player, new ChatWait(predicate, callback));
        player.closeInventory();
        EconomyUtils.sendMessage(player, prompt);
    }

    /**
     * Without a callback, cancelling only sends the cancelled message.
     */
    public static void waitForChat(Player player, String prompt, Predicate<String> predicate) {
        waitForChat(player, prompt, predicate, null);
    }

    public static Map<Player, ChatWait> getPendingWaits() {
        return pendingWaits;
    }

    /**
     * One pending wait: the predicate decides whether input ends the wait, and the callback runs
     * only when the player cancels.
     */
    public static class ChatWait {
        private final Predicate<String> predicate;
        private final Runnable callback;

        public ChatWait(Predicate<String> predicate, Runnable callback) {
            this.predicate = predicate;
            this.callback = callback;
        }

        public Predicate<String> getPredicate() {
            return predicate;
        }

        public Runnable getCallback() {
            return callback;
        }
    }
}
