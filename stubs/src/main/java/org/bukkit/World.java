// Stand-in for Paper's World: a name, a UID that follows from it, a spawn point, and items
// dropped on the ground, which the stand-in server reports.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final UUID uid;
    private final Location spawn;

    public World(String name, double spawnX, double spawnY, double spawnZ) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, spawnX, spawnY, spawnZ);
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Location getSpawnLocation() {
        return spawn;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().getLogger().info("[" + name + "] dropped " + item.getAmount() + " " + item.getType() + " at " + location);
    }
}
