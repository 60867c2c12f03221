/*
 * Merges notes when a player clicks a note stack while holding another note on the cursor. One
 * cursor note's balance is added to the clicked stack's balance, the clicked slot is replaced by
 * the stack createNote returns for the total, and the cursor loses one item. A per-player cooldown
 * list, cleared by a task scheduled 10 ticks later, blocks repeat merges in quick succession.
 */
package com.obsavex.playereconomy.listener;

import com.obsavex.playereconomy.bank.BankNote;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.PlayerEconomy;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryClickListener extends BaseListener<EconomyManager> {

    /**
     * Players who may not merge yet; each one is added after a merge and removed by the delayed
     * task at the end of onInventoryClick.
     */
    private final List<Player> cooldownPlayers = new ArrayList<>();

    public InventoryClickListener(PlayerEconomy plugin, EconomyManager ecoManager) {
        super(plugin, ecoManager);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player whoClicked = (Player) event.getWhoClicked();
        if (event.getClickedInventory() == null) return;
        if (cooldownPlayers.contains(whoClicked)) return;
        ItemStack currentItem = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType() == Material.AIR) return;
        if (currentItem == null || currentItem.getType() == Material.AIR) return;
        // Picking up half a stack keeps its vanilla behaviour, so only other clicks with both
        // items present can merge.
        if (event.getAction() == InventoryAction.PICKUP_HALF) return;
        // Merge one note from the cursor into the clicked note stack
        BankNote currentBankNote = new BankNote(currentItem);
        BankNote cursorBankNote = new BankNote(cursor);
        if (!currentBankNote.isValid() || !cursorBankNote.isValid()) return;
        // getBalance is given the clicked stack's size and 1 for the cursor, so if these return
        // 300 and 50 the new note carries 350 and the other cursor notes stay untouched.
        double amount = currentBankNote.getBalance(currentItem.getAmount()) + cursorBankNote.getBalance(1);
        // Cancelled before the note is built, so if createNote returns null the click still
        // changes nothing.
        event.setCancelled(true);
        ItemStack stack = currentBankNote.createNote(whoClicked, amount);
        if (stack == null) return;
        event.setCurrentItem(stack);
        cursor.setAmount(cursor.getAmount() - 1);
        cooldownPlayers.add(whoClicked);
        plugin.getPluginScheduler().runTaskLater(task -> cooldownPlayers.remove(whoClicked), 10L);
    }
}
