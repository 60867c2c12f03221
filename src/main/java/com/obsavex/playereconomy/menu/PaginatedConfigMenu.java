/*
 * Builds a paged menu from a ConfigurationSection. The constructor turns config into rows, title
 * and excluded slots for PaginationMenuAdapter, and open only proceeds once canOpen from
 * ConfigurableMenu allows it. Clicks on the configured previous-page or next-page slots turn the
 * page, and any other click goes to the adapter.
 */
package com.obsavex.playereconomy.menu;

import com.obsavex.olziemenu.OlzieMenu;
import com.obsavex.olziemenu.framework.menu.FrameworkMenu;
import com.obsavex.olziemenu.framework.menu.PaginationMenuAdapter;
import com.obsavex.playereconomy.utils.ItemMetaUtil;
import com.obsavex.playereconomy.utils.NumberUtil;
import com.obsavex.playereconomy.utils.text.ColorFormatter;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public abstract class PaginatedConfigMenu extends PaginationMenuAdapter implements ConfigurableMenu {

    private final boolean enabled;
    protected ConfigurationSection section;

    public PaginatedConfigMenu(ConfigurationSection section) {
        // size is in slots and becomes rows, so 54 gives 6 and 20 rounds down to 2. Each
        // blacklisted-slots entry goes through NumberUtil.parseInt, and any result below zero is
        // dropped.
        super(section.getInt("size", 9) / 9, ColorFormatter.color(section.getString("title", "")), section.getStringList("blacklisted-slots").stream().map(s -> NumberUtil.parseInt(s, -1)).filter(i -> i >= 0).collect(Collectors.toList()), OlzieMenu.getInstance());

        this.enabled = section.getBoolean("enabled", true);
        this.section = section;
        // show-needed-page-items is false when absent and is stored as a data tag on the adapter's
        // cached menu.
        this.cachedMenu.setDataTag("needed_page_items", section.getBoolean("show-needed-page-items"));
    }

    /**
     * Check if the menu is enabled
     * @return true if the menu is enabled, false otherwise
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public ConfigurationSection getSection() {
        return this.section;
    }

    public FrameworkMenu open(Player player) {
        // The cast selects the Function overload, so this path also goes through the canOpen check
        // below.
        return this.open(player, (Function<String, String>) null);
    }

    @Override
    public FrameworkMenu open(Player player, Function<String, String> handler) {
        // Returns null, without opening anything, when an open requirement fails.
        if (!this.canOpen(player)) return null;
        return super.open(player, handler);
    }

    @Override
    public boolean onMenuClick(InventoryClickEvent event, FrameworkMenu storedMenu) {
        int slot = event.getSlot();
        Player player = (Player) event.getWhoClicked();
        // Page buttons are checked before the adapter sees the click; a slot listed under both
        // previous-page and next-page only goes back a page.
        if (ItemMetaUtil.loadItems(this.section, "clickable-items.previous-page.slot").contains(slot)) {
            this.previousPage(player);
            return true;
        }
        if (ItemMetaUtil.loadItems(this.section, "clickable-items.next-page.slot").contains(slot)) {
            this.nextPage(player);
            return true;
        }
        return super.onMenuClick(event, storedMenu);
    }

}
