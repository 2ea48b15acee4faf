/*
 * Plugin entry point. onEnable loads the config, economy, language strings, listeners and
 * commands, connects to MongoDB, loads all clans and starts the periodic save and request tasks.
 * It then repairs each loaded clan: it ensures a member leader and a single Leader rank holder,
 * normalises rank keys, restores the default ranks, and forces the tag length into the configured
 * range. Finally it registers the '%' clan chat mode and the "!clan!" placeholder with
 * ChatManager. onDisable writes pending clans synchronously.
 */
package ru.velrira.mclans;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import ru.velrira.massistant.modules.chat.manager.ChatManager;
import ru.velrira.mclans.commands.CCCommand;
import ru.velrira.mclans.commands.ClanCommand;
import ru.velrira.mclans.data.Clan;
import ru.velrira.mclans.data.ClanPermission;
import ru.velrira.mclans.data.ClanPlayer;
import ru.velrira.mclans.data.ClanRank;
import ru.velrira.mclans.data.requests.ClanRequest;
import ru.velrira.mclans.listeners.EventListener;
import ru.velrira.mclans.listeners.StatsListener;
import ru.velrira.mclans.utils.Config;
import ru.velrira.mclans.utils.Debug;
import ru.velrira.mclans.utils.Lang;
import ru.velrira.mclans.utils.Logger;
import ru.velrira.mclans.utils.Mongo;

public class Main extends JavaPlugin {
    public static FileConfiguration config;
    public static JavaPlugin plugin;
    public static Economy economy = null;

