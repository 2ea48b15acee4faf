// Stand-in for Bukkit's LivingEntity: an entity with health (20, a full bar).
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    public LivingEntity(String name, Location location) {
        super(name, location);
    }

    public double getHealth() {
        return 20;
    }
}
