// Stand-in for the Bukkit API: the kinds of value a data container holds (text only here).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
