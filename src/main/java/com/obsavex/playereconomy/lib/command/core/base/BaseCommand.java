package com.obsavex.playereconomy.lib.command.core.base;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.api.eco.command.CommandRegistry;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.command.framework.CommandBuilder;
import com.obsavex.playereconomy.command.framework.handler.response.CommandResponse;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.ExecutorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * A command of the plug-in. Concrete subclasses with a no-arg constructor are found and built by
 * the {@link CommandBuilder}; a SubCommand runs under a top-level command, any other is one.
 */
public abstract class BaseCommand {

    /**
     * Set before the subclass constructor runs, so it can be used there.
     */
    protected final PluginBase plugin = PluginBase.getInstance();
    private final String name;
    private String[] permissions = new String[0];
    private ExecutorType executorType = ExecutorType.ALL;
    private boolean enabled = true;
    private String[] aliases = new String[0];
    private String syntax;
    private String description = "";
    private CommandSenderFilter senderFilter = CommandSenderFilter.getDefault();
    private String parent;
    private Predicate<CommandContext> condition = context -> true;

    public BaseCommand(String name) {
        this.name = name;
    }

    public abstract void execute(CommandContext context);

    /**
     * @return the suggestions for the last argument, or null for the online players' names
     */
    public List<String> tabComplete(CommandContext context) {
        return null;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the permissions a sender needs, all of them
     */
    public String[] getPermissions() {
        return this.permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public ExecutorType getExecutorType() {
        return this.executorType;
    }

    public void setExecutorType(ExecutorType executorType) {
        this.executorType = executorType;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    /**
     * @return the syntax with %cmd% replaced by the label used; without a syntax set,
     * "/label [name]"
     */
    public String getSyntax(CommandContext context) {
        String text = this.syntax != null ? this.syntax : "/%cmd%" + (this instanceof SubCommand ? " " + this.name : "");
        return text.replace("%cmd%", context.getLabel());
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CommandSenderFilter getSenderFilter() {
        return this.senderFilter;
    }

    public void setSenderFilter(CommandSenderFilter senderFilter) {
        this.senderFilter = senderFilter;
    }

    /**
     * @param parent the name of the top-level command this sub-command runs under
     */
    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * @return the parent command's name (the main command's for a SubCommand without one) first,
     * then the leading words of a multi-word name: "a b c" gives "a" and "a b"
     */
    public List<String> getParents() {
        List<String> parents = new ArrayList<>();
        if (this.parent != null) parents.add(this.parent);
        else if (this instanceof SubCommand) parents.add(CommandSenderFilter.getMainCommand());
        String[] words = this.name.split(" ");
        for (int i = 1; i < words.length; i++) {
            parents.add(String.join(" ", Arrays.copyOfRange(words, 0, i)));
        }
        return parents;
    }

    /**
     * @return the command this one is a sub-command of, or null
     */
    public BaseCommand getParentCommand() {
        CommandBuilder manager = this.getCommandManager();
        if (manager == null) return null;
        return manager.getCommands().stream().filter(command -> command instanceof CommandRegistry
                && ((CommandRegistry) command).getCommands().contains(this)).findFirst().orElse(null);
    }

    public Predicate<CommandContext> getCondition() {
        return this.condition;
    }

    /**
     * @param condition checked after the sender's permissions; when false the command does not run
     */
    public void setCondition(Predicate<CommandContext> condition) {
        this.condition = condition;
    }

    public void sendSyntax(CommandContext context) {
        this.getCommandManager().respond(CommandResponse.INVALID_SYNTAX, context);
    }

    /**
     * @return the plug-in's current command manager
     */
    public CommandBuilder getCommandManager() {
        return CommandBuilder.getInstance(CommandBuilder.keyOf(this.plugin.getClass()));
    }
}
