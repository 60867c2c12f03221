package com.obsavex.playereconomy.utils;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's bStats metrics.
 */
public final class PluginMetrics {

    private PluginMetrics() {
    }

    public static final class Registrar {

        private Registrar() {
        }

        /**
         * Starts bStats for the plugin; the consumer adds its charts.
         */
        public static void register(JavaPlugin plugin, int pluginId, Consumer<Metrics> charts) {
            charts.accept(new Metrics(plugin, pluginId));
        }
    }

    /**
     * A number reported each time.
     */
    public static class IntegerChart extends SingleLineChart {

        public IntegerChart(String chartId, Callable<Integer> value) {
            super(chartId, value);
        }
    }

    /**
     * A value whose share among servers is shown.
     */
    public static class StringChart extends SimplePie {

        public StringChart(String chartId, Callable<String> value) {
            super(chartId, value);
        }
    }
}
