/*
 * Identifies one chunk by world name and chunk coordinates; equal keys name the same chunk, so it
 * serves as the key of the claim maps. storageKey writes it as one claims.yml path segment,
 * "world;chunkX;chunkZ", and fromStorageKey reads that back, splitting at the last two ';' so a
 * world name may hold one too.
 */
package dev.renbevio.diamondclaims.claims;

import org.bukkit.Location;

public record ClaimKey(String world, int chunkX, int chunkZ) {
    /**
     * The chunk holding the location: block x -1 is in chunk -1, block x 17 in chunk 1.
     */
    public static ClaimKey from(Location location) {
        return new ClaimKey(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public String storageKey() {
        return world + ";" + chunkX + ";" + chunkZ;
    }

    /**
     * Throws IllegalArgumentException (a NumberFormatException for bad coordinates) for text that
     * storageKey cannot have written.
     */
    public static ClaimKey fromStorageKey(String raw) {
        int last = raw.lastIndexOf(';');
        int middle = last <= 0 ? -1 : raw.lastIndexOf(';', last - 1);
        if (middle <= 0) {
            throw new IllegalArgumentException("Not a claim key: " + raw);
        }
        return new ClaimKey(raw.substring(0, middle), Integer.parseInt(raw.substring(middle + 1, last)), Integer.parseInt(raw.substring(last + 1)));
    }
}
