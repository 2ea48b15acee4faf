package ru.velrira.mclans.data;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * The clan's home as stored inside Clan: the world's name and the coordinates.
 */
public class ClanHome {

    private String world;
    private double x;
    private double y;
    private double z;

    /**
     * No-argument constructor for Morphia when loading from the database.
     */
    private ClanHome() {
    }

    public ClanHome(Location location) {
        this.world = location.getWorld().getName();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
    }

    public Location getLocation() {
        return new Location(Bukkit.getWorld(world), x, y, z);
    }
}
