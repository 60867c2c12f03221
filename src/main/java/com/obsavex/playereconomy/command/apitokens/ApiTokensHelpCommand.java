/*
 * Sends the REST API help lines to the sender and tab-completes the names of this command's
 * enabled child sub-commands. The constructor reads the command name and on/off switches from the
 * loaded config, and uses a fixed name when no config is loaded. If the plugin's listener is null,
 * the constructor returns early and sets no permissions, enabled state or sender filter.
 */
package com.obsavex.playereconomy.command.apitokens;

import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;
import com.obsavex.playereconomy.manager.handler.MainHandler;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;
import com.obsavex.playereconomy.listener.EventListener;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public class ApiTokensHelpCommand extends SubCommand {

    public ApiTokensHelpCommand() {
        // The call to super has to come first, so the null check on the config is written inline
        // here instead of being stored in a local.
        super(ConfigLoader.getConfig() == null ? "APIKEYS" : ConfigLoader.getConfig().getString("settings.sub-commands.apitokens-command-name"));
        ConfigurationSection section = ConfigLoader.getConfig() == null ? null : ConfigLoader.getConfig().getConfigurationSection("settings.sub-commands");
        EventListener listener = plugin.getListener();
        MainHandler tokenManager = plugin.getMainHandler();

        if (listener == null) return;

        setPermissions(new String[]{listener.getPermissionPrefix() + ".apitokens"});
        // A missing settings.sub-commands section disables the command, as does an absent or
        // disabled token manager or a false apitokens-command switch.
        setEnabled(tokenManager != null && tokenManager.isEnabled() && section != null && section.getBoolean("apitokens-command"));
        setSenderFilter(listener.getSenderFilter());
    }

    @Override
    public void execute(CommandContext command) {
        CommandSender sender = command.getSender();

        // When settings.documentation is absent, the address is built from the lowercased plugin
        // name.
        String documentation = ConfigLoader.getConfig().getString("settings.documentation", "https://docs.plugins.example/projects/" + plugin.getName().toLowerCase() + "/restapi");
        // Help lines come from the sender's own language config, and each line is sent as its own
        // message with %documentation% filled in.
        for (String help : ConfigLoader.getConfigFor(sender).getStringList("lang.restapi.help")) {
            EconomyUtils.sendMessage(sender, help.replace("%documentation%", documentation));
        }
    }

    @Override
    public List<String> tabComplete(CommandContext context) {
        String[] args = context.getArgs();
        // Only the second word is completed. A child is any other enabled command with a parent
        // name starting with this command's name, and the suggestion is the second space-separated
        // word of its name, so "APIKEYS DELETE" offers "DELETE".
        if (args.length == 2) {
            return getCommandManager().getCommands().stream()
                    .filter(command -> command.isEnabled()
                            && command != this
                            && command.getParents().stream().anyMatch(parent -> parent.startsWith(getName())))
                    .map(command -> command.getName().split(" ")[1])
                    .collect(Collectors.toList());
        }
        return null;
    }
}
