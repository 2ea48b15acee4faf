package ru.velrira.mclans.utils;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Utils {

    public static void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * A duration in days, hours, minutes and seconds, e.g. 3725000 ms gives "1 ч. 2 мин. 5 сек.".
     * Units that are zero are left out, and under a second gives "0 сек.".
     */
    public static String getTimeLeft(long millis) {
        long seconds = Math.max(0, millis / 1000);
        StringBuilder sb = new StringBuilder();
        if (seconds >= 86400) sb.append(seconds / 86400).append(" дн. ");
        if (seconds % 86400 >= 3600) sb.append(seconds % 86400 / 3600).append(" ч. ");
        if (seconds % 3600 >= 60) sb.append(seconds % 3600 / 60).append(" мин. ");
        if (seconds % 60 > 0 || sb.length() == 0) sb.append(seconds % 60).append(" сек.");
        return sb.toString().trim();
    }

    /**
     * The colour or style of that name in any case, or null for an unknown name.
     */
    public static ChatColor getColorByName(String name) {
        try {
            return ChatColor.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