    /**
     * If no Economy service is registered, economy stays null and startup carries on.
     */
    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> economyProvider =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null) {
            economy = economyProvider.getProvider();
        }
        return (economy != null);
    }

    @Override
    public void onDisable() {
        ClanManager.getClans().forEach(v -> {
            // Saves run synchronously so they finish during shutdown; only clans flagged by
            // needSave are written.
            if (v.needSave()) Mongo.sync(x -> x.save(v));
        });
        Logger.info(Lang.getString("plugin.disabled"));
    }

    @Override
    public void onEnable() {
        long time = System.currentTimeMillis();
        plugin = this;
        // Must be loaded first, because the repair loop below reads the tag size limits from
        // config.
        config = Config.get("config.yml");

        setupEconomy();

        Lang.init();

        new Debug(this);

        Bukkit.getPluginManager().registerEvents(new EventListener(), this);
        Bukkit.getPluginManager().registerEvents(new StatsListener(), this);

        getCommand("clan").setExecutor(new ClanCommand());
        getCommand("cc").setExecutor(new CCCommand());

        // Connects before loadAll, and loadAll is synchronous, so the clan list is full before the
        // repair loop runs.
        Mongo.connect();
        ClanManager.loadAll();
        ClanManager.saveTask();
        ClanRequest.requestsTask();

        // The clan list is copy-on-write, so delete may remove a clan while this loop runs.
        for (Clan clan : ClanManager.getClans()) {
            // If the leader is not a member, an arbitrary member becomes leader; a clan with no
            // members is deleted and skipped.
            if (clan.getMember(clan.getLeader()) == null) {
                ClanPlayer anyPlayer = clan.getMembers().values().stream().findAny().orElse(null);
                if (anyPlayer == null) {
                    clan.delete();
                    continue;
                } else {
                    clan.setLeader(anyPlayer.getName());
                }
            }
            // When the leader holds the Leader rank, every other member holding Leader is demoted
            // to Player.
            if (clan.getMember(clan.getLeader()).getRank().equals("Leader")) { // If there are more than 1 Leaders
                for (ClanPlayer m : clan.getMembers().values()) {
                    if (!m.getName().equals(clan.getLeader()) && m.getRank().equals("Leader")) {
                        m.setRank("Player");
                    }
                }
            }
            // Iterates over a copy because renameRank changes the rank map. Keys matching "leader"
            // or "player" in any case get the canonical casing, e.g. "leader" becomes "Leader";
            // other keys take the rank's own name if they differ from it ignoring case.
            for (Map.Entry<String, ClanRank> cr : new ArrayList<>(clan.getRanks().entrySet())) {
                if (cr.getKey().equalsIgnoreCase("Leader")) {
                    clan.renameRank(cr.getKey(), "Leader");
                    continue;
                } else if (cr.getKey().equalsIgnoreCase("Player")) {
                    clan.renameRank(cr.getKey(), "Player");
                    continue;
                }
                if (!cr.getKey().equalsIgnoreCase(cr.getValue().getName())) clan.renameRank(cr.getKey(), cr.getValue().getName());
            }
            for (ClanPlayer m : clan.getMembers().values()) {
                // Members whose rank no longer exists fall back to Player, which the next step
                // recreates if it is missing.
                if (clan.getRank(m.getRank()) == null) {
                    m.setRank("Player");
                }
            }
            // Recreates the default ranks: Leader with every permission, and Player with chat,
            // home teleport and deposit.
            if (clan.getRank("Leader") == null) {
                clan.addRank(new ClanRank("Leader", ChatColor.GOLD, Collections.singletonList(ClanPermission.ALL)));
            }
            if (clan.getRank("Player") == null) {
                clan.addRank(new ClanRank("Player", ChatColor.GRAY, Arrays.asList(ClanPermission.CHAT, ClanPermission.HOME_TP, ClanPermission.BALANCE_DEPOSIT)));
            }
            // Length is counted without colour codes, so "§eWolves" counts 6. Outside [min, max],
            // the clan is renamed to a grey strikethrough made of the last 8 hex digits of its id,
            // and a rename notice is set as its welcome text.
            String rawName = ChatColor.stripColor(clan.getName());
            if (rawName.length() > config.getInt("settings.clans.sizes.tag.max") || rawName.length() < config.getInt("settings.clans.sizes.tag.min")) {
                String id = clan.getId().toHexString();
                clan.rename(ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH.toString() + id.substring(id.length() - 8, id.length()));
                clan.setWelcome("Клан был переименован системой из за некорректной длины названия.");
            }
            // These two checks rewrite older system notices: the first is cleared, and the second
            // is replaced with the current wording.
            if (clan.getWelcome() != null && clan.getWelcome().equals("Клан был переименован по причине слишком длинного названия. Можете выбрать новое название с помощью команды /clan tag")) {
                clan.setWelcome(null);
            }
            if (clan.getWelcome() != null && clan.getWelcome().equals("Длина названия клана была некорректной. Новая допустимая длина: от 2 до 8 символов. Клан был переименован системой.")) {
                clan.setWelcome("Клан был переименован по причине слишком длинного названия. Вы можете выбрать новое название с помощью команды /clan tag");
            }
        }

        // In '%' mode the message is cancelled for players with no clan or no CHAT permission.
        // Otherwise the recipients are replaced by online clan members, and the format carries the
        // clan display name and the sender's coloured rank name.
        ChatManager.getInstance().registerMode('%', event -> {
            Clan clan = ClanManager.getClanByPlayer(event.getPlayer().getName());
            if (clan == null) {
                event.getPlayer().sendMessage(Lang.getString("chat.no_clan"));
                event.setCancelled(true);
                return;
            }
            ClanPlayer player = clan.getMember(event.getPlayer().getName());
            if (!clan.hasPermission(player, ClanPermission.CHAT)) {
                event.getPlayer().sendMessage(Lang.getString("chat.no_permission"));
                event.setCancelled(true);
                return;
            }
            ClanRank rank = clan.getRank(player.getRank());
            event.getRecipients().clear();
            for (ClanPlayer m : clan.getMembers().values()) {
                if (m.getPlayer() != null) event.getRecipients().add(m.getPlayer());
            }
            event.setFormat(MessageFormat.format(Lang.getString("chat.format"), clan.getDisplayname(), rank.getColor() + rank.getName()));
        });
        ChatManager.getInstance().registerPlaceholder("!clan!", event -> {
            Clan playerClan = ClanManager.getClanByPlayer(event.getPlayer().getName());
            // Clans renamed by the system carry strikethrough in their display name, so they get
            // an empty tag.
            if (playerClan != null && !playerClan.getDisplayname().contains(ChatColor.STRIKETHROUGH.toString()))
                return MessageFormat.format(Lang.getString("clan.tag.format"), playerClan.getDisplayname());
            return "";
        });
        Logger.info(MessageFormat.format(Lang.getString("plugin.enabled"), System.currentTimeMillis() - time));
    }
}
