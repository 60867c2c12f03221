package com.obsavex.playereconomy.actions;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.utils.EconomyUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Runs a configured action: "[console] eco give %player% 5" as the console, "[player] spawn" as
 * the player, "[message] &aDone!" as a message to the player. An action without a prefix is a
 * console command.
 */
public class CommandExecutor {

    private static final String CONSOLE = "[console]", PLAYER = "[player]", MESSAGE = "[message]";

    /**
     * @throws UnsupportedOperationException when a player command or message has no player
     */
    public static void execute(Player player, String action) {
        String lower = action.toLowerCase();
        boolean asPlayer = lower.startsWith(PLAYER), message = lower.startsWith(MESSAGE);
        if ((asPlayer || message) && player == null) {
            throw new UnsupportedOperationException("The action \"" + action + "\" needs a player");
        }
        // Commands may only be dispatched on the main thread.
        if (!Bukkit.isPrimaryThread()) {
            PlayerEconomy.getInstance().getPluginScheduler().runTask(() -> execute(player, action));
            return;
        }
        String body = action.substring(asPlayer ? PLAYER.length() : message ? MESSAGE.length() : lower.startsWith(CONSOLE) ? CONSOLE.length() : 0).trim();
        if (message) {
            EconomyUtils.sendMessage(player, body);
            return;
        }
        if (body.startsWith("/")) body = body.substring(1);
        if (asPlayer) {
            player.performCommand(body);
        } else {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), body);
        }
    }
}
