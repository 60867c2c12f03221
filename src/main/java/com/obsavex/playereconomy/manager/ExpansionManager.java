package com.obsavex.playereconomy.manager;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.api.expansion.ExpansionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

/**
 * Keeps one expansion of each class; registering another of the same class replaces it. An
 * expansion starts once the plugin is registered, has left its load and the plugin it hooks is
 * enabled.
 */
public class ExpansionManager implements ExpansionRegistry {

    private final Map<Class<?>, Expansion> expansions = Collections.synchronizedMap(new LinkedHashMap<>());
    private PluginBase plugin;
    /**
     * True while the plugin loads: hooked plugins are not enabled yet, so nothing starts.
     */
    private boolean loading = true;

    /**
     * Loads the expansions of the plugin's registry. While the plugin loads (true), they are kept
     * until this is called again with false, which starts each whose hooked plugin is enabled.
     */
    public static void loadExpansions(boolean loading, PluginBase plugin) {
        ExpansionManager registry = (ExpansionManager) plugin.getExpansionRegistry();
        registry.loading = loading;
        registry.reloadExpansions();
    }

    public void registerExpansion(Expansion expansion) {
        Expansion previous = this.expansions.put(expansion.getClass(), expansion);
        if (previous != null) this.stop(previous);
        this.start(expansion);
    }

    /**
     * The plugin that owns the expansions; they start under it.
     */
    public void registerPlugin(PluginBase plugin) {
        this.plugin = plugin;
        this.reloadExpansions();
    }

    @Override
    public <T> T getExpansion(Class<T> type) {
        Expansion expansion = this.expansions.get(type);
        if (expansion != null) return type.cast(expansion);
        List<T> expansions = this.getExpansions(type);
        return expansions.isEmpty() ? null : expansions.get(0);
    }

    @Override
    public <T> List<T> getExpansions(Class<T> type) {
        return this.snapshot().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    @Override
    public void reloadExpansions() {
        this.snapshot().forEach(expansion -> {
            this.stop(expansion);
            this.start(expansion);
        });
    }

    public void shutdownExpansions() {
        this.snapshot().forEach(this::stop);
    }

    private List<Expansion> snapshot() {
        synchronized (this.expansions) {
            return new ArrayList<>(this.expansions.values());
        }
    }

    private void start(Expansion expansion) {
        if (this.loading || this.plugin == null || expansion.started || !expansion.isEnabled()) return;
        expansion.enable(this.plugin);
        expansion.started = true;
    }

    private void stop(Expansion expansion) {
        if (!expansion.started) return;
        expansion.started = false;
        expansion.disable();
    }

    /**
     * Adds to the plugin what another plugin offers; enabled while that plugin is.
     */
    public abstract static class Expansion {

        private final String hookedPlugin;
        private boolean started;

        protected Expansion(String hookedPlugin) {
            this.hookedPlugin = hookedPlugin;
        }

        public boolean isEnabled() {
            return Bukkit.getPluginManager().isPluginEnabled(this.hookedPlugin);
        }

        /**
         * Starts what the expansion adds. Nothing to start by default.
         */
        protected void enable(PluginBase plugin) {
        }

        /**
         * Stops what enable started.
         */
        protected void disable() {
        }
    }
}
