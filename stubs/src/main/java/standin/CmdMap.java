// Stand-in for the server's command map: commands by lower-case name, alias and fallbackPrefix:name.
package standin;

import java.util.*;
import java.util.logging.Level;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.command.*;

final class CmdMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = this.put(command.getName().toLowerCase(Locale.ROOT).trim(), command, false, prefix);
        for (String alias : command.getAliases()) this.put(alias.toLowerCase(Locale.ROOT).trim(), command, true, prefix);
        if (!registered) command.setLabel(prefix + ":" + command.getName());
        command.register(this);
        return registered;
    }

    /** The prefixed label always; the bare one unless taken (an alias never replaces, a name replaces only an alias). */
    private boolean put(String label, Command command, boolean alias, String prefix) {
        this.known.put(prefix + ":" + label, command);
        Command old = this.known.get(label);
        if (old != null && (alias || old.getLabel().equals(label))) return false;
        if (!alias) command.setLabel(label);
        this.known.put(label, command);
        return true;
    }

    /** Runs the first word's command; false when no command has that name. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase(Locale.ROOT);
        Command command = this.getCommand(label);
        if (command == null) return false;
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable t) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command, t);
        }
        return true;
    }

    Command getCommand(String name) { return this.known.get(name.toLowerCase(Locale.ROOT)); }
    @Override
    public Map<String, Command> getKnownCommands() { return this.known; }

    /** Completions for a partial command line (command names when it has no space yet); null when no command matches. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String start = commandLine.toLowerCase(Locale.ROOT);
            return this.known.keySet().stream().filter(k -> k.startsWith(start)).sorted().collect(Collectors.toList());
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = this.getCommand(label);
        return command == null ? null : command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }
}
