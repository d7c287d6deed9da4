// Stand-in for Paper's Block: a block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public final class Block {
    private final Location location;

    public Block(World world, int x, int y, int z) {
        this.location = new Location(world, x, y, z);
    }

    public Location getLocation() {
        return location;
    }
}
