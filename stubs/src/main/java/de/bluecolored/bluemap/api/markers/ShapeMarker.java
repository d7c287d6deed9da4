// Stand-in for BlueMap's ShapeMarker: a flat shape at a height, with fill and line colours.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public final class ShapeMarker {
    private final String label;
    private final Shape shape;
    private final float shapeY;
    /**
     * Colours stay null and the line width 0 until set in this stub; BlueMap's ShapeMarker starts
     * with defaults.
     */
    private Color fillColor;
    private Color lineColor;
    private int lineWidth;
    private boolean depthTestEnabled = true;

    public ShapeMarker(String label, Shape shape, float shapeY) {
        this.label = label;
        this.shape = shape;
        this.shapeY = shapeY;
    }

    public String getLabel() {
        return label;
    }

    public Shape getShape() {
        return shape;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setDepthTestEnabled(boolean depthTestEnabled) {
        this.depthTestEnabled = depthTestEnabled;
    }
}
