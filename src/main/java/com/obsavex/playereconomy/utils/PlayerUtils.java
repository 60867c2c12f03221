package com.obsavex.playereconomy.utils;

import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.manager.EconomyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerUtils extends EconomyUtils {

    public static void playSound(Player player, String sound, float volume, float pitch) {
        try {
            player.playSound(player.getLocation(), Sound.valueOf(sound), volume, pitch);
        } catch (Throwable ignored) {
            // Names that are not Sound constants fall back to the string overload, so custom sound
            // keys can still play.
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * Parses a string input to extract an amount that can be used in economic transactions.
     * "all" returns the maximum and "half" returns half of it, when a maximum is given.
     * Without decimals, the input is parsed as an integer amount.
     *
     * @param input The input string to be parsed.
     * @param max   The maximum allowable amount (can be null).
     * @param decimals   If the amount can have decimals
     * @return The parsed amount as a double, or null if input is invalid.
     */
    public static Double parseAmount(String input, final Double max, boolean decimals) {
        if (!decimals) {
            // A fractional max is truncated here, so 10.9 becomes 10. The integer path has no
            // special case for "half".
            Integer intAmount = parseIntAmount(input, max == null ? null : max.intValue());
            return intAmount == null ? null : (double) intAmount;
        }
        // With a null max, "all" and "half" are not special and fall through to number parsing. No
        // range or sign checks are done here.
        if (input.equalsIgnoreCase("all") && max != null) {
            return max;
        }
        if (input.equalsIgnoreCase("half") && max != null) {
            // For example, a max of 25 gives 12.5.
            return max / 2;
        }
        double amount;
        try {
            amount = NumberUtil.parseDoubleValue(input);
        } catch (Exception e) {
            return null;
        }
        return amount;
    }

    /**
     * Parses a string input to extract an integer amount that can be used in economic transactions.
     * "all" returns the maximum, when a maximum is given.
     *
     * @param input The input string to be parsed.
     * @param max   The maximum allowable amount (can be null).
     * @return The parsed amount as an integer, or null if input is invalid.
     */
    public static Integer parseIntAmount(String input, final Integer max) {
        if (input.equalsIgnoreCase("all") && max != null) {
            return max;
        }
        int amount;
        try {
            amount = NumberUtil.parseIntValue(input);
        } catch (Exception e) {
            return null;
        }
        return amount;
    }

    /**
     * Retrieves a list of target players based on the given target string.
     * "*" selects all online players and "**" all economy players.
     *
     * @param target The target player name or wildcard.
     * @return A list of {@link OfflinePlayer} objects matching the target.
     */
    public static List<OfflinePlayer> getTargetPlayers(String target) {
        EconomyManager instance = EconomyManager.getInstance();
        // "*" copies the online players into a new list. Any other name gives a one-element
        // immutable list.
        return target.equalsIgnoreCase("*") ? new ArrayList<>(Bukkit.getOnlinePlayers()) : (target.equalsIgnoreCase("**") ? instance.getEcoPlayers().stream().map(EPlayer::getOfflinePlayer).collect(Collectors.toList()) : Collections.singletonList(Bukkit.getOfflinePlayer(target)));
    }

    /**
     * Gives items to an online player; items that do not fit are dropped at the player's location.
     *
     * @param player The target player.
     * @param item   The ItemStack to give.
     */
    public static void giveItems(EPlayer player, ItemStack item) {
        Player p = player.getPlayer();
        BiConsumer<ItemStack, Consumer<ItemStack>> giveItem = (i, consumer) -> {
            int amount = i.getAmount();
            int maxStackSize = i.getMaxStackSize();
            int lastStack;
            // Splits leftovers into full stacks plus a remainder. For example, 150 items with a
            // stack size of 64 give 64, 64, then 22.
            for (lastStack = 0; lastStack < amount / maxStackSize; lastStack++) {
                ItemStack stack = i.clone();
                stack.setAmount(maxStackSize);
                consumer.accept(stack);
            }
            int remainder = amount - lastStack * maxStackSize;
            if (remainder == 0) {
                return;
            }
            ItemStack stack = i.clone();
            stack.setAmount(remainder);
            consumer.accept(stack);
        };

        // If the player is offline, the item is not given or dropped; it is discarded.
        if (p == null || !p.isOnline()) {
            return;
        }

        // The item is added to the inventory immediately on the caller's thread. Only the
        // leftovers are deferred to the location-bound task.
        HashMap<Integer, ItemStack> leftovers = p.getInventory().addItem(item);

        pluginSupplier.get().getPluginScheduler().runTaskAtLocation(p.getLocation(), task -> {
            for (ItemStack leftover : leftovers.values()) {
                giveItem.accept(leftover, i -> {
                    // Leftovers drop one block above the player's location at the time the task
                    // runs.
                    p.getWorld().dropItemNaturally(p.getLocation().add(0, 1, 0), i);
                });
            }
        });
    }
}
