/*
 * Draws each claimed chunk as a rectangular shape marker on every BlueMap map of the claim's world
 * and keeps those markers in one marker set per map. Both refreshClaim and rebuildAll build
 * markers through createMarker, which sizes the chunk, picks a label and reads fill and border
 * colours from config, falling back to built-in colours when a configured value cannot be parsed.
 * Marker ids join the world UUID and the chunk coordinates, so a later refresh of the same chunk
 * replaces its marker. The static helpers let BlueMapHook obtain the API as a plain Object and
 * pass it back into the constructor.
 */
package dev.renbevio.diamondclaims.hooks;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;
import dev.renbevio.diamondclaims.claims.Claim;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

final class BlueMapApiHook {
    private static final String MARKER_SET_ID = "diamondclaims";

    private final DiamondClaimsPlugin plugin;
    private final BlueMapAPI api;

    /**
     * The api argument is the Object returned by currentApi or handed to onBlueMapReady; any other
     * type makes the cast throw ClassCastException.
     */
    BlueMapApiHook(DiamondClaimsPlugin plugin, Object api) {
        this.plugin = plugin;
        this.api = (BlueMapAPI) api;
        plugin.getLogger().info("BlueMap integration enabled using BlueMap " + this.api.getBlueMapVersion() + " and API " + this.api.getAPIVersion() + ".");
        plugin.getLogger().info("BlueMap marker set '" + markerSetName() + "' configured.");
    }

    /**
     * Always true, because an instance exists only after the constructor has cast the API
     * successfully.
     */
    public boolean isActive() {
        return true;
    }

    boolean wraps(Object api) {
        return this.api == api;
    }

    /**
     * Clears markers before re-adding them, so markers for claims that are no longer in the
     * collection disappear.
     */
    public void rebuildAll(Collection<Claim> claims) {
        clearAllMarkers();
        for (Claim claim : claims) {
            refreshClaim(claim);
        }
        plugin.getLogger().info("Rebuilt BlueMap markers for " + claims.size() + " DiamondClaims claim(s).");
    }

    public void refreshClaim(Claim claim) {
        World bukkitWorld = Bukkit.getWorld(claim.key().world());
        if (bukkitWorld == null) {
            plugin.getLogger().warning("Could not refresh BlueMap marker for claim in unloaded world: " + claim.key().world());
            return;
        }

        // Looks the world up by UUID first and, only if that finds nothing, by the Bukkit World
        // object.
        Optional<BlueMapWorld> blueMapWorld = api.getWorld(bukkitWorld.getUID()).or(() -> api.getWorld(bukkitWorld));
        if (blueMapWorld.isEmpty()) {
            plugin.getLogger().warning("BlueMap has no world for Bukkit world " + bukkitWorld.getName() + "; claim marker skipped.");
            return;
        }

        String markerId = markerId(bukkitWorld.getUID(), claim);
        for (BlueMapMap map : blueMapWorld.get().getMaps()) {
            // The marker set is created on demand for each map, and putting the same id again
            // replaces that chunk's old marker.
            markerSet(map).put(markerId, createMarker(claim));
        }
    }

    /**
     * When the world is loaded, the exact id is removed; otherwise the code removes every id with
     * the plugin prefix that ends in "*chunkX*chunkZ" and carries this claim's label, which names
     * its world, because the world UUID is unknown.
     */
    public void removeClaim(Claim claim) {
        World bukkitWorld = Bukkit.getWorld(claim.key().world());
        String markerId = bukkitWorld == null ? null : markerId(bukkitWorld.getUID(), claim);
        String fallbackSuffix = "*" + claim.key().chunkX() + "*" + claim.key().chunkZ();
        String label = label(claim);

        for (BlueMapMap map : api.getMaps()) {
            MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
            if (markerSet == null) {
                continue;
            }

            if (markerId != null) {
                markerSet.remove(markerId);
            } else {
                markerSet.getMarkers().entrySet().removeIf(entry -> entry.getKey().startsWith("diamondclaims_") && entry.getKey().endsWith(fallbackSuffix)
                        && label.equals(entry.getValue().getLabel()));
            }
        }
    }

