// Stand-in for Bukkit's Monster: a hostile mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {

    public Monster(String name, Location location) {
        super(name, location);
    }
}
