package com.obsavex.playereconomy.utils.updater;

import com.obsavex.playereconomy.PlayerEconomy;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Asks the update host which version of the plugin is published and announces a different one.
 */
public class UpdateChecker {

    private final PlayerEconomy plugin;
    private final int resourceId;
    private final String message;
    private final Consumer<String> callback;

    /**
     * @param file       the plugin's jar; the update is only announced, the jar is not replaced
     * @param message    logged when another version is published, with %new% and %current%
     * @param callback   given the published version when it differs; may be null
     */
    public UpdateChecker(PlayerEconomy plugin, File file, int resourceId, String message, Consumer<String> callback) {
        this.plugin = plugin;
        this.resourceId = resourceId;
        this.message = message;
        this.callback = callback;
    }

    public void check() {
        this.plugin.getPluginScheduler().runTaskAsync(task -> {
            String url = System.getProperty("playereconomy.update-url", "https://api.plugin-updates.example/legacy/update.php?resource=") + this.resourceId;
            // The first line of the answer is the published version.
            try (Scanner scanner = new Scanner(ConfigLoader.openConnection(new URL(url)).getInputStream())) {
                String latest = scanner.hasNextLine() ? scanner.nextLine().trim() : "";
                String current = this.plugin.getDescription().getVersion();
                if (latest.isEmpty() || latest.equals(current)) return;
                EconomyUtils.logInfo(EconomyUtils.formatMessage(null, this.message.replace("%new%", latest).replace("%current%", current)));
                if (this.callback != null) this.callback.accept(latest);
            } catch (IOException exc) {
                EconomyUtils.logInfo("Cannot check for updates: " + exc.getMessage());
            }
        });
    }
}
