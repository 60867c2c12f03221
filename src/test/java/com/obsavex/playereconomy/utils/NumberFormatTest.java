/*
 * Checks the number and duration handling of EconomyUtils, PlayerUtils and NumberUtil against the
 * bundled default config. Before each test the default config.yml is parsed and installed as the
 * cached "config" entry in a fresh ConfigLoader cache. Settings a test changes with config.set are
 * therefore read by the code under test, and they are reset for the next test.
 */
package com.obsavex.playereconomy.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The number and duration rules of EconomyUtils, read against the default config.yml.
 */
class NumberFormatTest {

    private YamlConfiguration config;

    @BeforeEach
    void loadDefaults() throws Exception {
        this.config = new YamlConfiguration();
        // Reads the file from the test class path; if the resource is missing, getResourceAsStream
        // gives null and the reader constructor throws.
        this.config.load(new InputStreamReader(getClass().getResourceAsStream("/configuration/config.yml"), StandardCharsets.UTF_8));
        // A new map each time drops whatever an earlier test cached.
        ConfigLoader.configCache = new ConcurrentHashMap<>();
        ConfigLoader.configCache.put("config", new ConfigLoader.ConfigEntry(null, null, this.config));
    }

    @Test
    void formatsWholeAndDecimalNumbersByLocale() {
        // The default locale groups thousands with commas; whole numbers keep no decimals, while
        // fractions get two, rounded, as 1234567.891 shows.
        assertEquals("1,500", EconomyUtils.formatNumber(1500));
        assertEquals("12.50", EconomyUtils.formatNumber(12.5));
        assertEquals("1,234,567.89", EconomyUtils.formatNumber(1234567.891));
        this.config.set("settings.format-locale", "de");
        // With de the separators swap, giving a dot for thousands and a comma for decimals.
        assertEquals("1.500", EconomyUtils.formatNumber(1500));
        assertEquals("12,50", EconomyUtils.formatNumber(12.5));
    }

    @Test
    void shortFormScalesBySuffix() {
        this.config.set("settings.number-format-short", true);
        // 1500 is 1.5 thousands, shown with two decimals; 2,000,000 is a whole number of millions,
        // so it shows none; and 999 stays below the first suffix.
        assertEquals("1.50k", EconomyUtils.formatNumber(1500));
        assertEquals("2m", EconomyUtils.formatNumber(2_000_000));
        assertEquals("999", EconomyUtils.formatNumber(999));
        // Past the last suffix the number stays in that suffix.
        assertEquals("5,000b", EconomyUtils.formatNumber(5e12));
        // The plain form is kept where the caller asks for it.
        assertEquals("1,500", EconomyUtils.formatNumberMaybeShort(1500, false));
        this.config.set("settings.number-format-short-suffix", List.of());
        // With no suffixes, the short form falls back to the plain number.
        assertEquals("1,500", EconomyUtils.formatShortNumber(1500));
    }

    @Test
    void parsesSuffixesAndRejectsNonNumbers() {
        assertEquals(1500, EconomyUtils.parseNumber("1.5k"));
        assertEquals(2_000_000, EconomyUtils.parseNumber("2m"));
        assertEquals(3e9, EconomyUtils.parseNumber("3b"));
        assertEquals(42.25, EconomyUtils.parseNumber("42.25"));
        assertEquals(1500, EconomyUtils.parseFormattedNumber("$1,500", true));
        // parseNumber accepts no grouping commas and refuses NaN and Infinity, while
        // parseFormattedNumber with true accepted a currency sign and commas above.
        assertThrows(NumberFormatException.class, () -> EconomyUtils.parseNumber("1,500"));
        assertThrows(NumberFormatException.class, () -> EconomyUtils.parseNumber("NaN"));
        assertThrows(NumberFormatException.class, () -> EconomyUtils.parseNumber("Infinity"));
        // A fifth suffix is 10^12, past int.
        this.config.set("settings.number-format-short-suffix", List.of("", "k", "m", "b", "t"));
        assertEquals(1e12, EconomyUtils.parseNumber("1t"));
    }

    @Test
    void parsesAmountsAsCommandsDo() {
        assertEquals(25.0, PlayerUtils.parseAmount("all", 25.0, true));
        // all gives the maximum and half gives half of it; with no maximum, half gives null, as
        // does any word that is not a number.
        assertEquals(12.5, PlayerUtils.parseAmount("half", 25.0, true));
        assertEquals(1500.0, PlayerUtils.parseAmount("1.5k", null, true));
        assertNull(PlayerUtils.parseAmount("half", null, true));
        assertNull(PlayerUtils.parseAmount("ten", null, true));
        // Without decimals the amount is cut to a whole number.
        assertEquals(2.0, PlayerUtils.parseAmount("2.9", null, false));
        // Text that cannot be read as a number, and null, give the fallback.
        assertEquals(7, NumberUtil.parseInt("abc", 7));
        assertEquals(7, NumberUtil.parseInt(null, 7));
    }

    @Test
    void formatsDurations() {
        // 90,061,000 ms is 90,061 s, or 86,400 + 3,600 + 60 + 1, one of each unit; true makes the
        // seconds show.
        assertEquals("1 day 1 hour 1 minute 1 second", EconomyUtils.formatDuration(90_061_000L, true));
        // Without seconds, the 59 seconds are dropped and the zero minutes are left out.
        assertEquals("2 days 3 hours", EconomyUtils.formatDuration((2 * 86_400 + 3 * 3600 + 59) * 1000L, false));
        assertEquals("5 minutes 30 seconds", EconomyUtils.formatDuration(330_000L, true));
        // Nothing to show reads as one minute.
        assertEquals("1 minute", EconomyUtils.formatDuration(0L, true));
        assertEquals("1 minute", EconomyUtils.formatDuration(30_000L, false));
    }

    @Test
    void parsesDurations() {
        // A bare number counts as seconds and units multiply it, so 2w is 14 x 86,400 = 1,209,600
        // and 1y is 52 weeks of 604,800 = 31,449,600.
        assertEquals(90, EconomyUtils.parseDuration("90"));
        assertEquals(45, EconomyUtils.parseDuration("45s"));
        assertEquals(600, EconomyUtils.parseDuration("10m"));
        assertEquals(7200, EconomyUtils.parseDuration("2hr"));
        assertEquals(86_400, EconomyUtils.parseDuration("1d"));
        assertEquals(1_209_600, EconomyUtils.parseDuration("2w"));
        assertEquals(31_449_600, EconomyUtils.parseDuration("1y"));
        // An unknown unit or a plain word gives -1 instead of throwing.
        assertEquals(-1, EconomyUtils.parseDuration("5x"));
        assertEquals(-1, EconomyUtils.parseDuration("soon"));
    }
}
