/*
 * A base for subcommands that take a fixed number of leading arguments followed by "-name value"
 * flags. parseFlags removes the label and the positional arguments, then looks up each known flag
 * in the rest. Double-quoted values are unquoted, and a value is cut where another known flag
 * begins. A flag with no value becomes true. A flag with a value is kept only if the sender holds
 * its permission node. getFlags defines the known flags and their permissions. Tab completion
 * offers those flags once the positional arguments are typed.
 */
package com.obsavex.playereconomy.command.balance;

import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

public abstract class FlaggedCommand extends SubCommand {

    /**
     * Count of positional arguments, label included.
     */
    private final int minArgs;
    /**
     * Matches a double-quoted run; replaceAll with "$1" keeps only its contents.
     */
    private final Pattern flagPattern;

    public FlaggedCommand(String name, int minArgs) {
        super(name);

        this.minArgs = minArgs;
        this.flagPattern = Pattern.compile("\"([^\"]*)\"");
    }

    public HashMap<String, Object> parseFlags(CommandSender sender, String[] args) {
        HashMap<String, Object> flagsMap = new HashMap<>();
        // With no more arguments than the positional ones, there is nothing to parse, and an empty
        // map is returned.
        if (args.length <= this.minArgs) {
            return flagsMap;
        }
        // strip the label and the positional arguments, leaving only the flag section
        String allFlags = String.join(" ", args).substring(args[0].length());
        // Each positional argument after the label is cut off along with its leading space. For
        // example, with minArgs 3 and ["give","Steve","100","-s"], " Steve 100 -s" becomes " 100
        // -s" and then " -s".
        for (int i = 1; i < this.minArgs; i++) {
            allFlags = allFlags.substring(args[i].length() + 1);
        }

        final List<String> flags = new ArrayList<>(this.getFlags().keySet());
        for (final String flag : flags) {
            if (!allFlags.contains("-" + flag)) continue;

            String value = null;
            try {
                // The value starts just past "-" + flag + one space. For " -s", 1 + 1 + 2 = 4 is
                // past the end, so substring throws and value stays null.
                int idx = allFlags.indexOf("-" + flag) + flag.length() + 2;
                value = this.flagPattern.matcher(
                        allFlags.substring(idx)).replaceAll("$1");

                // Each known flag found in the value truncates it there. For example, "x y -s"
                // becomes "x y".
                for (final String flagName : flags) {
                    int pos = value.indexOf("-" + flagName);
                    if (pos == -1) continue;
                    value = value.substring(0, pos).trim();
                }
            } catch (StringIndexOutOfBoundsException ignored) {
            }
            if (value == null) {
                // A flag with no value is treated as a switch.
                flagsMap.put(flag, true);
                continue;
            }
            final String permission = this.getFlags().get(flag);
            // A valued flag whose permission the sender lacks is dropped without a message.
            if (permission != null && !sender.hasPermission(permission)) {
                continue;
            }
            flagsMap.put(flag, value);
        }
        return flagsMap;
    }

    /**
     * Returns a fresh map on each call, in insertion order. Subclasses override it to declare more
     * flags.
     */
    public Map<String, String> getFlags() {
        return new LinkedHashMap<String, String>() {{
            // flagName -> permission node / null (no permission required)
            put("s", null);
        }};
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        // The returned list is mutable, which GiveCommand and TakeCommand rely on when they add to
        // it.
        if (context.getArgs().length < this.minArgs)
            return new ArrayList<>();
        // Each flag is offered as "-name " only if it needs no permission or the sender has it.
        return this.getFlags().entrySet().stream().filter(entry ->
                entry.getValue() == null || context.getSender().hasPermission(entry.getValue()))
                .map(entry -> "-" + entry.getKey() + " ").collect(Collectors.toList());
    }
}
