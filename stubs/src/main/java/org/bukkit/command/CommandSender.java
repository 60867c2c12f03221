// Stand-in for the Bukkit API: anything that can run commands and receive messages, with Spigot's component chat.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
    /** True when the sender has a value for the permission (by default or given). */
    boolean isPermissionSet(String permission);
    Spigot spigot();

    /** Spigot's component messages: shown as their legacy text. */
    class Spigot {
        private final CommandSender sender;

        public Spigot(CommandSender sender) {
            this.sender = sender;
        }

        public void sendMessage(BaseComponent... components) { this.sender.sendMessage(BaseComponent.toLegacyText(components)); }
    }
}
