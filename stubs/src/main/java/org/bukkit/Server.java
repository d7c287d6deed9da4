// Stand-in for Paper's Server: the members the plug-in calls; standin.StandInServer is the one
// implementation.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper's Server declares far more methods; an implementation of this stub supplies only these
 * ten.
 */
public interface Server {
    Logger getLogger();

    File getWorldContainer();

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer[] getOfflinePlayers();
}
