// Stand-in for BlueMap's BlueMapMap: one web map and its marker sets by id, kept in memory.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BlueMapMap {
    private final String id;
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    public BlueMapMap(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
