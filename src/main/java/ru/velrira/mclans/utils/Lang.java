/*
 * Loads message texts from messages.properties in the plugin data folder and returns them by key.
 * Before loading, it copies the bundled default there, and an existing file is not overwritten.
 */
package ru.velrira.mclans.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.PropertyResourceBundle;

import ru.velrira.mclans.Main;

public class Lang {

    private static PropertyResourceBundle messages;

    public static void init() {
        try {
            Main.plugin.saveResource("messages.properties", false);
            File file = new File(Main.plugin.getDataFolder(), "messages.properties");

            try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
                messages = new PropertyResourceBundle(reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(String key) {
        // init must have run first, since messages is null until then.
        if (!messages.containsKey(key)) {
            // An unknown key is returned as the message text itself.
            return key;
        }
        return messages.getString(key);
    }
}
