// Stand-in for Paper's Particle: the dust particle and its options.
package org.bukkit;

public enum Particle {
    DUST;

    public record DustOptions(Color color, float size) {
        public Color getColor() {
            return color;
        }
    }
}
