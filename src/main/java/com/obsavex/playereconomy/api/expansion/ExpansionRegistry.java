package com.obsavex.playereconomy.api.expansion;

import java.util.List;

/**
 * The expansions a plugin has registered.
 */
public interface ExpansionRegistry {

    /**
     * @return the registered expansion of this type, or null when there is none
     */
    <T> T getExpansion(Class<T> type);

    /**
     * @return every registered expansion of this type
     */
    <T> List<T> getExpansions(Class<T> type);

    /**
     * Stops every expansion and starts again those whose hooked plugin is present.
     */
    void reloadExpansions();
}
