// Stand-in for Mojang's authlib: a game profile with its properties (skull textures).
package com.mojang.authlib;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.properties.Property;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return this.id; }
    public String getName() { return this.name; }
    /**
     * Real authlib returns its PropertyMap type here; this stub returns a plain Guava multimap.
     */
    public Multimap<String, Property> getProperties() { return this.properties; }
}
