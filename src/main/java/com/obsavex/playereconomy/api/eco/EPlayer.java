package com.obsavex.playereconomy.api.eco;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One player's economy account. Subclasses define the Comparable ordering. The metrics chart sums
 * getTopBalance, not getBalance, across players.
 */
public abstract class EPlayer implements Comparable<EPlayer> {


    /**
     * The UUID of the player
     */
    public abstract UUID getUUID();

    /**
     * The name of the player
     */
    public abstract String getName();

    /**
     * @return The player object
     */
    public abstract Player getPlayer();

    /**
     * The OfflinePlayer instance for the user
     */
    public abstract OfflinePlayer getOfflinePlayer();

    /**
     * Obtain the players current balance
     *
     * @return The users stored balance
     */
    public abstract double getBalance();

    /**
     * Set the users balance to a certain amount
     *
     * @param amount the new balance to give
     */
    public abstract void setBalance(double amount);

    /**
     * @return The top balance of the {@link EPlayer}.
     */
    public abstract double getTopBalance();

    /**
     * Takes no arguments, so the new top balance comes from the account's own state.
     */
    public abstract void updateTopBalance();

    /**
     * Takes no arguments, so the new name comes from the account's own state.
     */
    public abstract void refreshName();

    /**
     * Obtain the users logs
     *
     * @return The players logs
     */
    public abstract List<String> getLogs();

    /**
     * Set the player's logs to be something
     *
     * @param list the list to store
     */
    public abstract void setLogs(List<String> list);

    /**
     * @return If the player is accepting payments
     */
    public abstract boolean isAcceptingPayments();

    /**
     * Set if a player is accepting payments right now
     *
     * @param bool if they should
     */
    public abstract void setAcceptingPayments(boolean bool);

    /**
     * The language the player prefers
     */
    public abstract String getLanguage();

    /**
     * Set a players preferred language
     */
    public abstract void setLanguage(String language);


    /**
     * Give the player an item
     *
     * @param itemStack The ItemStack to give the player
     */
    public abstract void giveItem(ItemStack itemStack);

}
