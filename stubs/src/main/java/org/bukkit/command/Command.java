// Stand-in for the Bukkit API: a command that a plug-in registers in the command map.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String label;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    /** Runs the command; commandLabel is the name or alias the sender typed. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default, the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        return names;
    }

    public String getName() { return this.name; }
    public List<String> getAliases() { return this.aliases; }
    public String getLabel() { return this.label; }

    /** Only while not bound to a command map. */
    public boolean setLabel(String label) {
        if (this.commandMap != null) return false;
        this.label = label;
        return true;
    }

    /** Binds this command to a map; false when it is bound to another. */
    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) return false;
        this.commandMap = commandMap;
        return true;
    }

    /** Unbinds this command from the map (its labels stay in the map until removed from it); false when not bound to that map. */
    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap == null || this.commandMap != commandMap) return false;
        this.commandMap = null;
        return true;
    }

    @Override
    public String toString() { return this.getClass().getName() + "(" + this.name + ")"; }
}
