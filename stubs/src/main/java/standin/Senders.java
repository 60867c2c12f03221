// Stand-in for the server's console and offline players.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

final class Senders {
    private Senders() {
    }

    /** The console: every permission; its messages print as they are. */
    static final class Console implements ConsoleCommandSender {
        private final StandInServer server;

        Console(StandInServer server) {
            this.server = server;
        }

        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public void sendMessage(String message) {
            if (message != null) this.server.print(message);
        }
        /**
         * Always true here, unlike Bukkit. Bukkit's console is an operator, so it is refused a
         * node declared with default not op.
         */
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public boolean isPermissionSet(String permission) { return true; }
        @Override
        public Spigot spigot() { return new Spigot(this); }
    }

    /** A player by name and UUID; known players (from the user cache) have played before. */
    static final class Offline implements OfflinePlayer {
        private final StandInServer server;
        private final String name;
        private final UUID id;
        private final boolean playedBefore;

        Offline(StandInServer server, String name, UUID id, boolean playedBefore) {
            this.server = server;
            this.name = name;
            this.id = id;
            this.playedBefore = playedBefore;
        }

        @Override
        public String getName() { return this.name; }
        @Override
        public UUID getUniqueId() { return this.id; }
        @Override
        public boolean isOnline() { return this.getPlayer() != null; }
        @Override
        public boolean hasPlayedBefore() { return this.playedBefore; }
        @Override
        public Player getPlayer() { return this.server.getPlayer(this.id); }
        @Override
        public boolean equals(Object o) { return o instanceof OfflinePlayer && ((OfflinePlayer) o).getUniqueId().equals(this.id); }
        @Override
        public int hashCode() { return this.id.hashCode(); }
        @Override
        public String toString() { return "CraftOfflinePlayer[UUID=" + this.id + "]"; }
    }
}
