// Stand-in for the Bukkit API: one coloured layer of a banner.
package org.bukkit.block.banner;

import org.bukkit.DyeColor;

public record Pattern(DyeColor color, PatternType pattern) {
}
