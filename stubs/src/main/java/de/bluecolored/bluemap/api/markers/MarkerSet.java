// Stand-in for BlueMap's MarkerSet: a labelled group of markers by id.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MarkerSet {
    /**
     * Only ShapeMarker values here; BlueMap's MarkerSet holds any Marker.
     */
    private final Map<String, ShapeMarker> markers = new LinkedHashMap<>();
    private String label;

    public MarkerSet(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Map<String, ShapeMarker> getMarkers() {
        return markers;
    }

    public void put(String id, ShapeMarker marker) {
        markers.put(id, marker);
    }

    public ShapeMarker remove(String id) {
        return markers.remove(id);
    }
}
