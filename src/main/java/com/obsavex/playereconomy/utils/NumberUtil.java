/*
 * Parses numbers from strings through EconomyUtils.parseFormattedNumber, which yields a double;
 * the int and long variants truncate it with a cast. The overloads taking a default return it for
 * null input or a NumberFormatException, while the ...Value overloads let that exception through.
 * The fallback flag is forwarded unchanged, and every overload without it passes false. isNumeric
 * and extractDigits are plain digit checks that don't use that parser.
 */
package com.obsavex.playereconomy.utils;

public class NumberUtil {

    public static int parseInt(String s, int def) {
        return parseInt(s, def, false);
    }

    public static double parseDouble(String s, double def) {
        return parseDouble(s, def, false);
    }

    public static long parseLong(String s, long def) {
        return parseLong(s, def, false);
    }

    public static int parseInt(String s, int def, boolean fallback) {
        if (s == null) return def;
        try {
            return parseIntValue(s, fallback);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static double parseDouble(String s, double def, boolean fallback) {
        if (s == null) return def;
        try {
            return evaluateDouble(s, fallback);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static long parseLong(String s, long def, boolean fallback) {
        if (s == null) return def;
        try {
            return parseLongValue(s, fallback);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static int parseIntValue(String string) {
        return parseIntValue(string, false);
    }

    public static double parseDoubleValue(String string) {
        return evaluateDouble(string, false);
    }

    public static long parseLongValue(String string) {
        return parseLongValue(string, false);
    }

    public static int parseIntValue(String string, boolean fallback) {
        // A narrowing cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values beyond
        // the int range clamp to its limits, and NaN becomes 0.
        return (int) EconomyUtils.parseFormattedNumber(string, fallback);
    }

    public static double evaluateDouble(String string, boolean fallback) {
        return EconomyUtils.parseFormattedNumber(string, fallback);
    }

    public static long parseLongValue(String string, boolean fallback) {
        return (long) EconomyUtils.parseFormattedNumber(string, fallback);
    }

    /**
     * This accepts only digit characters, so "-5", "1.5" and "" are all false. Character.isDigit
     * also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String string) {
        if (string == null || string.length() == 0) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int extractDigits(String in) {
        // Every non-digit is dropped first, so "a1b2" gives 12 and "-5" gives 5. Input with no
        // digits, or more digits than an int holds, throws NumberFormatException.
        return Integer.parseInt(in.replaceAll("\\D+", ""));
    }
}
