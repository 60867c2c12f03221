/*
 * Defines two debug levels; fromString returns null for null or unmatched names.
 */
package com.obsavex.playereconomy.utils;

public enum DebugLevel {

    MINOR, MAJOR;

    public static DebugLevel fromString(String key) {
        try {
            return DebugLevel.valueOf(key);
        } catch (Throwable ex) {
            return null;
        }
    }
}
