// Stand-in for the Bukkit API: a namespace:key identifier (lower-cased and checked like Bukkit's).
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    /**
     * Unlike Bukkit, this stub puts no limit on the length of the combined namespace and key.
     */
    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !namespace.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    /** The plug-in's lower-cased name is the namespace. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin == null ? null : plugin.getName().toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey && o.toString().equals(this.toString()); }
    @Override
    public int hashCode() { return this.toString().hashCode(); }
    @Override
    public String toString() { return this.namespace + ":" + this.key; }
}
