// Stand-in for BlueMap's Shape: a polygon in the x/z plane, as its corner points.
package de.bluecolored.bluemap.api.math;

import java.util.List;

public final class Shape {
    private final List<double[]> points;

    private Shape(List<double[]> points) {
        this.points = points;
    }

    public static Shape createRect(double x1, double z1, double x2, double z2) {
        return new Shape(List.of(new double[] {x1, z1}, new double[] {x2, z1}, new double[] {x2, z2}, new double[] {x1, z2}));
    }

    public List<double[]> getPoints() {
        return points;
    }
}
