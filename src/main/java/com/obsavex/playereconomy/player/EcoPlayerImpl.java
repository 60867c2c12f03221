/*
 * Keeps one player's account in memory and in step with its row in the economy table. The
 * constructor reads the row, or inserts one at the configured default balance. Every change that
 * must persist (updateBalance with save, setBalance, refreshName, setLogs) rewrites name, balance
 * and logs together through save. updateBalance is synchronized and restores the balance when that
 * write fails. The top balance is a snapshot taken at load and by updateTopBalance, the payment
 * switch lives in a static set shared by all accounts, and the language lives in LanguageStore.
 */
package com.obsavex.playereconomy.player;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsavex.playereconomy.api.eco.EPlayer;
import com.obsavex.playereconomy.language.LanguageStore;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One player's account: its row of the economy table, read when created and written on change.
 */
public class EcoPlayerImpl extends EPlayer {

    /**
     * Turns the logs list into the JSON text of the logs column and back; an empty list is written
     * as [].
     */
    private static final Gson GSON = new Gson();
    /**
     * Players who turned payments off; kept in memory only.
     */
    private static final Set<UUID> refusingPayments = ConcurrentHashMap.newKeySet();

    private final UUID uuid;
    private String name;
    /**
     * Volatile so getBalance, which takes no lock, sees the value last written by updateBalance on
     * another thread.
     */
    private volatile double balance;
    /**
     * Changes only when updateTopBalance copies the balance, so it can lag behind getBalance;
     * compareTo reads getBalance, not this.
     */
    private volatile double topBalance;
    /**
     * Stays this empty list when the stored logs text is null or empty.
     */
    private List<String> logs = new ArrayList<>();

    /**
     * Reads the account, or inserts a new one at the default balance.
     */
    public EcoPlayerImpl(UUID uuid) {
        this.uuid = uuid;
        EconomyManager manager = EconomyManager.getInstance();
        try (PreparedStatement select = manager.getConnection().prepareStatement("SELECT name, balance, logs FROM " + manager.getTableName() + " WHERE uuid = ?")) {
            select.setString(1, uuid.toString());
            try (ResultSet set = select.executeQuery()) {
                if (set.next()) {
                    this.name = set.getString("name");
                    this.balance = set.getDouble("balance");
                    String logs = set.getString("logs");
                    if (logs != null && !logs.isEmpty()) this.logs = GSON.fromJson(logs, new TypeToken<List<String>>() {}.getType());
                } else {
                    // A new account takes the name the server knows, which Bukkit gives as null
                    // for a player it has never seen.
                    this.name = Bukkit.getOfflinePlayer(uuid).getName();
                    // A missing setting reads as 0.0 here.
                    this.balance = ConfigLoader.getConfig().getDouble("settings.balance.default-balance");
                    // Two lookups of a new player may race here; the second insert is ignored.
                    try (PreparedStatement insert = manager.getConnection().prepareStatement("INSERT " + (EconomyManager.usingMySQL.get() ? "IGNORE" : "OR IGNORE")
                            + " INTO " + manager.getTableName() + " (uuid, name, balance, logs) VALUES (?, ?, ?, ?)")) {
                        insert.setString(1, uuid.toString());
                        insert.setString(2, this.name);
                        insert.setDouble(3, this.balance);
                        insert.setString(4, GSON.toJson(this.logs));
                        insert.executeUpdate();
                    }
                }
            }
        } catch (SQLException exc) {
            // Wrapping the SQLException in an unchecked exception means a caller never receives a
            // half-loaded account.
            throw new IllegalStateException("Cannot load the account of " + uuid, exc);
        }
        // Both balances start equal; after this, topBalance moves only on updateTopBalance.
        this.topBalance = this.balance;
    }

    /**
     * Writes the name, balance and logs to the account's row.
     *
     * @return whether the write succeeded
     */
    public boolean save() {
        EconomyManager manager = EconomyManager.getInstance();
        // The result of executeUpdate is not checked, so an account whose row is missing updates
        // nothing and still reports success.
        try (PreparedStatement statement = manager.getConnection().prepareStatement("UPDATE " + manager.getTableName() + " SET name = ?, balance = ?, logs = ? WHERE uuid = ?")) {
            statement.setString(1, this.name);
            statement.setDouble(2, this.balance);
            statement.setString(3, GSON.toJson(this.logs));
            statement.setString(4, this.uuid.toString());
            statement.executeUpdate();
            return true;
        } catch (SQLException exc) {
            // A failure is printed and reported as false so that updateBalance can put the old
            // balance back.
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the balance, written to the database first when save is true.
     *
     * @param amount   the new balance
     * @param callback told whether it succeeded; may be null
     */
    public synchronized void updateBalance(double amount, boolean save, Consumer<Boolean> callback) {
        double previous = this.balance;
        // The balance is set before save because save writes this.balance. For example, at 90,
        // updateBalance(85, true, cb) writes 85; if that write fails, the balance goes back to 90
        // and cb gets false.
        this.balance = amount;
        // With save false, nothing is written and the change counts as succeeded.
        boolean succeeded = !save || this.save();
        if (!succeeded) this.balance = previous;
        if (callback != null) callback.accept(succeeded);
    }

    @Override
    public void setBalance(double amount) {
        // No callback is given, so a failed write shows only as the restored balance.
        this.updateBalance(amount, true, null);
    }

    @Override
    public double getBalance() {
        return this.balance;
    }

    @Override
    public double getTopBalance() {
        return this.topBalance;
    }

    @Override
    public void updateTopBalance() {
        this.topBalance = this.balance;
    }

    @Override
    public void refreshName() {
        String current = Bukkit.getOfflinePlayer(this.uuid).getName();
        // A null name or an unchanged one writes nothing; otherwise the whole row, balance and
        // logs included, is saved.
        if (current == null || current.equals(this.name)) return;
        this.name = current;
        this.save();
    }

    @Override
    public UUID getUUID() {
        return this.uuid;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Player getPlayer() {
        // Null while the player is offline.
        return Bukkit.getPlayer(this.uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer() {
        return Bukkit.getOfflinePlayer(this.uuid);
    }

    @Override
    public List<String> getLogs() {
        // Returns the live list: changes to it are written by the next save but do not save by
        // themselves.
        return this.logs;
    }

    @Override
    public void setLogs(List<String> list) {
        // Copying keeps later changes to the caller's list out of the account; the save result is
        // ignored.
        this.logs = new ArrayList<>(list);
        this.save();
    }

    @Override
    public boolean isAcceptingPayments() {
        // The set holds only refusals, so every account accepts payments until told otherwise.
        return !refusingPayments.contains(this.uuid);
    }

    @Override
    public void setAcceptingPayments(boolean bool) {
        if (bool) refusingPayments.remove(this.uuid);
        else refusingPayments.add(this.uuid);
    }

    @Override
    public String getLanguage() {
        // The language is kept by LanguageStore under the UUID, not in this account's fields.
        return LanguageStore.getLanguage(this.uuid);
    }

    @Override
    public void setLanguage(String language) {
        LanguageStore.setLanguage(this.uuid, language);
    }

    @Override
    public void giveItem(ItemStack itemStack) {
        PlayerUtils.giveItems(this, itemStack);
    }

    /**
     * Highest balance first, for the balance top.
     */
    @Override
    public int compareTo(EPlayer other) {
        // The arguments are swapped so the highest balance sorts first: with this at 50 and other
        // at 80, compare(80, 50) is 1, which places this after other.
        return Double.compare(other.getBalance(), this.getBalance());
    }
}
