// Stand-in for the Bukkit API: an RGB colour (leather armour dye).
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) throw new IllegalArgumentException("Color out of range: " + red + ", " + green + ", " + blue);
        return new Color(red << 16 | green << 8 | blue);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Color && ((Color) o).rgb == this.rgb; }
    /**
     * The hash is just the packed RGB value, unlike Bukkit, which mixes in the class's hash code.
     */
    @Override
    public int hashCode() { return this.rgb; }
    @Override
    public String toString() { return "Color:[rgb0x" + Integer.toHexString(this.rgb).toUpperCase() + "]"; }
}
