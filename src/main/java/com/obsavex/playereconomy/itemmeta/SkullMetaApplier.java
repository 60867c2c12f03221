/*
 * Gives a skull meta an owner by name and optionally a custom texture. The owner goes through the
 * player profile API, falling back to setOwner where that fails. The texture is stored as a
 * "textures" property on a new GameProfile, which is injected into the meta by reflection through
 * setProfile or, failing that, the profile field, wrapped in a ResolvableProfile when that class
 * exists.
 */
package com.obsavex.playereconomy.itemmeta;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullMetaApplier extends MetaApplier<SkullMeta> {

    // Only present on newer servers, where the skull profile is wrapped in a ResolvableProfile
    private static Constructor<?> resolvableProfileConstructor;

    static {
        try {
            // The lookup fails where the class is absent, leaving the constructor null, which
            // later selects plain GameProfile handling.
            resolvableProfileConstructor = Class.forName("net.minecraft.world.item.component.ResolvableProfile").getConstructor(GameProfile.class);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public Class<SkullMeta> getMetaType() {
        return SkullMeta.class;
    }

    @Override
    public ItemMeta apply(ApplyContext ctx, SkullMeta meta, ConfigurationSection section) {
        String owner = ConfigLoader.getSectionString(section, "owner");
        if (!owner.isEmpty()) {
            try {
                // Both branches pass the owner through the name mapper when the context has one.
                meta.setOwnerProfile(Bukkit.createPlayerProfile(ctx != null && ctx.nameMapper != null ? ctx.nameMapper.apply(owner) : owner));
            } catch (Throwable t) {
                meta.setOwner(ctx != null && ctx.nameMapper != null ? ctx.nameMapper.apply(owner) : owner);
            }
        }

        String texture = ConfigLoader.getSectionString(section, "texture");
        if (texture.isEmpty()) return meta;

        EconomyUtils.logMinorDebug("Setting texture to " + texture);

        if (ctx != null) {
            // Clearing the flag stops BaseMetaApplier from adding its tag to this item.
            ctx.tagItem = false;
        }

        // The random UUID and empty name make a profile that exists only to carry the texture
        // property.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "");
        profile.getProperties().put("textures", new Property("textures", ctx != null && ctx.nameMapper != null ? ctx.nameMapper.apply(texture) : texture));

        try {
            // setProfile's parameter type follows the constructor lookup: ResolvableProfile when
            // it loaded, GameProfile otherwise, and the argument is wrapped to match.
            Method m = meta.getClass().getDeclaredMethod("setProfile", resolvableProfileConstructor == null ? GameProfile.class : resolvableProfileConstructor.getDeclaringClass());
            m.setAccessible(true);
            m.invoke(meta, resolvableProfileConstructor == null ? profile : resolvableProfileConstructor.newInstance(profile));
        } catch (Exception ex) {
            try {
                // If the method lookup or call fails, the GameProfile goes straight into a field
                // named "profile"; if that also fails the meta keeps no texture.
                Field profileField = meta.getClass().getDeclaredField("profile");
                profileField.setAccessible(true);
                profileField.set(meta, profile);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        return meta;
    }
}
