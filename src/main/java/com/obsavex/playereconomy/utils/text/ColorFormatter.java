package com.obsavex.playereconomy.utils.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Turns {@code &} colour codes and {@code &#RRGGBB} hex colours into the server's section-sign
 * codes.
 */
public class ColorFormatter {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern STRIP_PATTERN = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");
    private static final String LEGACY_CODES = "0123456789abcdefklmnorx";
    private static ColorFormatter instance;

    private final boolean hexSupported;

    private ColorFormatter(boolean hexSupported) {
        this.hexSupported = hexSupported;
    }

    public static ColorFormatter getInstance() {
        if (instance == null) {
            instance = new ColorFormatter(isHexVersion());
        }
        return instance;
    }

    /**
     * Hex colours arrived with 1.16: "1.20.4-R0.1-SNAPSHOT" supports them, "1.12.2-R0.1-SNAPSHOT"
     * does not. Without a server to ask, hex is taken as unsupported.
     */
    private static boolean isHexVersion() {
        try {
            String[] parts = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
            int major = Integer.parseInt(parts[0]);
            return major > 1 || Integer.parseInt(parts[1]) >= 16;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isHexSupported() {
        return this.hexSupported;
    }

    /**
     * "&#ff0000Hi &lthere" gives "§x§f§f§0§0§0§0Hi §lthere" where hex is supported; elsewhere the
     * hex codes are dropped and the text keeps its legacy codes.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        boolean hex = getInstance().isHexSupported();
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder();
            if (hex) {
                replacement.append("\u00a7x");
                for (char c : matcher.group(1).toLowerCase().toCharArray()) replacement.append('\u00a7').append(c);
            }
            matcher.appendReplacement(builder, replacement.toString());
        }
        matcher.appendTail(builder);
        char[] chars = builder.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && LEGACY_CODES.indexOf(Character.toLowerCase(chars[i + 1])) != -1) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : STRIP_PATTERN.matcher(text).replaceAll("");
    }
}
