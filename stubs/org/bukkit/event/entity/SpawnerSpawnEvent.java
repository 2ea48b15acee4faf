// Stand-in for Bukkit's SpawnerSpawnEvent: a spawner brings a mob into the world.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class SpawnerSpawnEvent {
    private final Entity entity;

    public SpawnerSpawnEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
