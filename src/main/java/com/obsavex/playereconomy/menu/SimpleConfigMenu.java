package com.obsavex.playereconomy.menu;

import com.obsavex.olziemenu.OlzieMenu;
import com.obsavex.olziemenu.framework.menu.FrameworkMenu;
import com.obsavex.olziemenu.framework.menu.MenuAdapter;
import com.obsavex.playereconomy.utils.text.ColorFormatter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public abstract class SimpleConfigMenu extends MenuAdapter implements ConfigurableMenu {

    private final boolean enabled;
    protected ConfigurationSection section;

    public SimpleConfigMenu(ConfigurationSection section) {
        // The configured size is in slots and is passed on as rows: 27 gives 3, and a leftover
        // such as 20 rounds down to 2. A null section gives 1 row.
        super(section == null ? 1 : section.getInt("size", 9) / 9, ColorFormatter.color(section == null ? "" : section.getString("title", "")), OlzieMenu.getInstance());
        // A null section always leaves the menu disabled.
        this.enabled = section != null && section.getBoolean("enabled", true);
        this.section = section;
    }

    /**
     * Check if the menu is enabled
     * @return true if the menu is enabled, false otherwise
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Gets the section for this menu.
     * @return the section
     */
    public ConfigurationSection getSection() {
        return this.section;
    }

    @Override
    public FrameworkMenu open(Player player) {
        // Open requirements and their commands run before the menu is shown. Null means the player
        // was denied.
        if (!this.canOpen(player)) return null;
        return super.open(player);
    }

}
