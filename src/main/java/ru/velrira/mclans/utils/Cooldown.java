/*
 * Keeps cooldown expiry times for each player and title in one static map, keyed by the two
 * strings joined together.
 */
package ru.velrira.mclans.utils;

import java.util.HashMap;

public class Cooldown {
    private static HashMap<String, Long> tags = new HashMap<>();

    public static void set(String player, String title, long time) {
        tags.put(player + title, System.currentTimeMillis() + time);
    }

    public static boolean has(String player, String title) {
        // An expiry equal to the current millisecond counts as already over.
        return tags.get(player + title) != null && tags.get(player + title) > System.currentTimeMillis();
    }

    public static long left(String player, String title) {
        return tags.get(player + title) - System.currentTimeMillis();
    }
}