    private ShapeMarker createMarker(Claim claim) {
        // Chunk coordinates are scaled to block coordinates, e.g. chunkX -2 gives minX -32 and
        // maxX -16, so the rectangle spans exactly 16 blocks.
        int minX = claim.key().chunkX() * 16;
        int minZ = claim.key().chunkZ() * 16;
        int maxX = minX + 16;
        int maxZ = minZ + 16;
        Shape shape = Shape.createRect(minX, minZ, maxX, maxZ);
        ShapeMarker marker = new ShapeMarker(label(claim), shape, 64.0f);
        // The hard-coded colours apply only when the configured string fails every parse below;
        // server claims and player claims get separate defaults.
        marker.setFillColor(parseColor(fillColorString(claim), claim.isServerClaim() ? new Color(0xFFAA00, 0.33f) : new Color(0x00AAFF, 0.33f)));
        marker.setLineColor(parseColor(borderColorString(claim), claim.isServerClaim() ? new Color(0xFFAA00, 1.0f) : new Color(0x00AAFF, 1.0f)));
        marker.setLineWidth(2);
        marker.setDepthTestEnabled(false);
        return marker;
    }

    private MarkerSet markerSet(BlueMapMap map) {
        // Reuses an existing set so that its markers are kept, and names a new set from the
        // current config.
        return map.getMarkerSets().computeIfAbsent(MARKER_SET_ID, ignored -> new MarkerSet(markerSetName()));
    }

    private void clearAllMarkers() {
        for (BlueMapMap map : api.getMaps()) {
            MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
            if (markerSet != null) {
                markerSet.getMarkers().clear();
                // Re-applies the label so that a changed marker-set name in config takes effect on
                // rebuild, even though the set itself is kept.
                markerSet.setLabel(markerSetName());
            }
        }
    }

    private String markerId(UUID worldId, Claim claim) {
        return "diamondclaims_" + worldId + "*" + claim.key().chunkX() + "*" + claim.key().chunkZ();
    }

    private String label(Claim claim) {
        String chunk = claim.key().world() + " chunk " + claim.key().chunkX() + "/" + claim.key().chunkZ();
        // Owner names are shown unless bluemap.show-owner-name is set to false.
        if (!plugin.getConfig().getBoolean("bluemap.show-owner-name", true)) {
            return chunk;
        }
        return claim.ownerName() + " - " + chunk;
    }

    /**
     * Accepts hex with or without a leading "#"; e.g. "#11223380" gives red 17, green 34, blue 51
     * and alpha 128/255 ≈ 0.50.
     */
    private Color parseColor(String raw, Color fallback) {
        if (raw != null) {
            String normalized = raw.trim();
            if (normalized.startsWith("#")) {
                normalized = normalized.substring(1);
            }
            try {
                if (normalized.length() == 8) {
                    int red = Integer.parseInt(normalized.substring(0, 2), 16);
                    int green = Integer.parseInt(normalized.substring(2, 4), 16);
                    int blue = Integer.parseInt(normalized.substring(4, 6), 16);
                    int alpha = Integer.parseInt(normalized.substring(6, 8), 16);
                    return new Color(red, green, blue, alpha / 255.0f);
                }
                if (normalized.length() == 6) {
                    // Six hex digits carry no alpha, so the colour is fully opaque.
                    return new Color(Integer.parseInt(normalized, 16), 1.0f);
                }
            } catch (NumberFormatException ignored) {
                // Fall through to BlueMap's own color parsing below.
            }
        }

        // Reached for other lengths, for null input, or after a hex parse error; any
        // RuntimeException from BlueMap's parser logs a warning and returns the fallback.
        try {
            return new Color(raw);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Invalid BlueMap color '" + raw + "'. Using fallback " + fallback + ".");
            return fallback;
        }
    }

    private String markerSetName() {
        return plugin.getConfig().getString("bluemap.marker-set-name", "Diamond Claims");
    }

    private String fillColorString(Claim claim) {
        if (claim.isServerClaim()) {
            return plugin.getConfig().getString("bluemap.server-fill-color", "#FFAA0055");
        }
        return plugin.getConfig().getString("bluemap.fill-color", "#00AAFF55");
    }

    private String borderColorString(Claim claim) {
        if (claim.isServerClaim()) {
            return plugin.getConfig().getString("bluemap.server-border-color", "#FFAA00FF");
        }
        return plugin.getConfig().getString("bluemap.border-color", "#00AAFFFF");
    }

    /**
     * The result is returned as Optional<?>, so callers never name a BlueMap type.
     */
    static Optional<?> currentApi() {
        return BlueMapAPI.getInstance();
    }

    /**
     * The consumer receives the API as an Object and is meant to pass it to the constructor.
     */
    static void onBlueMapReady(Consumer<Object> consumer) {
        BlueMapAPI.onEnable(api -> consumer.accept(api));
    }
}
