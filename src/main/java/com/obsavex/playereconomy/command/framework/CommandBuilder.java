package com.obsavex.playereconomy.command.framework;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.api.eco.command.CommandRegistry;
import com.obsavex.playereconomy.api.eco.command.ECommand;
import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.command.framework.handler.response.CommandResponse;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.ExecutorType;
import com.obsavex.playereconomy.lib.command.core.base.BaseCommand;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;
import com.obsavex.playereconomy.utils.ConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * The plug-in's command manager. It finds the command classes in the package of the class given
 * and below it, builds them and the main command their sub-commands run under, registers the
 * top-level commands in the server's command map and runs them, answering with the handlers
 * installed for each {@link CommandResponse}. One per plug-in, see {@link #getInstance(String)}.
 */
public class CommandBuilder {

    private static final Map<String, CommandBuilder> instances = new ConcurrentHashMap<>();

    private final PluginBase plugin;
    private final Class<?> clazz;
    private final String key;
    private final Map<CommandResponse, Function<CommandContext, CommandContext>> handlers = new EnumMap<>(CommandResponse.class);
    /**
     * Top-level commands first, then sub-commands.
     */
    private final List<BaseCommand> commands = new CopyOnWriteArrayList<>();
    private final Map<BaseCommand, Command> registered = new ConcurrentHashMap<>();

    public CommandBuilder(PluginBase plugin, Class<?> clazz) {
        this.plugin = plugin;
        this.clazz = clazz;
        this.key = keyOf(clazz);
        // A new manager for the plug-in (after a reload) takes the place of the previous one.
        CommandBuilder previous = instances.put(this.key, this);
        if (previous != null) previous.shutdown();
    }

    /**
     * Installs plain handlers for the responses; handlers installed afterwards replace them.
     */
    public CommandBuilder withDefaults() {
        // Block bodies: an expression lambda would fit both handler methods.
        return this.handler(CommandResponse.NO_PERMISSION, context -> {
                    context.getSender().sendMessage("You do not have permission to use this command.");
                }).handler(CommandResponse.HELP, context -> {
                    BaseCommand command = context.getCommand();
                    if (!(command instanceof MainCommand)) {
                        context.getSender().sendMessage(command.getSyntax(context));
                        return;
                    }
                    ((MainCommand) command).subCommands.stream().filter(sub -> this.mayUse(sub, context.getSender()))
                            .forEach(sub -> context.getSender().sendMessage(sub.getSyntax(context)));
                }).handler(CommandResponse.INVALID_SYNTAX, context -> {
                    context.getSender().sendMessage("Usage: " + (context.getSubCommand() != null ? context.getSubCommand() : context.getCommand()).getSyntax(context));
                }).handler(CommandResponse.PLAYER_ONLY, context -> {
                    context.getSender().sendMessage("Only players can use this command.");
                }).handler(CommandResponse.CONSOLE_ONLY, context -> {
                    context.getSender().sendMessage("Only the console can use this command.");
                });
    }

    public CommandBuilder handler(CommandResponse response, Consumer<CommandContext> handler) {
        return this.handler(response, context -> {
            handler.accept(context);
            return context;
        });
    }

    /**
     * @param handler returns the context the command goes on with (ARGUMENT_PARSE)
     */
    public CommandBuilder handler(CommandResponse response, Function<CommandContext, CommandContext> handler) {
        this.handlers.put(response, handler);
        return this;
    }

    /**
     * Finds and builds the commands, and puts each sub-command under its parent command, the main
     * command when it names none.
     */
    public CommandBuilder finish() {
        List<BaseCommand> found = new ArrayList<>();
        for (Class<?> type : this.findCommandClasses()) {
            try {
                found.add((BaseCommand) type.getConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException e) {
                this.plugin.getLogger().log(Level.SEVERE, "Could not build the command " + type.getName(), e);
            }
        }
        found.stream().filter(command -> !(command instanceof SubCommand)).forEach(this.commands::add);
        for (BaseCommand command : found) {
            if (!(command instanceof SubCommand)) continue;
            String parent = command.getParents().get(0);
            MainCommand main = (MainCommand) this.commands.stream().filter(c -> c instanceof MainCommand
                    && c.getName().equalsIgnoreCase(parent)).findFirst().orElse(null);
            if (main == null) {
                main = new MainCommand(parent);
                this.commands.add(main);
            }
            main.addSubCommand((SubCommand) command);
        }
        return this;
    }

    /**
     * Registers the enabled top-level commands, with their aliases, in the server's command map.
     */
    public CommandBuilder build() {
        CommandMap map = Bukkit.getServer().getCommandMap();
        for (BaseCommand command : this.commands) {
            if (command instanceof SubCommand || !command.isEnabled()) continue;
            Command bukkitCommand = new RegisteredCommand(command);
            map.register(this.plugin.getName().toLowerCase(Locale.ROOT), bukkitCommand);
            this.registered.put(command, bukkitCommand);
        }
        return this;
    }

    /**
     * @return every command: the top-level ones, then the sub-commands
     */
    public List<BaseCommand> getCommands() {
        return new ArrayList<>(this.commands);
    }

    /**
     * Takes the commands out of the server's command map and out of this manager; a command
     * holding sub-commands takes them along, while still listing them itself.
     */
    public void unregisterCommands(BaseCommand[] commands) {
        CommandMap map = Bukkit.getServer().getCommandMap();
        for (BaseCommand command : commands) {
            if (command == null) continue;
            this.commands.remove(command);
            if (command instanceof MainCommand) this.commands.removeAll(((MainCommand) command).subCommands);
            this.commands.stream().filter(c -> c instanceof MainCommand).forEach(c -> ((MainCommand) c).subCommands.remove(command));
            Command bukkitCommand = this.registered.remove(command);
            if (bukkitCommand == null) continue;
            bukkitCommand.unregister(map);
            map.getKnownCommands().values().removeIf(known -> known == bukkitCommand);
        }
    }

    /**
     * Unregisters all the commands; the manager is no longer the plug-in's.
     */
    public void shutdown() {
        this.unregisterCommands(this.commands.stream().filter(c -> !(c instanceof SubCommand)).toArray(BaseCommand[]::new));
        instances.remove(this.key, this);
    }

    /**
     * Runs the handler installed for the response.
     *
     * @return the context the handler gives back, the same one when there is no handler
     */
    public CommandContext respond(CommandResponse response, CommandContext context) {
        Function<CommandContext, CommandContext> handler = this.handlers.get(response);
        return handler == null ? context : handler.apply(context);
    }

    /**
     * @param key the first three segments of the plug-in class's package, see {@link #keyOf(Class)}
     * @return the plug-in's command manager, null when there is none
     */
    public static CommandBuilder getInstance(String key) {
        return instances.get(key);
    }

    /**
     * @return the first three segments of the class's package, e.g. "com.obsavex.playereconomy"
     */
    public static String keyOf(Class<?> clazz) {
        String[] parts = clazz.getPackage().getName().split("\\.");
        return String.join(".", Arrays.copyOfRange(parts, 0, Math.min(3, parts.length)));
    }

    private List<Class<?>> findCommandClasses() {
        String path = this.clazz.getPackage().getName().replace('.', '/') + "/";
        File file = this.plugin.getFile();
        List<String> names;
        try {
            if (file.isDirectory()) {
                try (Stream<Path> walk = Files.walk(file.toPath())) {
                    names = walk.map(p -> file.toPath().relativize(p).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
                }
            } else {
                try (JarFile jar = new JarFile(file)) {
                    names = jar.stream().map(JarEntry::getName).collect(Collectors.toList());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        // Commands are plain classes; the libraries relocated under the plug-in's package are skipped.
        names.stream().filter(name -> name.startsWith(path) && !name.startsWith(path + "relocate/")
                && name.endsWith(".class") && !name.contains("$")).sorted().forEach(name -> {
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, this.clazz.getClassLoader());
                if (BaseCommand.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) classes.add(type);
            } catch (ClassNotFoundException | LinkageError ignored) {
                // A class that needs an absent optional plug-in (a soft dependency) is no command.
            }
        });
        return classes;
    }

    private void dispatch(BaseCommand command, CommandSender sender, String label, String[] args) {
        SubCommand sub = command instanceof MainCommand ? ((MainCommand) command).match(args, args.length) : null;
        CommandContext context = new CommandContext(sender, label, args, command, sub);
        // The main command alone, or with an unknown sub-command, runs itself: HELP.
        BaseCommand target = sub != null ? sub : command;
        // A disabled command answers as an unknown one.
        if (!target.isEnabled()) {
            this.respond(CommandResponse.HELP, context);
            return;
        }
        String reason = target.getSenderFilter().check(sender);
        String missing = Arrays.stream(target.getPermissions()).filter(p -> !sender.hasPermission(p)).findFirst().orElse(null);
        if (reason != null || missing != null) {
            String[] permissions = target.getPermissions();
            CommandResponse.NO_PERMISSION.set("reason", reason != null ? reason : missing)
                    .set("permissions", permissions.length == 0 ? null : String.join(", ", permissions));
            this.respond(CommandResponse.NO_PERMISSION, context);
            return;
        }
        if (!isExecutor(target.getExecutorType(), sender)) {
            this.respond(target.getExecutorType() == ExecutorType.PLAYER_ONLY ? CommandResponse.PLAYER_ONLY : CommandResponse.CONSOLE_ONLY, context);
            return;
        }
        if (!target.getCondition().test(context)) return;
        target.execute(this.respond(CommandResponse.ARGUMENT_PARSE, context));
    }

    private List<String> complete(BaseCommand command, CommandSender sender, String alias, String[] args) {
        BaseCommand target = command;
        SubCommand sub = null;
        if (command instanceof MainCommand) {
            MainCommand main = (MainCommand) command;
            if (args.length <= 1) {
                return startingWith(main.subCommands.stream().filter(s -> this.mayUse(s, sender))
                        .map(s -> s.getName().split(" ")[0]).distinct().collect(Collectors.toList()), args);
            }
            // The last argument is still being typed, so only the words before it name the command.
            sub = main.match(args, args.length - 1);
            if (sub == null) return new ArrayList<>();
            target = sub;
        }
        if (!this.mayUse(target, sender)) return new ArrayList<>();
        List<String> suggestions = target.tabComplete(new CommandContext(sender, alias, args, command, sub));
        if (suggestions == null) {
            suggestions = Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        }
        return startingWith(suggestions, args);
    }

    private static List<String> startingWith(List<String> suggestions, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return suggestions.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).collect(Collectors.toList());
    }

    private boolean mayUse(BaseCommand command, CommandSender sender) {
        return command.isEnabled() && command.getSenderFilter().check(sender) == null
                && Arrays.stream(command.getPermissions()).allMatch(sender::hasPermission)
                && isExecutor(command.getExecutorType(), sender);
    }

    private static boolean isExecutor(ExecutorType type, CommandSender sender) {
        return type == ExecutorType.PLAYER_ONLY ? sender instanceof Player
                : type != ExecutorType.CONSOLE_ONLY || sender instanceof ConsoleCommandSender;
    }

    /**
     * The command the sub-commands run under; the main one is named by the configuration.
     */
    private final class MainCommand extends BaseCommand implements CommandRegistry {

        private final List<SubCommand> subCommands = new CopyOnWriteArrayList<>();

        private MainCommand(String name) {
            super(name);
            if (name.equalsIgnoreCase(CommandSenderFilter.getMainCommand())) {
                setAliases(ConfigLoader.getConfig().getStringList("settings.commands.playereconomy.command-aliases").toArray(new String[0]));
            }
        }

        @Override
        public void execute(CommandContext context) {
            CommandBuilder.this.respond(CommandResponse.HELP, context);
        }

        @Override
        public List<ECommand> getCommands() {
            return new ArrayList<>(this.subCommands);
        }

        @Override
        public void addSubCommand(ECommand command) {
            if (!(command instanceof SubCommand)) throw new IllegalArgumentException(command.getName() + " is not a SubCommand");
            // A sub-command carried over from a previous manager does not replace the one built here.
            if (this.subCommands.stream().anyMatch(sub -> sub.getName().equalsIgnoreCase(command.getName()))) return;
            this.subCommands.add((SubCommand) command);
            CommandBuilder.this.commands.add((SubCommand) command);
        }

        /**
         * @return the sub-command whose name or alias is the longest run of the first count
         * arguments, or null
         */
        private SubCommand match(String[] args, int count) {
            SubCommand best = null;
            int bestLength = 0;
            for (SubCommand sub : this.subCommands) {
                List<String> names = new ArrayList<>(Arrays.asList(sub.getAliases()));
                names.add(sub.getName());
                for (String name : names) {
                    String[] words = name.split(" ");
                    if (words.length > count || words.length <= bestLength) continue;
                    boolean same = true;
                    for (int i = 0; i < words.length && same; i++) same = words[i].equalsIgnoreCase(args[i]);
                    if (same) {
                        best = sub;
                        bestLength = words.length;
                    }
                }
            }
            return best;
        }
    }

    /**
     * The server's command for a top-level command; it hands each run to the manager.
     */
    private final class RegisteredCommand extends Command {

        private final BaseCommand command;

        private RegisteredCommand(BaseCommand command) {
            super(command.getName(), command.getDescription(), "/" + command.getName(), Arrays.asList(command.getAliases()));
            this.command = command;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            CommandBuilder.this.dispatch(this.command, sender, label, args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return CommandBuilder.this.complete(this.command, sender, alias, args);
        }
    }
}
