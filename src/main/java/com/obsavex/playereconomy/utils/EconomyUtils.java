/*
 * Static helpers for a server economy plugin: chat and broadcast delivery, number, date and
 * duration formatting and parsing, command actions with placeholders, thread hopping, and small
 * string, map and range conversions. Message sends go through MiniMessage and Adventure audiences,
 * and any failure there falls back to legacy Bukkit or BungeeCord chat with the placeholder
 * expansion applied. Most methods read their settings from ConfigLoader on every call rather than
 * caching them. initialize() must run before messaging; until it succeeds the Adventure fields
 * stay null, and every send takes the fallback path.
 */
package com.obsavex.playereconomy.utils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.api.scheduler.PluginScheduler;
import com.obsavex.playereconomy.expansions.PlaceholderExpansion;
import com.obsavex.playereconomy.actions.CommandExecutor;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;
import com.obsavex.playereconomy.placeholders.Placeholder;
import com.obsavex.playereconomy.utils.text.ColorFormatter;
import com.obsavex.playereconomy.relocate.net.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.obsavex.playereconomy.relocate.net.kyori.adventure.text.minimessage.MiniMessage;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class EconomyUtils {

    /**
     * Resolves the plugin instance on each call rather than holding a reference captured at class
     * load.
     */
    protected static final Supplier<PlayerEconomy> pluginSupplier = PlayerEconomy::getInstance;
    /**
     * Null until initialize() succeeds; the send methods dereference it inside try blocks, so a
     * null value routes them to the legacy fallback.
     */
    protected static MiniMessage miniMessage;
    protected static BukkitAudiences audiences;

    /**
     * Any Throwable is caught, including missing classes, so the plugin can still start. A failure
     * after miniMessage is set still leaves audiences null, which is enough to force the fallback.
     */
    public static void initialize() {
        try {
            miniMessage = MiniMessage.miniMessage();
            audiences = BukkitAudiences.create(pluginSupplier.get());
        } catch (Throwable exc) {
            logInfo("Failed to initialize MiniMessage, using legacy message format!");
        }
    }

    /**
     * A message is logged only when its level's ordinal is at most the configured level's ordinal.
     * An unrecognised or missing settings.debug value makes fromString return null, which turns
     * debug logging off. Nothing is logged before the config has loaded.
     */
    public static void logDebug(String info, DebugLevel level) {
        if (!ConfigLoader.isLoaded()) return;
        DebugLevel configuredLevel = DebugLevel.fromString(ConfigLoader.getConfig(false).getString("settings.debug"));
        if (configuredLevel == null || level.ordinal() > configuredLevel.ordinal()) return;
        if (info == null) return;
        Bukkit.getServer().getLogger().info("[" + pluginSupplier.get().getName() + "] [DEBUG - " + level.name() + "] " + info);
    }

    public static void logMinorDebug(String info) {
        logDebug(info, DebugLevel.MINOR);
    }

    /**
     * Null or empty text is dropped silently instead of logging an empty prefixed line.
     */
    public static void logInfo(String info) {
        if (info == null || info.isEmpty()) return;
        Bukkit.getLogger().info("[" + pluginSupplier.get().getName() + "] " + info);
    }

    public static void broadcast(String message) {
        broadcastWithModifier(message, null);
    }

    /**
     * The modifier runs before formatMessage, so substituted values also receive the %prefix%
     * replacement and colour codes. In the fallback, placeholders are resolved with a null player
     * because a broadcast has no single viewer.
     */
    public static void broadcastWithModifier(String message, PlaceholderBuilder modifier) {
        if (message == null || message.trim().isEmpty()) return;
        if (modifier != null) message = modifier.apply(message);
        message = formatMessage(null, message);
        try {
            audiences.players().sendMessage(miniMessage.deserialize(message));
        } catch (Throwable exc) {
            PlaceholderExpansion placeholderExpansion = pluginSupplier.get().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
            Bukkit.broadcastMessage(placeholderExpansion != null ? placeholderExpansion.setPlaceholders((OfflinePlayer) null, message) : message);
        }
    }

    public static void sendMessage(CommandSender sender, String message) {
        sendMessageWithModifier(sender, message, null);
    }

    /**
     * The successful Adventure path returns immediately. Otherwise the console receives the
     * formatted string as is. A player receives it as JSON components only when parsing yields two
     * or more components. Anything else is sent as legacy text, through fromLegacyText when hex
     * colours are supported so that hex codes survive.
     */
    public static void sendMessageWithModifier(CommandSender sender, String message, PlaceholderBuilder modifier) {
        if (message == null || message.trim().isEmpty()) return;
        if (modifier != null) message = modifier.apply(message);
        String formattedMsg = formatMessage(sender, message);
        try {
            audiences.sender(sender).sendMessage(miniMessage.deserialize(formattedMsg));
            return;
        } catch (Throwable exc) {
            PlaceholderExpansion placeholderExpansion = pluginSupplier.get().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
            String jsonMessage = placeholderExpansion != null ? placeholderExpansion.setPlaceholders(sender, formattedMsg) : formattedMsg;

            if (!(sender instanceof Player)) {
                Bukkit.getServer().getConsoleSender().sendMessage(jsonMessage);
                return;
            }

            BaseComponent[] components = toComponents(jsonMessage);
            if (components == null || components.length <= 1) {
                if (ColorFormatter.getInstance().isHexSupported()) {
                    sender.spigot().sendMessage(TextComponent.fromLegacyText(jsonMessage));
                    return;
                }
                sender.sendMessage(jsonMessage);
                return;
            }
            sender.spigot().sendMessage(components);
        }
    }

    public static String formatMessage(CommandSender sender, String message) {
        return formatMessageColours(sender, message, false);
    }

    /**
     * %prefix% comes from the sender-specific config. When legacy colours are disabled and
     * ignoreLegacyColours is false, the text is returned without colourising. Any exception during
     * the config lookup is swallowed, and the message is still colourised.
     */
    public static String formatMessageColours(CommandSender sender, String message, boolean ignoreLegacyColours) {
        try {
            FileConfiguration configuration = ConfigLoader.getConfigFor(sender); // Get config for this sender
            message = message.replace("%prefix%", ConfigLoader.getSectionString(configuration, "lang.prefix")); // Replace prefix
            if (!ignoreLegacyColours && !ConfigLoader.getConfig().getBoolean("settings.allow-legacy-colours", true)) return message; // Ignore legacy so just return
        } catch (Throwable ignored) { }
        return ColorFormatter.colorize(message); // Format colours
    }

    /**
     * Null means "treat as legacy text". It is returned when settings.use-legacy-json-message is
     * true or when the string does not parse as component JSON.
     */
    public static BaseComponent[] toComponents(String json) {
        try {
            if (ConfigLoader.getConfig().getBoolean("settings.use-legacy-json-message")) return null;
            return ComponentSerializer.parse(json);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void runAction(Player player, String command) {
        runActionWithPlaceholders(player, command, null);
    }
    /**
     * Substitution runs in a fixed order: %player% (left literal when there is no player), then
     * registered placeholders whose key occurs in the text, then the caller's modifier, and last
     * the placeholder expansion. The UnsupportedOperationException from CommandExecutor signals a
     * player-only action run without a player, so it is logged rather than thrown.
     */
    public static void runActionWithPlaceholders(Player player, String command, Function<String, String> placeholderModifier) {
        if (command.isEmpty()) return;
        String replaced = command.replace("%player%", player == null ? "%player%" : player.getName());

        // Apply registered placeholders
        for (Placeholder placeholder : Placeholder.placeholders) {
            if (!replaced.contains(placeholder.getKey())) continue;
            replaced = replaced.replace(placeholder.getKey(), placeholder.getReplacer().apply(player));
        }

        // Apply custom message placeholders
        PlaceholderExpansion placeholderExpansion = pluginSupplier.get().getExpansionRegistry().getExpansion(PlaceholderExpansion.class);
        if (placeholderModifier != null) replaced = placeholderModifier.apply(replaced);
        try {
            CommandExecutor.execute(player, placeholderExpansion == null ? replaced : placeholderExpansion.setPlaceholders((OfflinePlayer) player, replaced));
        } catch (UnsupportedOperationException exc) {
            logInfo("Failed to execute command \"" + command + "\"\n because it requires a player and none was provided, use a different action!");
        }
    }

    /**
     * Each configured suffix stands for one factor of 1000 over the previous suffix.
     */
    protected static final long SUFFIX_STEP = 1000L;
    public static String[] getNumberSuffixes() {
        return ConfigLoader.getConfig().getStringList("settings.number-format-short-suffix").toArray(new String[0]);
    }
    public static String formatNumber(double number) {
        return formatNumberMaybeShort(number, true);
    }
    /**
     * Short form applies only when the caller allows it and settings.number-format-short is true;
     * otherwise the full pattern is used.
     */
    public static String formatNumberMaybeShort(double number, boolean allowShortForm) {
        if (allowShortForm && ConfigLoader.getConfig().getBoolean("settings.number-format-short")) return formatShortNumber(number);
        return getNumberFormat(number).format(number);
    }

    /**
     * The pattern depends on whether the value is whole: 5.0 uses the whole pattern, giving "5",
     * while 5.5 uses the decimal pattern, giving "5.50". Grouping and decimal symbols follow the
     * configured locale.
     */
    public static DecimalFormat getNumberFormat(double number) {
        final String wholeFormat = ConfigLoader.getConfig().getString("settings.number-format", "#,###.##");
        final String decimalFormat = ConfigLoader.getConfig().getString("settings.number-format-decimal", "#,##0.00");
        String localeCode = ConfigLoader.getConfig().getString("settings.format-locale", "en");
        return new DecimalFormat(number % 1 == 0 ? wholeFormat : decimalFormat, new DecimalFormatSymbols(new Locale(localeCode)));
    }

    /**
     * Divides by 1000 while a next suffix exists. With suffixes ["", "k", "M"], 1,500,000 becomes
     * 1500 (index 1) and then 1.5 (index 2), giving "1.50M". With only ["", "k"] the loop stops at
     * "1,500k". An empty suffix list leaves the number undivided and appends nothing.
     */
    public static String formatShortNumber(double number) {
        String[] values = getNumberSuffixes();
        int suffixIndex = 0;
        while (number / SUFFIX_STEP >= 1 && suffixIndex + 1 < values.length) {
            number /= SUFFIX_STEP;
            suffixIndex++;
        }
        DecimalFormat df = getNumberFormat(number);
        return String.format("%s%s", df.format(number), values.length == 0 ? "" : values[suffixIndex]);
    }

    public static double parseNumber(String format) {
        return parseFormattedNumber(format, false);
    }
    /**
     * Every configured suffix is removed wherever it occurs. Lenient mode then keeps only digits
     * and dots, so signs and grouping commas are dropped. Finite values are required.
     */
    public static double parseFormattedNumber(String format, boolean lenientParse) {
        String[] values = getNumberSuffixes();
        String nonSuffix = format;
        for (String s : values) nonSuffix = nonSuffix.replace(s, "");

        double number = Double.parseDouble(lenientParse ? nonSuffix.replaceAll("[^0-9.]", "") : nonSuffix);
        // Double.parseDouble accepts the texts "NaN" and "Infinity", so this rejects them explicitly.
        if (!Double.isFinite(number)) throw new NumberFormatException();

        // The original text is checked, not the stripped one: a plain number with no trailing
        // non-empty suffix is returned unscaled.
        if (Arrays.stream(values).filter(text -> !text.isEmpty()).noneMatch(format::endsWith)) return number; // Multiplier not found, fallback

        // Multiplies by 1000 for each non-empty suffix up to and including the matching one. With
        // ["", "k", "M"], "2.5M" skips "", counts "k", then matches "M", giving 2.5 × 1,000,000.
        // This mirrors formatShortNumber's index when the list starts with an empty entry.
        double multiplier = 1;
        for (String suffix : values) {
            if (suffix.isEmpty()) continue;
            if (format.endsWith(suffix)) {
                multiplier *= SUFFIX_STEP;
                break;
            }
            multiplier *= SUFFIX_STEP;
        }
        return number * multiplier;
    }

    public static String formatDate(long time, boolean includeHours) {
        // Zero is treated as "no timestamp" rather than as the epoch.
        if (time == 0L) return "N/A";

        String dateFormat = ConfigLoader.getConfig().getString("settings.date-format", "dd/MM/yyy");
        String dateFormatTime = ConfigLoader.getConfig().getString("settings.date-format-time", "dd/MM/yyy HH:mm:ss");
        String localeCode = ConfigLoader.getConfig().getString("settings.format-locale", "en");
        SimpleDateFormat dateFormatter = new SimpleDateFormat(includeHours ? dateFormatTime : dateFormat, new Locale(localeCode));
        String zone = ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.date-format-timezone");
        TimeZone timeZone = TimeZone.getTimeZone(zone);
        // An unknown id gives GMT, so the server's zone is used unless GMT itself was set.
        dateFormatter.setTimeZone(timeZone.getID().equals("GMT") && !zone.equals("GMT") ? TimeZone.getDefault() : timeZone);
        return dateFormatter.format(time);
    }

    /**
     * Breaks the time down into whole seconds, then days, hours, minutes and optionally seconds,
     * each step consuming its share. For example, 90,061,000 ms with seconds gives "1 day 1 hour 1
     * minute 1 second". Singular or plural labels come from settings.timer-display, with built-in
     * defaults.
     */
    public static String formatDuration(long millis, boolean includeSeconds) {
        long seconds = millis / 1000L;
        StringBuilder durationString = new StringBuilder();

        FileConfiguration config = ConfigLoader.getConfig();
        ConfigurationSection timerDisplaySection = config == null ? null : config.getConfigurationSection("settings.timer-display");

        seconds = appendDurationPart(durationString, seconds, 60 * 60 * 24L, dayCount -> (dayCount == 1L ? ConfigLoader.getSectionString(timerDisplaySection, "day", "%day% day ") :
                ConfigLoader.getSectionString(timerDisplaySection, "days", "%day% days ")).replace("%day%", String.valueOf(dayCount)));
        seconds = appendDurationPart(durationString, seconds, 60 * 60L, hours -> hours == 0L ? "" : (hours == 1L ? ConfigLoader.getSectionString(timerDisplaySection, "hour", "%hour% hour ") :
                ConfigLoader.getSectionString(timerDisplaySection, "hours", "%hour% hours ")).replace("%hour%", String.valueOf(hours)));
        seconds = appendDurationPart(durationString, seconds, 60L, minutes -> minutes == 0L ? "" : (minutes == 1L ? ConfigLoader.getSectionString(timerDisplaySection, "minute", "%minute% minute ") :
                ConfigLoader.getSectionString(timerDisplaySection, "minutes", "%minute% minutes ")).replace("%minute%", String.valueOf(minutes)));
        if (includeSeconds) appendDurationPart(durationString, seconds, 1L, secondCount -> secondCount == 0L ? "" : (secondCount == 1L ? ConfigLoader.getSectionString(timerDisplaySection, "second", "%second% second ") :
                ConfigLoader.getSectionString(timerDisplaySection, "seconds", "%second% seconds ")).replace("%second%", String.valueOf(secondCount)));
        // The greedy DOTALL match removes only the last space, which is the trailing one left by
        // the final unit's label.
        String result = durationString.toString().replaceFirst("(?s)(.*) ", "$1");
        // This is reached when the input is under a minute and seconds are excluded, or when the
        // input is zero.
        if (result.isEmpty()) // Show 1 minute instead, as there is nothing else
            return ConfigLoader.getSectionString(timerDisplaySection, "minute", "%minute% minute").replace("%minute%", String.valueOf(1)).trim();
        return result;
    }

    /**
     * The appender runs only for a positive count, so zero units add no text even when the lambda
     * lacks a zero check. seconds %= value * divisor equals seconds % divisor here, because value
     * is seconds / divisor.
     */
    private static long appendDurationPart(StringBuilder durationString, long seconds, long divisor, Function<Long, String> appender) {
        long value;
        if ((value = (seconds / divisor)) > 0) {
            durationString.append(appender.apply(value));
            seconds %= value * divisor;
        }
        return seconds;
    }

    public static int parseDuration(String duration) {
        // Every "r" is removed, so "3hr" is read as "3h".
        duration = duration.replace("r", "");
        // Input that is not 1–8 digits followed by one unit letter is read as a plain integer of
        // seconds, or gives -1 when it is not a number.
        if (!duration.matches("\\d{1,8}[ywdhms]")) {
            try {
                return Integer.parseInt(duration); // Integer means seconds
            } catch (Exception exc) {
                return -1; // Not a number
            }
        }
        ConfigurationSection configurationSection = ConfigLoader.getConfig().getConfigurationSection("settings.timer-display");
        List<String> unitList = Arrays.asList(ConfigLoader.getSectionString(configurationSection, "days"),
                ConfigLoader.getSectionString(configurationSection, "hours"),
                ConfigLoader.getSectionString(configurationSection, "minutes"),
                ConfigLoader.getSectionString(configurationSection, "seconds"));

        int multiplier = 1;
        char typeChar = duration.charAt(duration.length() - 1); // The last character is the unit

        for (String id : unitList) { // Match the unit against the configured unit names
            if (!id.startsWith(String.valueOf(typeChar))) continue;
            typeChar = id.charAt(0);
        }
        // The cases deliberately fall through, so the multipliers accumulate: 's' gives 1, 'm' 60,
        // 'h' 3600, 'd' 86,400, 'w' 604,800 and 'y' 52 weeks (31,449,600). The unit letter is
        // stripped before the digits are parsed. The result is in seconds.
        switch (typeChar) {
            case 'y':
                multiplier *= 52;
            case 'w':
                multiplier *= 7;
            case 'd':
                multiplier *= 24;
            case 'h':
                multiplier *= 60;
            case 'm':
                multiplier *= 60;
            case 's':
                duration = duration.substring(0, duration.length() - 1);
                break;
        }
        if (Integer.parseInt(duration) < 0) return -1;
        return multiplier * Integer.parseInt(duration);
    }

    /**
     * When called off the main thread, the method reschedules itself onto it, so the callable
     * always runs on the main thread. A throwing callable is logged at the minor debug level, and
     * the consumer then receives null. The consumer always runs in an async task, so it must not
     * touch main-thread-only API.
     */
    public static <T> void callAsync(Callable<T> callable, Consumer<T> consumer) {
        PluginScheduler<?, ?> pluginScheduler = pluginSupplier.get().getPluginScheduler();
        if (!Bukkit.isPrimaryThread()) { // The callable runs on the main thread
            pluginScheduler.runTask(() -> callAsync(callable, consumer));
            return;
        }
        try {
            T result = null;
            try {
                result = callable.call();
            } catch (Throwable exc) {
                logMinorDebug(exc.getMessage());
            }
            final T finalResult = result;
            // The consumer receives the result asynchronously
            pluginScheduler.runTaskAsync(task -> consumer.accept(finalResult));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static List<String> splitLines(List<String> lines) {
        List<String> messages = new ArrayList<>();
        // Each entry is split on newlines and the pieces are flattened in their original order.
        lines.forEach(text -> messages.addAll(Arrays.asList(text.split("\n"))));
        return messages;
    }

    public static <T, Z> String mapToString(Map<T, Z> map, Function<T, String> keyMap, Function<Z, String> objMap) {
        // Entries become "key:value" joined by commas, with no escaping. Keys or values containing
        // ':' or ',' therefore do not round-trip through stringToMap.
        return map.entrySet().stream().map(entry -> keyMap.apply(entry.getKey()) + ":" + objMap.apply(entry.getValue())).collect(Collectors.joining(","));
    }

    public static <T, Z> Map<T, Z> stringToMap(String string, Function<String, T> keyMap, Function<String, Z> objMap) {
        Map<T, Z> map = new HashMap<>();
        // An empty map is written as the empty string.
        if (string.isEmpty()) return map;
        // Each entry uses only the first two ':' parts. A repeated key keeps its last value,
        // because HashMap.put overwrites.
        for (String s : string.split(",")) {
            String[] split = s.split(":");
            map.put(keyMap.apply(split[0]), objMap.apply(split[1]));
        }
        return map;
    }

    public static List<String> splitCommaList(String list) {
        if (list == null || list.isEmpty()) return new ArrayList<>();
        // The separator is exactly ", ", so "a,b" stays a single element.
        return Arrays.stream(list.split(", ")).collect(Collectors.toList());
    }

    public static List<Integer> parseRange(String rangeStr) {
        if (rangeStr == null) return Collections.emptyList();
        String[] range = rangeStr.split("-");
        // Ends are inclusive: "3-5" gives [3, 4, 5], and "7" reuses its only part as the end,
        // giving [7]. A non-numeric or missing start becomes -1 with an end of -2, giving an empty
        // list. For example, "-5" has an empty first part, so it also yields nothing.
        return IntStream.range(NumberUtils.toInt(range[0], -1),
                NumberUtils.toInt(range[range.length == 2 && !range[0].isEmpty() ? 1 : 0], -2) + 1).boxed().collect(Collectors.toList());
    }

    public static String nullToEmpty(String str) {
        if (str == null) return "";
        return str;
    }

    public static String capitalizeWords(String text) {
        // Underscores become spaces and everything is lowercased; then the first letter and each
        // letter after a space are uppercased, so "DIAMOND_SWORD" becomes "Diamond Sword". The
        // loop ends when no further space exists or a space is the last character.
        StringBuilder capitalized = new StringBuilder(text.replace("_", " ").toLowerCase());
        int from = 0;
        do {
            capitalized.replace(from, from + 1, capitalized.substring(from, from + 1).toUpperCase());
            from = capitalized.indexOf(" ", from) + 1;
        } while (from > 0 && from < capitalized.length());
        return capitalized.toString();
    }

    public static void sendActionBar(Player player, String message) {
        try {
            // Servers without the Spigot action-bar API throw here, and the message is sent as
            // ordinary chat instead.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ColorFormatter.colorize(message)));
        } catch (Throwable e) {
            player.sendMessage(ColorFormatter.colorize(message));
        }
    }

    public static String hashFile(File file) {
        try {
            // Returns the hex SHA-256 of the file's bytes, or null when the file cannot be read.
            return Files.asByteSource(file).hash(Hashing.sha256()).toString();
        } catch (Exception exc) {
            return null;
        }
    }
}
