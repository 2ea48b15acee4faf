/*
 * Counts per-clan statistics from player actions: block breaks and places, and lethal hits sorted
 * into player kills, deaths to players or monsters, and monster kills. Monster kills are split by
 * whether the monster came from a spawner. Spawner mobs get tagged with metadata when they spawn,
 * so the damage handler can tell them apart later. Only players found in a clan by name add to
 * that clan's counters.
 */
package ru.velrira.mclans.listeners;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;

import ru.velrira.mclans.ClanManager;
import ru.velrira.mclans.Main;
import ru.velrira.mclans.data.Clan;

public class StatsListener implements Listener {

    @EventHandler
    public void BlockBreakEvent(BlockBreakEvent event) {
        Clan clan = ClanManager.getClanByPlayer(event.getPlayer().getName());
        if (clan != null) {
            clan.getStats().blockBreak++;
        }
    }

    @EventHandler
    public void BlockPlaceEvent(BlockPlaceEvent event) {
        Clan clan = ClanManager.getClanByPlayer(event.getPlayer().getName());
        if (clan != null) {
            clan.getStats().blockPlace++;
        }
    }

    // A hit that EventListener, registered first, cancelled for clan PvP is not counted.
    @EventHandler(ignoreCancelled = true)
    public void EntityDamageByEntityEvent(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;
        Entity eSource = event.getDamager();
        LivingEntity eTarget = (LivingEntity) event.getEntity();
        // Only a hit that brings health to zero or below counts; with 6 health, 6.0 final damage
        // leaves 0 and counts, while 5.5 leaves 0.5 and returns.
        if (eTarget.getHealth() - event.getFinalDamage() > 0) return;
        if (eSource instanceof Projectile && ((Projectile) eSource).getShooter() instanceof Player) {
            eSource = (Entity) ((Projectile) eSource).getShooter();
        }

        // The victim's clan and the killer's clan are updated independently, so either side counts
        // even if the other player has no clan.
        if (eSource instanceof Player && eTarget instanceof Player) {
            Clan cTarget = ClanManager.getClanByPlayer(eTarget.getName());
            if (cTarget != null) cTarget.getStats().deathByPlayer++;
            Clan cSource = ClanManager.getClanByPlayer(eSource.getName());
            if (cSource != null) cSource.getStats().killPlayer++;
        } else if (eSource instanceof Monster && eTarget instanceof Player) {
            Clan cTarget = ClanManager.getClanByPlayer(eTarget.getName());
            if (cTarget != null) cTarget.getStats().deathByMob++;
        } else if (eSource instanceof Player && eTarget instanceof Monster) {
            Clan cSource = ClanManager.getClanByPlayer(eSource.getName());
            // Only whether the key is present matters here, not the stored value.
            if (cSource != null && eTarget.hasMetadata("spawnedBySpawner") == false) cSource.getStats().killMob++;
            if (cSource != null && eTarget.hasMetadata("spawnedBySpawner") == true)
                cSource.getStats().killSpawnerMob++;
        }
    }

    @EventHandler
    public void SpawnerSpawnEvent(SpawnerSpawnEvent event) {
        // FixedMetadataValue lives in memory only, so the tag is not kept across a server restart.
        event.getEntity().setMetadata("spawnedBySpawner", new FixedMetadataValue(Main.plugin, true));
    }
}
