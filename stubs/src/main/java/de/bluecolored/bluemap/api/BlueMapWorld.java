// Stand-in for BlueMap's BlueMapWorld: a world and the maps drawn of it.
package de.bluecolored.bluemap.api;

import java.util.List;

public final class BlueMapWorld {
    private final List<BlueMapMap> maps;

    public BlueMapWorld(List<BlueMapMap> maps) {
        this.maps = maps;
    }

    public List<BlueMapMap> getMaps() {
        return maps;
    }
}
