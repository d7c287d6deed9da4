// Stand-in for Paper's Player: a command sender, an offline player and an Adventure audience
// that stands somewhere, holds an inventory and sees particles.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer, Audience {
    Location getLocation();

    World getWorld();

    PlayerInventory getInventory();

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
