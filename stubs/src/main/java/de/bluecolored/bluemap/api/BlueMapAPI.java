// Stand-in for BlueMap's API: the worlds and maps of a BlueMap install, and the callbacks that
// wait for it to become ready (register makes an instance ready and calls them).
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new ArrayList<>();
    private static BlueMapAPI instance;

    private final Map<Object, BlueMapWorld> worlds;

    /**
     * Worlds are found by any key they are registered under, such as the platform world's UUID.
     */
    public BlueMapAPI(Map<Object, BlueMapWorld> worlds) {
        this.worlds = worlds;
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /**
     * Called at once when BlueMap is ready already, else when it becomes ready.
     */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        if (instance != null) {
            listener.accept(instance);
        }
    }

    public static void register(BlueMapAPI api) {
        instance = api;
        new ArrayList<>(ENABLE_LISTENERS).forEach(listener -> listener.accept(api));
    }

    /**
     * BlueMap goes away: no instance, and no callbacks left waiting.
     */
    public static void unregister() {
        instance = null;
        ENABLE_LISTENERS.clear();
    }

    public String getBlueMapVersion() {
        return "stand-in";
    }

    public String getAPIVersion() {
        return "stand-in";
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }

    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> maps = new ArrayList<>();
        for (BlueMapWorld world : new LinkedHashSet<>(worlds.values())) {
            maps.addAll(world.getMaps());
        }
        return maps;
    }
}
