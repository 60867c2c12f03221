// Stand-in for the Bukkit API: the server's table of commands, by name, alias and fallbackPrefix:name.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    /** Registers under "fallbackPrefix:label" always, and under the name and aliases where free; false when the name was taken. */
    boolean register(String fallbackPrefix, Command command);
    /** The live map of lower-case labels to commands. */
    Map<String, Command> getKnownCommands();
}
