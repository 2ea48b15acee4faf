/*
 * Keeps pending clan requests in one static map keyed by target player, so each player holds at
 * most one request and a newer one replaces the older. requestsTask starts a repeating background
 * sweep that expires old invites, and accept, deny and delete act on the entry stored for the
 * target.
 */
package ru.velrira.mclans.data.requests;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.velrira.mclans.Main;
import ru.velrira.mclans.data.Clan;
import ru.velrira.mclans.utils.Lang;

public abstract class ClanRequest {

    /**
     * A ConcurrentHashMap, because the sweep reads and removes entries on an async thread while
     * other code adds and removes them.
     */
    private static Map<Player, ClanRequest> requests = new ConcurrentHashMap<>();

    private long created = System.currentTimeMillis();
    private Player sender;
    private Player target;

    public ClanRequest(Player sender, Player target) {
        this.sender = sender;
        this.target = target;
    }

    public static void requestsTask(){
        // Runs every 20 ticks, about once a second, starting immediately, off the main server
        // thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(Main.plugin, () -> {
            requests.values().removeIf(x -> {
                if(x instanceof ClanRequestInvite){
                    ClanRequestInvite cri = (ClanRequestInvite) x;
                    // The setting is in seconds and is scaled to milliseconds: 60 expires invites
                    // older than 60000 ms. Both players are told before the entry is removed.
                    if(System.currentTimeMillis() - x.getCreated() > (Main.config.getInt("settings.clans.time.invite") * 1000)){
                        cri.getSender().sendMessage(MessageFormat.format(Lang.getString("requests.invite.timeout_sender"), x.getTarget().getName()));
                        cri.getTarget().sendMessage(MessageFormat.format(Lang.getString("requests.invite.timeout_target"), cri.getClan().getName()));
                        return true;
                    }
                }
                // Requests of any other subclass are never expired here.
                return false;
            });
        }, 0, 20);
    }



    public static void createInvite(Player sender, Player target, Clan clan) {
        requests.put(target, new ClanRequestInvite(sender, target, clan));
    }

    public static ClanRequest get(Player target){
        return requests.get(target);
    }

    public long getCreated() {
        return created;
    }

    public Player getSender() {
        return sender;
    }

    public Player getTarget() {
        return target;
    }

    public abstract void accept();

    public abstract void deny();

    /**
     * Removes whatever request is stored under this target.
     */
    public void delete(){
        requests.remove(target);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("sender", sender).append("target", target).toString();
    }

}
