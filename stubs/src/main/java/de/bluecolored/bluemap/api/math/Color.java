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
        this(parse(hex), parseAlpha(hex));
    }

    private static String digits(String hex) {
        String digits = hex.trim().startsWith("#") ? hex.trim().substring(1) : hex.trim();
        if (digits.length() == 3 || digits.length() == 4) {
            digits = digits.replaceAll("(.)", "$1$1");
        }
        if (digits.length() != 6 && digits.length() != 8) {
            throw new IllegalArgumentException("Not a colour: " + hex);
        }
        return digits;
    }

    private static int parse(String hex) {
        return Integer.parseInt(digits(hex).substring(0, 6), 16);
    }

    private static float parseAlpha(String hex) {
        String digits = digits(hex);
        return digits.length() == 8 ? Integer.parseInt(digits.substring(6), 16) / 255.0f : 1.0f;
    }

    @Override
    public String toString() {
        return String.format("#%02X%02X%02X%02X", red, green, blue, Math.round(alpha * 255));
    }
}
