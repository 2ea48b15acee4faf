package ru.velrira.mclans.utils;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.velrira.mclans.Main;

public class Config {

    /**
     * Reads the named file of the data folder. With false, an existing file on disk is kept, so
     * an edited config survives restarts; on first start the jar's default is written there.
     */
    public static FileConfiguration get(String name) {
        Main.plugin.saveResource(name, false);
        return YamlConfiguration.loadConfiguration(new File(Main.plugin.getDataFolder(), name));
    }
}
