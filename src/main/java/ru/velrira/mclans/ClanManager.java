/*
 * Keeps every known clan in a static in-memory list that the plugin's lookups read, and writes
 * changes through to MongoDB. loadAll fills the list synchronously at startup; create, update and
 * delete change the database through Mongo.async and change the list as well. saveTask starts a
 * repeating background task that writes each clan whose needSave flag is set.
 */
package ru.velrira.mclans;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import ru.velrira.mclans.data.Clan;
import ru.velrira.mclans.utils.Lang;
import ru.velrira.mclans.utils.Logger;
import ru.velrira.mclans.utils.Mongo;

public class ClanManager {
    /**
     * Copy-on-write lets the background save timer and startup loops iterate while other threads
     * add or remove clans, without a ConcurrentModificationException.
     */
    private static List<Clan> clans = new CopyOnWriteArrayList<>();

    public static void create(String name, Player player) {
        Mongo.async(x -> {
            Clan clan = new Clan(
                    name.startsWith("§") ? name : ChatColor.YELLOW.toString() + name,
                    player);
            x.save(clan);
            // The clan joins the list only after the save call returns, inside the async task, so
            // lookups cannot find it before then.
            clans.add(clan);
            player.sendMessage(MessageFormat.format(Lang.getString("cmd.create.success"), clan.getDisplayname()));
        });
    }

    public static Clan getClanByPlayer(String player) {
        // Returns null when no clan has this name as a member key.
        return clans.stream().filter(x -> x.getMembers().containsKey(player)).findAny().orElse(null);
    }

    public static Clan getClanByName(String name) {
        return clans.stream().filter(x -> x.getName().equals(name)).findAny().orElse(null);
    }

    public static void loadAll() {
        Mongo.sync(x -> {
            Logger.info("Loading clans...");
            long time = System.currentTimeMillis();
            x.createQuery(Clan.class).fetch().forEach(clans::add);
            Logger.info("OK | Loaded " + clans.size() + " clans for " + (System.currentTimeMillis() - time) + "ms");
        });
    }

    public static void update(Clan clan) {
        Mongo.async(x -> x.save(clan));
    }

    public static void delete(Clan clan) {
        Mongo.async(x -> x.delete(clan));
        // The clan leaves the list at once, while the database delete runs later in the async
        // task.
        clans.remove(clan);
    }

    public static void saveTask() {
        // Both the first delay and the period are 1200 ticks, about one minute at 20 ticks per
        // second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(Main.plugin, () -> {
            for (Clan clan : clans) {
                if (clan.needSave())
                    clan.save(true);
            }
        }, 1200, 1200);
    }

    public static List<Clan> getClans() {
        return Collections.unmodifiableList(clans);
    }
}
