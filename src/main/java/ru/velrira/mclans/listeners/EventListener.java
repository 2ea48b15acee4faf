/*
 * Keeps each clan member's online Player handle in step with joins and quits and greets members on
 * join. It also cancels damage between two players of the same clan when that clan has PvP off,
 * including hits from a player's projectile. Clans are found by player name through ClanManager.
 */
package ru.velrira.mclans.listeners;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.velrira.mclans.ClanManager;
import ru.velrira.mclans.data.Clan;
import ru.velrira.mclans.utils.Lang;

public class EventListener implements Listener {

    @EventHandler
    public void PlayerJoinEvent(PlayerJoinEvent event) {
        Clan clan = ClanManager.getClanByPlayer(event.getPlayer().getName());
        if (clan != null) {
            // Relies on getMember finding the same name that getClanByPlayer just matched.
            clan.getMember(event.getPlayer().getName()).setPlayer(event.getPlayer());
            clan.sendWelcome(event.getPlayer());
        }
    }

    @EventHandler
    public void PlayerQuitEvent(PlayerQuitEvent event) {
        Clan clan = ClanManager.getClanByPlayer(event.getPlayer().getName());
        if (clan != null) {
            clan.getMember(event.getPlayer().getName()).setPlayer(null);
        }
    }

    @EventHandler
    public void EntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        Entity eSource = event.getDamager();
        Entity eTarget = event.getEntity();
        // A projectile's hit is credited to the player who shot it; a projectile from any other
        // shooter stays the source and fails the Player check below.
        if (eSource instanceof Projectile && ((Projectile) eSource).getShooter() instanceof Player) {
            eSource = (Entity) ((Projectile) eSource).getShooter();
        }

        if (eSource instanceof Player && eTarget instanceof Player) {
            Clan cTarget = ClanManager.getClanByPlayer(eTarget.getName());
            Clan cSource = ClanManager.getClanByPlayer(eSource.getName());
            // Cancels only for two clanned players in one clan with PvP off, so players of
            // different clans, or without a clan, take damage normally; the target gets the
            // message.
            if (cSource != null && cTarget != null && (cSource == cTarget && !cSource.isPvP())) {
                eTarget.sendMessage(Lang.getString("pvp.denied"));
                event.setCancelled(true);
            }
        }
    }
}
