// Stand-in for Bukkit's Server: what the host hands the Bukkit facade (see stubs/standin).
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    ServicesManager getServicesManager();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    String getVersion();

    int getPort();

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    World getWorld(String name);
}
