// Stand-in for the outside plug-ins Vault and PlaceholderAPI: present and enabled; their APIs are the stand-in classes net.milkbowl.vault.* and me.clip.placeholderapi.*.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public final class BuiltInPlugin extends JavaPlugin {
}
