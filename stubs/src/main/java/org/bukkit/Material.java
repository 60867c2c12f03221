// Stand-in for the Bukkit API: a modest set of item and block types with their stack sizes.
package org.bukkit;

public enum Material {
    /**
     * AIR takes the default stack size of 64 in this stub, unlike Bukkit, where AIR's maximum
     * stack size is 0.
     */
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, CHEST, BARRIER, BEDROCK,
    GOLD_BLOCK, IRON_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK,
    PAPER, BOOK, WRITABLE_BOOK(1), WRITTEN_BOOK(16), NAME_TAG, STICK, FEATHER, APPLE, BREAD,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, GOLD_NUGGET, COAL, SUNFLOWER, CLOCK, COMPASS,
    ARROW, TIPPED_ARROW, ENDER_PEARL(16), SNOWBALL(16), EGG(16), OAK_SIGN(16), BUCKET(16),
    DIAMOND_SWORD(1), IRON_SWORD(1), GOLDEN_SWORD(1), DIAMOND_PICKAXE(1), BOW(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1),
    POTION(1), SPLASH_POTION(1), LINGERING_POTION(1),
    PLAYER_HEAD, SKELETON_SKULL,
    WHITE_BANNER(16), RED_BANNER(16), BLUE_BANNER(16), BLACK_BANNER(16), GREEN_BANNER(16), YELLOW_BANNER(16),
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE;

    private final int maxStack;

    Material() {
        this(64);
    }

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() { return this.maxStack; }

    /** The material with this exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
