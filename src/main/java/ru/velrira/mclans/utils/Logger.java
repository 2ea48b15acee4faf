/*
 * Passes info messages to the logger of the plug-in held in Main.plugin.
 */
package ru.velrira.mclans.utils;

import ru.velrira.mclans.Main;

public class Logger {

    public static void info(String message) {
        Main.plugin.getLogger().info(message);
    }
}
