// Stand-in for Bukkit's Entity: a named thing in the world that can carry metadata.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.FixedMetadataValue;

public class Entity implements CommandSender {
    private final String name;
    protected Location location;
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        // This stub keeps one value per key; Bukkit keeps one per owning plug-in under each key.
        metadata.put(key, value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }
}
