package com.obsavex.playereconomy.compat.nms.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.bukkit.Bukkit;

/**
 * Finds server internals by reflection. Every lookup gives null where nothing is found.
 */
public class Reflection {

    /**
     * "org.bukkit.craftbukkit.v1_12_R1" on servers with versioned packages, "org.bukkit.craftbukkit"
     * on newer ones.
     */
    private static String craftPackage() {
        return Bukkit.getServer().getClass().getPackage().getName();
    }

    public static Class<?> getCraftClass(String name) {
        try {
            return Class.forName(craftPackage() + "." + name);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries "net.minecraft.server.v1_12_R1." + legacyName on servers with versioned packages, then
     * "net.minecraft." + modernName.
     */
    public static Class<?> getNmsClass(String legacyName, String modernName) {
        try {
            String version = craftPackage().substring(craftPackage().lastIndexOf('.') + 1);
            if (version.startsWith("v")) return Class.forName("net.minecraft.server." + version + "." + legacyName);
        } catch (Throwable ignored) {
            // Not versioned as expected: the modern name is tried below.
        }
        try {
            return Class.forName("net.minecraft." + modernName);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The first instance method of the class or its superclasses with this return type and exactly
     * these parameter types.
     */
    public static Method findMethod(Class<?> clazz, Class<?> returnType, Class<?>... params) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != returnType
                        || !Arrays.equals(method.getParameterTypes(), params)) continue;
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * The first instance field of the class or its superclasses of this type.
     */
    public static Field findField(Class<?> clazz, Class<?> type) {
        if (type == null) return null;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType() != type) continue;
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
