// Stand-in for BlueMap's Color: red, green, blue and an alpha from 0 to 1, written as #RRGGBBAA.
package de.bluecolored.bluemap.api.math;

public final class Color {
    private final int red;
    private final int green;
    private final int blue;
    private final float alpha;

    public Color(int red, int green, int blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public Color(int rgb, float alpha) {
        this((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
    }

    /**
     * Parses "#RGB", "#RGBA", "#RRGGBB" or "#RRGGBBAA" (the '#' may be left out); throws for
     * anything else.
     */
    public Color(String hex) {
        this(Long.parseLong(rgbaDigits(hex), 16));
    }

    private Color(long rgba) {
        this((int) (rgba >> 24) & 0xFF, (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF, (rgba & 0xFF) / 255.0f);
    }

    /**
     * The eight hex digits RRGGBBAA; a colour written without alpha is opaque.
     */
    private static String rgbaDigits(String hex) {
        String digits = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
        if (digits.length() == 3 || digits.length() == 4) {
            digits = digits.replaceAll("(.)", "$1$1");
        }
        if (digits.length() == 6) {
            digits += "FF";
        }
        if (digits.length() != 8) {
            throw new IllegalArgumentException("Not a colour: " + hex);
        }
        return digits;
    }

    @Override
    public String toString() {
        return String.format("#%02X%02X%02X%02X", red, green, blue, Math.round(alpha * 255));
    }
}
