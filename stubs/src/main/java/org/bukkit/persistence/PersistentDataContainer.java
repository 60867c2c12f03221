// Stand-in for the Bukkit API: typed values stored on an item under namespaced keys.
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** True when the key holds a value of this type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    /** The value, or null when absent or of another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
    /** A copy of the keys. */
    Set<NamespacedKey> getKeys();
}
