/*
 * Runs the /clan chat command: onCommand lowercases the first argument and routes it to one
 * private handler per subcommand, with aliases sharing a handler and any other word going to
 * unknown. Most handlers follow the same steps: refuse non-player senders, find the sender's clan
 * through ClanManager, get their ClanPlayer, and ask the clan whether that member's rank holds the
 * needed ClanPermission. Only then do they check the arguments, change the clan and broadcast the
 * result. Money moves between Main.economy and the clan balance, limits, costs and cooldowns are
 * read from Main.config on each call, and most texts come from Lang filled in by MessageFormat.
 * Rank commands get a second dispatch level through ranks and ranks_manage.
 */
package ru.velrira.mclans.commands;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.lang3.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.velrira.mclans.ClanManager;
import ru.velrira.mclans.Main;
import ru.velrira.mclans.data.Clan;
import ru.velrira.mclans.data.ClanPermission;
import ru.velrira.mclans.data.ClanPlayer;
import ru.velrira.mclans.data.ClanRank;
import ru.velrira.mclans.data.requests.ClanRequest;
import ru.velrira.mclans.data.requests.ClanRequestInvite;
import ru.velrira.mclans.utils.Config;
import ru.velrira.mclans.utils.Cooldown;
import ru.velrira.mclans.utils.Lang;
import ru.velrira.mclans.utils.Utils;

/**
 * Holds no fields, so all lasting state lives in ClanManager, Clan, Cooldown, ClanRequest and the
 * static fields on Main; each call works only from its arguments.
 */
public class ClanCommand implements CommandExecutor {

	/**
	 * Every path returns true, so Bukkit never prints the command's usage text. A bare /clan shows
	 * the same help listing as /clan help.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length == 0) {
			help(sender, command, label, args);
			return true;

		} else {
			// Only the subcommand word is matched without regard to case. Later arguments such as
			// clan, player and rank names are passed on exactly as typed.
			switch (args[0].toLowerCase()) {
				case "new":
				case "create":
					create(sender, command, label, args);
					break;

				case "remove":
				case "delete":
				case "del":
				case "rem":
					remove(sender, command, label, args);
					break;

				case "setleader":
				case "leader":
					leader(sender, command, label, args);
					break;

				case "info":
					info(sender, command, label, args);
					break;

				case "deposit":
				case "pay":
					pay(sender, command, label, args);
					break;

				case "withdraw":
				case "take":
					take(sender, command, label, args);
					break;

				case "setpvp":
				case "pvp":
					pvp(sender, command, label, args);
					break;

				case "list":
				case "top":
					top(sender, command, label, args);
					break;

				case "stats":
					stats(sender, command, label, args);
					break;

				case "invite":
					invite(sender, command, label, args);
					break;

				case "kick":
					kick(sender, command, label, args);
					break;

				case "join":
					join(sender, command, label, args);
					break;

				case "leave":
					leave(sender, command, label, args);
					break;

				case "tpall":
					tpall(sender, command, label, args);
					break;

				case "home":
					home(sender, command, label, args);
					break;

				case "sethome":
					sethome(sender, command, label, args);
					break;

				case "rank":
				case "ranks":
					ranks(sender, command, label, args);
					break;

				case "setrank":
					setrank(sender, command, label, args);
					break;

				case "help":
					help(sender, command, label, args);
					break;

				case "accept":
					accept(sender, command, label, args);
					break;

				case "deny":
					deny(sender, command, label, args);
					break;

				case "welcome":
					welcome(sender, command, label, args);
					break;

				case "tag":
				case "rename":
					rename(sender, command, label, args);
					break;

				case "reload":
					reload(sender, command, label, args);
					break;

				case "admin":
					admin(sender, command, label, args);
					break;

				// Any first word not listed above, including a typo of a real subcommand, ends
				// here with a generic message.
				default:
					unknown(sender, command, label, args);
					break;
			}

			return true;
		}
	}

	/**
	 * Server-level upkeep gated on the "*" permission node instead of clan ranks, so the console
	 * can use every action except id, which needs a player.
	 */
	private void admin(CommandSender sender, Command command, String label, String[] args) {
		if (!sender.hasPermission("*")) {
			sender.sendMessage(Lang.getString("cmd.no_permissions"));
			return;
		}

		// With only "admin" typed, the sender is asked for a subcommand. A second word that
		// matches no case falls through the switch and sends nothing at all.
		if (args.length == 1) {
			sender.sendMessage("Укажите подкоманду.");
			return;

		} else {
			switch (args[1].toLowerCase()) {
				case "wipe":
					// Applies to every clan ClanManager holds: the recorded peak balance is
					// zeroed, the home is removed and the balance is set to zero, while kill,
					// death and block counters are kept.
					ClanManager.getClans().forEach(x -> {
						x.getStats().maxBalance = 0L;
						x.setHome(null);
						x.balanceSet(0D);
					});

					sender.sendMessage("Успешно!");
					break;

				case "92716462":
					// Does both jobs in one pass: it zeroes maxBalance like wipe, and applies the
					// same mob-kill cap as mobcheck without touching homes or balances.
					ClanManager.getClans().forEach(x -> {
						x.getStats().maxBalance = 0L;

						// Example: killMob 1300 becomes killMob 1000 and killSpawnerMob 300. The
						// excess replaces any earlier killSpawnerMob value instead of being added
						// to it, and clans with 1000 or fewer kills are left alone.
						if (x.getStats().killMob > 1000) {
							x.getStats().killSpawnerMob = x.getStats().killMob - 1000;
							x.getStats().killMob = 1000;
						}
					});

					sender.sendMessage("Успешно!");
					break;

				case "mobcheck":
					// Runs the mob-kill cap on its own. Running it a second time changes nothing,
					// because every killMob is then at most 1000.
					ClanManager.getClans().forEach(x -> {
						if (x.getStats().killMob > 1000) {
							x.getStats().killSpawnerMob = x.getStats().killMob - 1000;
							x.getStats().killMob = 1000;
						}
					});

					sender.sendMessage("Успешно!");
					break;

				case "id":
					// The clan is found by the sender's name, so only a player can get a result;
					// the reply is the raw id string of the sender's clan.
					if (!(sender instanceof Player)) {
						sender.sendMessage(Lang.getString("cmd.only_players"));
						return;
					}

					Clan clan = ClanManager.getClanByPlayer(sender.getName());

					if (clan == null) {
						sender.sendMessage("Не в клане.");
						return;
					}

					sender.sendMessage(clan.getId().toString());

			}
		}
	}

	// ===========================================================================================
	// /clan create
	// ===========================================================================================
	private void create(CommandSender sender, Command command, String label, String[] args) {
		// Players only, because the cost is taken from a Player's account and ClanManager.create
		// is passed the founding Player.
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player pl = (Player) sender;

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.create.name_needed"));
			return;
		}

		// A player may belong to only one clan, so members of any clan are refused before the name
		// is even checked.
		if (ClanManager.getClanByPlayer(sender.getName()) != null) {
			sender.sendMessage(Lang.getString("cmd.create.already"));
			return;
		}

		// '&' codes become section-sign color codes for the stored display name. The stripped copy
		// is used for every name rule, so "&aWolves" is shown in green but is checked as "Wolves".
		String displayname = ChatColor.translateAlternateColorCodes('&', args[1]);
		String strippedname = ChatColor.stripColor(displayname);

		// Uniqueness is checked on the stripped name, so the same letters in another color still
		// clash with an existing clan.
		if (ClanManager.getClanByName(strippedname) != null) {
			sender.sendMessage(Lang.getString("cmd.create.in_clan"));
			return;
		}

		// Only Latin letters and the Cyrillic range U+0410 to U+044F may remain once colors are
		// removed. Digits, spaces and punctuation are refused; the star also lets an empty name
		// through, but the minimum-length check below then applies.
		if (!strippedname.matches("[A-Za-z\u0410-\u044f]*")) {
			sender.sendMessage(Lang.getString("cmd.create.regex"));
			return;
		}

		// Both length bounds count only visible letters, so color codes never use up the allowed
		// length.
		if (strippedname.length() > Main.config.getInt("settings.clans.sizes.tag.max")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.create.too_long"), Main.config.getInt("settings.clans.sizes.tag.max")));
			return;
		}

		if (strippedname.length() < Main.config.getInt("settings.clans.sizes.tag.min")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.create.too_short"), Main.config.getInt("settings.clans.sizes.tag.min")));
			return;
		}

		// Walks every section sign followed by a color or format code in the display name; the
		// first code that breaks a rule stops creation.
		Matcher m = Pattern.compile("(?i)" + "\u00a7" + "[0-9A-FK-OR]").matcher(displayname);

		while (m.find()) {
			// Format codes such as bold or italic are refused outright, so clan tags may only
			// carry plain colors.
			if (ChatColor.getByChar(m.group().replace("\u00a7", "")).isFormat()) {
				sender.sendMessage(Lang.getString("cmd.create.styles"));
				return;
			}

			// Refuses dark red (4), dark blue (1), black (0) and dark gray (8). These are the same
			// four colors ranks_manage_color refuses for rank colors, and the message names the
			// code that was found.
			if (m.group().equals("\u00a74") || m.group().equals("\u00a71") || m.group().equals("\u00a70") || m.group().equals("\u00a78")) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.create.colors"), m.group()));
				return;
			}
		}

		// Without an economy, creating a clan is free. With one, the configured cost is read as a
		// whole number.
		if (Main.economy != null) {
			if (!Main.economy.has(pl, Main.config.getInt("settings.clans.costs.create"))) {
				// The message shows how much is missing. For example, a cost of 1000 and a balance
				// of 250 gives 750.
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.create.no_money"), Main.config.getInt("settings.clans.costs.create") - Main.economy.getBalance(pl)));
				return;
			}

			// The charge comes only after every name check has passed, so a refused request never
			// costs the player anything.
			Main.economy.withdrawPlayer(pl, Main.config.getInt("settings.clans.costs.create"));
		}

		// The colored display name is handed over, and the founder becomes the first member with
		// whatever setup ClanManager.create gives them.
		ClanManager.create(displayname, pl);
	}

	// ===========================================================================================
	// /clan remove
	// ===========================================================================================
	private void remove(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.remove.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Deleting needs the DELETE permission on the sender's rank, not the clan's leader field,
		// so any rank granted DELETE can remove the clan.
		if (!clan.hasPermission(cp, ClanPermission.DELETE)) {
			sender.sendMessage(Lang.getString("cmd.remove.no_permission"));
			return;
		}

		// The broadcast runs before delete, while the clan and its member list still exist to
		// receive it.
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.remove.success"), sender.getName()));
		clan.delete();
	}

	// ===========================================================================================
	// /clan setleader
	// ===========================================================================================
	private void leader(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.leader.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Handing over leadership needs the LEADER permission. The target must then be named as a
		// second argument.
		if (!clan.hasPermission(cp, ClanPermission.LEADER)) {
			sender.sendMessage(Lang.getString("cmd.leader.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.leader.name_needed"));
			return;
		}

		// The new leader must already be a member. The name stored in the ClanPlayer is used from
		// here on, not the text as typed.
		ClanPlayer newLeader = clan.getMember(args[1]);

		if (newLeader == null) {
			sender.sendMessage(Lang.getString("cmd.leader.out_clan"));
			return;
		}

		clan.setLeader(newLeader.getName());
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.leader.success"), sender.getName(), newLeader.getName()));
	}

	// ===========================================================================================
	// /clan info
	// ===========================================================================================
	private void info(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.stats.no_clan"));
			return;
		}

		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.title"), clan.getDisplayname()));
		// The leader's name takes the color of the rank literally named "Leader", so that rank
		// must exist in every clan for this line to work.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.leader"), clan.getRank("Leader").getColor() + clan.getLeader()));
		// A clan with no join message shows the language file's "none" text in its place.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.welcome"), clan.getJoinMessage() == null ? Lang.getString("cmd.info.welcome.none") : clan.getJoinMessage()));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.balance"), clan.getBalance()));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.home"), clan.getHome() == null ? Lang.getString("cmd.info.home.no") : Lang.getString("cmd.info.home.yes")));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.pvp"), clan.isPvP() ? Lang.getString("cmd.info.pvp.on") : Lang.getString("cmd.info.pvp.off")));
		// Each member is prefixed with their rank's color and followed by a reset to yellow, so
		// the separator and the next name do not take on the previous rank's color. The count in
		// front is the full member total, whether members are online or not.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.info.players"), clan.getMembers().size(), Joiner.on(Lang.getString("cmd.info.players.splitter")).join(clan.getMembers().values()
				.stream().map(x -> clan.getRank(x.getRank()).getColor() + x.getName() + ChatColor.YELLOW).collect(Collectors.toList()))));
	}

	// ===========================================================================================
	// /clan deposit
	// ===========================================================================================
	private void pay(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.pay.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Paying in needs BALANCE_DEPOSIT. Before any money moves, the amount is checked for being
		// present, numeric, non-negative and covered by the player's funds.
		if (!clan.hasPermission(cp, ClanPermission.BALANCE_DEPOSIT)) {
			sender.sendMessage(Lang.getString("cmd.pay.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.pay.amount_needed"));
			return;
		}

		// isDigits accepts only plain digit strings. Decimals such as "2.5", signs and exponents
		// are refused, so deposits are always whole amounts.
		if (!NumberUtils.isDigits(args[1])) {
			sender.sendMessage(Lang.getString("cmd.pay.amount_invalid"));
			return;
		}

		double amount = Double.parseDouble(args[1]);

		if (amount < 0) {
			sender.sendMessage(Lang.getString("cmd.pay.amount_invalid"));
			return;
		}

		if (Main.economy == null) {
			sender.sendMessage(Lang.getString("cmd.pay.economy_fail"));
			return;
		}

		// The funds are checked on the player's own account, not on the clan, and the step needs a
		// configured economy.
		if (!Main.economy.has(player, amount)) {
			sender.sendMessage(Lang.getString("cmd.pay.no_money"));
			return;
		}

		// The player is charged first, then the clan balance grows by the same amount. The
		// broadcast number is written using MessageFormat's number rules for the default locale.
		Main.economy.withdrawPlayer(player, amount);
		clan.balanceDeposit(amount);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.pay.success"), player.getName(), amount));
	}

	// ===========================================================================================
	// /clan withdraw
	// ===========================================================================================
	private void take(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.take.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Mirrors pay in reverse: the amount comes out of the clan balance and is paid into the
		// sender's own account, so BALANCE_TAKE lets a member draw on clan money.
		if (!clan.hasPermission(cp, ClanPermission.BALANCE_TAKE)) {
			sender.sendMessage(Lang.getString("cmd.take.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.take.amount_needed"));
			return;
		}

		if (!NumberUtils.isDigits(args[1])) {
			sender.sendMessage(Lang.getString("cmd.take.amount_invalid"));
			return;
		}

		double amount = Double.parseDouble(args[1]);

		if (amount < 0) {
			sender.sendMessage(Lang.getString("cmd.take.amount_invalid"));
			return;
		}

		if (Main.economy == null) {
			sender.sendMessage(Lang.getString("cmd.take.economy_fail"));
			return;
		}

		// The clan's own balance must cover the request; the player's funds play no part here.
		if (!clan.balanceHas(amount)) {
			sender.sendMessage(Lang.getString("cmd.take.no_money"));
			return;
		}

		// The player is credited first and the clan debited second. Both happen only after the
		// balance check, so the clan cannot be taken below the amount it holds.
		Main.economy.depositPlayer(player, amount);
		clan.balanceTake(amount);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.take.success"), player.getName(), amount));
	}

	// ===========================================================================================
	// /clan home
	// ===========================================================================================
	private void home(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.home.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.HOME_TP)) {
			sender.sendMessage(Lang.getString("cmd.home.no_permission"));
			return;
		}

		// Without a saved home there is nowhere to go, so no cooldown is started.
		if (clan.getHome() == null) {
			sender.sendMessage(Lang.getString("cmd.home.no_home"));
			return;
		}

		// Cooldowns are kept by player name under the key "clan_home", so each member has their
		// own timer whichever clan they are in.
		if (Cooldown.has(player.getName(), "clan_home")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.home.cooldown"), Utils.getTimeLeft(Cooldown.left(player.getName(), "clan_home"))));
			return;
		}

		// The config gives seconds, and they are turned into milliseconds: 30 becomes 30000. The
		// cooldown starts before the teleport, so a refused teleport still uses it up.
		Cooldown.set(player.getName(), "clan_home", Main.config.getInt("settings.clans.cooldowns.home") * 1000);
		// teleport reports whether the move actually happened. A cancelled teleport gets the
		// "denied" text instead of "success".
		sender.sendMessage(player.teleport(clan.getHome().getLocation()) ? Lang.getString("cmd.home.success") : Lang.getString("cmd.home.denied"));
	}

	// ===========================================================================================
	// /clan pvp
	// ===========================================================================================
	private void pvp(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.pvp.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Each call flips the clan's PvP flag. The cooldown is per player, so two members with PVP
		// rights could each toggle it in turn.
		if (!clan.hasPermission(cp, ClanPermission.PVP)) {
			sender.sendMessage(Lang.getString("cmd.pvp.no_permission"));
			return;
		}

		if (Cooldown.has(player.getName(), "clan_pvp")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.pvp.cooldown"), Utils.getTimeLeft(Cooldown.left(player.getName(), "clan_pvp"))));
			return;
		}

		Cooldown.set(player.getName(), "clan_pvp", Main.config.getInt("settings.clans.cooldowns.pvp") * 1000);

		// The flag is flipped first and then read again, so the broadcast always names the state
		// now in force.
		clan.setPvP(!clan.isPvP());
		clan.broadcast(MessageFormat.format((clan.isPvP() ? Lang.getString("cmd.pvp.success.on") : Lang.getString("cmd.pvp.success.off")), sender.getName()));
	}

	// ===========================================================================================
	// /clan sethome
	// ===========================================================================================
	private void sethome(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.sethome.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.HOME_SET)) {
			sender.sendMessage(Lang.getString("cmd.sethome.no_permission"));
			return;
		}

		// "near" means a home exists in the same world (compared by object identity) and lies
		// under 5 blocks away. The world check comes first because Location.distance throws for
		// locations in different worlds.
		boolean near = clan.getHome() != null && clan.getHome().getLocation().getWorld() == player.getWorld() && clan.getHome().getLocation().distance(player.getLocation()) < 5.0D;

		// Typing "none" or "null", or standing near the current home, removes it; anywhere else
		// moves it to the player's spot. For example, running the command 3 blocks from the home
		// clears it, while 8 blocks away moves it.
		if ((args.length > 1 && (args[1].equalsIgnoreCase("none") || args[1].equalsIgnoreCase("null"))) || near) {
			clan.setHome(null);
			clan.broadcast(MessageFormat.format(Lang.getString("cmd.sethome.removed"), player.getName()));

		} else {
			clan.setHome(player.getLocation());
			clan.broadcast(MessageFormat.format(Lang.getString("cmd.sethome.success"), player.getName()));
		}
	}

	// ===========================================================================================
	// /clan stats
	// ===========================================================================================
	private void stats(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.stats.no_clan"));
			return;
		}

		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.title"), clan.getDisplayname()));
		// Rating comes from the stats object's getPoints, the same value used to sort the top
		// list.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.rating"), clan.getStats().getPoints()));
		// Age is the time from clanCreated (epoch milliseconds) to now, worded by
		// Utils.getTimeLeft.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.created"), Utils.getTimeLeft(System.currentTimeMillis() - clan.getStats().clanCreated)));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.player_kills"), clan.getStats().killPlayer));
		// One line carries two numbers: ordinary mob kills and spawner mob kills, which the admin
		// mob cap splits apart.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.mob_kills"), clan.getStats().killMob, clan.getStats().killSpawnerMob));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.max_balance"), clan.getStats().maxBalance));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.max_players"), clan.getStats().maxPlayers));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.player_deaths"), clan.getStats().deathByPlayer));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.mob_deaths"), clan.getStats().deathByMob));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.block_break"), clan.getStats().blockBreak));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.stats.block_place"), clan.getStats().blockPlace));
	}

	// ===========================================================================================
	// /clan top
	// ===========================================================================================
	private void top(CommandSender sender, Command command, String label, String[] args) {
		// Turns the 1-based page number typed by the player into a 0-based index. No argument or a
		// non-numeric one gives 0, "3" gives 2, "0" gives -1 and is refused, and "2.5" passes
		// isNumber but toInt falls back to 1, so page 0.
		int page = ((args.length > 1 && NumberUtils.isNumber(args[1])) ? NumberUtils.toInt(args[1], 1) - 1 : 0);

		if (page < 0) {
			sender.sendMessage(Lang.getString("cmd.top.page_invalid"));
			return;
		}

		// Listing and sorting run in an async scheduler task, away from the main server thread,
		// and the command returns at once.
		Bukkit.getScheduler().runTaskAsynchronously(Main.plugin, () -> {
			List<Clan> clans = ClanManager.getClans();

			if (clans.size() == 0) {
				sender.sendMessage(Lang.getString("cmd.top.no_clans"));
				return;
			}

			// Clans are sorted by points, highest first, and the page takes ten after skipping
			// page*10. Index 2 shows places 21 to 30.
			List<Clan> show = clans.stream().sorted(Comparator.comparing((Clan x) -> x.getStats().getPoints()).reversed()).skip(page * 10).limit(10).collect(Collectors.toList());

			// A page past the end, such as page 5 with 23 clans, gets the "blank page" text
			// instead of an empty table.
			if (show.size() == 0) {
				sender.sendMessage(Lang.getString("cmd.top.page_blank"));
				return;
			}

			// The total page count is the clan count divided by ten, rounded up: 23 clans give
			// 2.3, which becomes 3.
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.top.title"), (page + 1), new BigDecimal(clans.size() / 10D).setScale(0, RoundingMode.UP).intValue()));

			// Place numbers carry on across pages, so the first entry of index 2 is shown as 21.
			int i = page * 10 + 1;
			for (Clan clan : show) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.top.format"), i, clan.getDisplayname(), clan.getLeader(), clan.getStats().getPoints()));
				i++;
			}

			TextComponent prev = new TextComponent(" « Назад ");

			// On the first page the back arrow is red and cannot be clicked. Elsewhere it runs
			// "/clan top <page>", which as a 1-based number is the previous page: viewing index 2
			// (page 3) it runs "/clan top 2".
			if (page - 1 < 0) {
				prev.setColor(net.md_5.bungee.api.ChatColor.RED);

			} else {
				prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.YELLOW + "Прошлая страница")));
				prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan top " + (page)));
				prev.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
			}

			TextComponent next = new TextComponent(" Вперед » ");

			// The forward arrow is disabled once every clan fits on the pages so far. With 23
			// clans, index 2 gives 23 <= 30, so it is disabled; index 1 gives 23 > 20, so clicking
			// runs "/clan top 3".
			if (clans.size() <= ((page + 1) * 10)) {
				next.setColor(net.md_5.bungee.api.ChatColor.RED);

			} else {
				next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.YELLOW + "Следующая страница")));
				next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan top " + (page + 2)));
				next.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
			}

			TextComponent msg = new TextComponent("");
			msg.addExtra(ChatColor.YELLOW + "  ");
			msg.addExtra(prev);
			msg.addExtra(" | ");
			msg.addExtra(next);

			// Clickable components need a player's spigot sender, so the console gets the table
			// without the arrows.
			if (sender instanceof Player) {
				((Player) sender).spigot().sendMessage(msg);
			}
		});
	}

	// ===========================================================================================
	// /clan invite
	// ===========================================================================================
	private void invite(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.invite.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Inviting needs INVITE. The target must be online under the exact name, belong to no
		// clan, and the inviting clan must still have room.
		if (!clan.hasPermission(cp, ClanPermission.INVITE)) {
			sender.sendMessage(Lang.getString("cmd.invite.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.invite.name_needed"));
			return;
		}

		Player target = Bukkit.getPlayerExact(args[1]);

		if (target == null) {
			sender.sendMessage(Lang.getString("cmd.invite.offline"));
			return;
		}

		// Membership is looked up by the typed argument. getPlayerExact has already required it to
		// match an online player's name.
		if (ClanManager.getClanByPlayer(args[1]) != null) {
			sender.sendMessage(Lang.getString("cmd.invite.already"));
			return;
		}

		// The size limit counts only current members. Pending invites are not counted, which is
		// why accept checks the limit again.
		if (clan.getMembers().size() >= Main.config.getInt("settings.clans.size")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.invite.oversized"), Main.config.getInt("settings.clans.size")));
			return;
		}

		player.sendMessage(MessageFormat.format(Lang.getString("cmd.invite.success_sender"), target.getName()));
		target.sendMessage(MessageFormat.format(Lang.getString("cmd.invite.success_target"), sender.getName(), clan.getDisplayname()));

		// Builds a line with clickable /clan accept and /clan deny parts. Each part runs its
		// command for the target when clicked and shows a hover hint.
		TextComponent deny = new TextComponent("/clan deny");
		deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.RED + "Отклонить приглашение")));
		deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan deny"));
		deny.setColor(net.md_5.bungee.api.ChatColor.RED);

		TextComponent accept = new TextComponent("/clan accept");
		accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(ChatColor.GREEN + "Принять приглашение")));
		accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept"));
		accept.setColor(net.md_5.bungee.api.ChatColor.GREEN);

		TextComponent msg = new TextComponent("Напишите ");
		msg.setColor(net.md_5.bungee.api.ChatColor.YELLOW);
		msg.addExtra(accept);
		msg.addExtra(ChatColor.YELLOW + " для вступления в клан или ");
		msg.addExtra(deny);
		msg.addExtra(ChatColor.YELLOW + " для отклонения приглашения.");

		target.spigot().sendMessage(msg);

		// The request is stored only after all messages are sent; accept and deny later find it
		// through ClanRequest.get for the target.
		ClanRequest.createInvite(player, target, clan);
	}

	// ===========================================================================================
	// /clan join
	// ===========================================================================================
	private void join(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		// Needs the mClans.admin node rather than a clan permission, and lets the sender enter any
		// clan by name with no invite and no size limit.
		if (!sender.hasPermission("mClans.admin")) {
			sender.sendMessage(Lang.getString("cmd.no_permissions"));
			return;
		}

		Clan self = ClanManager.getClanByPlayer(sender.getName());

		if (self != null) {
			sender.sendMessage(Lang.getString("cmd.join.already"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.join.name_needed"));
			return;
		}

		Clan clan = ClanManager.getClanByName(args[1]);

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.join.name_invalid"));
			return;
		}

		// join must come before getMember, which would return null for a non-member. The admin is
		// then given the Leader rank directly; setLeader is not called, so the clan's recorded
		// leader stays the same.
		clan.join(player);
		clan.getMember(sender.getName()).setRank("Leader");

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.join.success"), sender.getName()));
	}

	// ===========================================================================================
	// /clan kick
	// ===========================================================================================
	private void kick(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.kick.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Kicking needs KICK and a member name. Members whose rank is named "Leader" cannot be
		// kicked, whoever is recorded as leader.
		if (!clan.hasPermission(cp, ClanPermission.KICK)) {
			sender.sendMessage(Lang.getString("cmd.kick.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.kick.name_needed"));
			return;
		}

		ClanPlayer kickcp = clan.getMember(args[1]);

		if (kickcp == null) {
			sender.sendMessage(Lang.getString("cmd.kick.out_clan"));
			return;
		}

		if (clan.getRank(kickcp.getRank()).getName().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.kick.leader"));
			return;
		}

		// The broadcast goes out before kick, while the removed player is still on the clan's
		// member list.
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.kick.success"), sender.getName(), kickcp.getName()));
		clan.kick(kickcp.getName());
	}

	// ===========================================================================================
	// /clan leave
	// ===========================================================================================
	private void leave(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.leave.no_clan"));
			return;
		}

		// Only the clan's recorded leader is refused. Anyone else is removed by the same kick call
		// used for /clan kick, after the broadcast.
		if (clan.getLeader().equals(sender.getName())) {
			sender.sendMessage(Lang.getString("cmd.leave.leader"));
			return;
		}

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.leave.success"), sender.getName()));
		clan.kick(sender.getName());
	}

	// ===========================================================================================
	// /clan tpall
	// ===========================================================================================
	private void tpall(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.tpall.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Summoning all members needs TPALL. The member list and the cooldown are then handled
		// inside an async task.
		if (!clan.hasPermission(cp, ClanPermission.TPALL)) {
			sender.sendMessage(Lang.getString("cmd.tpall.no_permission"));
			return;
		}

		Bukkit.getScheduler().runTaskAsynchronously(Main.plugin, () -> {
			// Collects every online member except the sender; members whose getPlayer returns null
			// are dropped.
			List<Player> online = clan.getMembers().values().stream().map(ClanPlayer::getPlayer).filter(Objects::nonNull).filter(x -> x != player).collect(Collectors.toList());

			// With nobody to summon, the command stops before the cooldown check, so no cooldown
			// is used.
			if (online.size() == 0) {
				sender.sendMessage(Lang.getString("cmd.tpall.no_online"));
				return;
			}

			if (Cooldown.has(player.getName(), "clan_tpall")) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.tpall.cooldown"), Utils.getTimeLeft(Cooldown.left(player.getName(), "clan_tpall"))));
				return;
			}

			Cooldown.set(player.getName(), "clan_tpall", Main.config.getInt("settings.clans.cooldowns.tpall") * 1000);
			// Each teleport is handed to the main thread through callSyncMethod, and the async
			// task does not wait for them. Members go to wherever the sender stands when each call
			// runs.
			online.forEach(x -> Bukkit.getScheduler().callSyncMethod(Main.plugin, () -> x.teleport(player)));

			// The success broadcast is sent without waiting for the teleports to finish or
			// checking whether they worked.
			clan.broadcast(Lang.getString("cmd.tpall.success"));
		});
	}

	// ===========================================================================================
	// /clan rename
	// ===========================================================================================
	private void rename(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.rename.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Renaming needs RENAME. The new tag then goes through the same letter, length and color
		// rules as create, but the cost is paid from the clan balance.
		if (!clan.hasPermission(cp, ClanPermission.RENAME)) {
			sender.sendMessage(Lang.getString("cmd.rename.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.rename.name_needed"));
			return;
		}

		String newname = ChatColor.translateAlternateColorCodes('&', args[1]);
		String strippedname = ChatColor.stripColor(newname);
		String oldname = clan.getDisplayname();

		// The comparison uses colored display names, so changing only the color (for example
		// "&aWolves" to "&bWolves") counts as a change and is allowed.
		if (newname.equals(oldname)) {
			sender.sendMessage(Lang.getString("cmd.rename.equals"));
			return;
		}

		// A stripped-name match is refused only when it belongs to a different clan. The clan's
		// own name matches itself, so a color-only change passes this check.
		Clan sameName = ClanManager.getClanByName(strippedname);
		if (sameName != null && sameName != clan) {
			sender.sendMessage(Lang.getString("cmd.rename.exists"));
			return;
		}

		// Uses the same letter rule as create: Latin letters and Cyrillic U+0410 to U+044F only,
		// checked after colors are removed.
		if (!strippedname.matches("[A-Za-z\u0410-\u044f]*")) {
			sender.sendMessage(Lang.getString("cmd.rename.regex"));
			return;
		}

		if (strippedname.length() > Main.config.getInt("settings.clans.sizes.tag.max")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.rename.too_long"), Main.config.getInt("settings.clans.sizes.tag.max")));
			return;
		}

		if (strippedname.length() < Main.config.getInt("settings.clans.sizes.tag.min")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.rename.too_short"), Main.config.getInt("settings.clans.sizes.tag.min")));
			return;
		}

		// Uses the same scan as create: format codes and the four dark colors (4, 1, 0, 8) are
		// refused in the new tag.
		Matcher m = Pattern.compile("(?i)" + "\u00a7" + "[0-9A-FK-OR]").matcher(newname);

		while (m.find()) {
			if (ChatColor.getByChar(m.group().replace("\u00a7", "")).isFormat()) {
				sender.sendMessage(Lang.getString("cmd.rename.styles"));
				return;
			}

			if (m.group().equals("\u00a74") || m.group().equals("\u00a71") || m.group().equals("\u00a70") || m.group().equals("\u00a78")) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.rename.colors"), m.group()));
				return;
			}
		}

		// The configured rename cost is read as a double and checked against the clan balance, not
		// the player's account. With a cost of 500 and a balance of 120, the message reports 380
		// missing.
		if (!clan.balanceHas(Main.config.getDouble("settings.clans.costs.rename"))) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.rename.no_money"), Main.config.getDouble("settings.clans.costs.rename") - clan.getBalance()));
			return;
		}

		// The fee is taken before the rename, and only once every check has passed.
		clan.balanceTake(Main.config.getDouble("settings.clans.costs.rename"));
		clan.rename(newname);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.rename.success"), sender.getName(), oldname, newname));
	}

	// ===========================================================================================
	// /clan ranks
	// ===========================================================================================
	private void ranks(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		// A bare "/clan ranks" prints the rank help, which itself checks RANK_MANAGE.
		if (args.length == 1) {
			ranks_help(sender, command, label, args);

		} else {
			switch (args[1].toLowerCase()) {
				case "new":
				case "create":
					ranks_create(sender, command, label, args);
					break;

				case "delete":
				case "remove":
				case "del":
				case "rem":
					ranks_remove(sender, command, label, args);
					break;

				case "perms":
				case "permissions":
					ranks_permissions(sender, command, label, args);
					break;

				case "list":
					ranks_list(sender, command, label, args);
					break;

				// Any other second word is taken as a rank name. A rank named like a keyword (for
				// example "list") is caught by the cases above and cannot be managed this way.
				default:
					ranks_manage(sender, command, label, args);
			}
		}
	}

	// ===========================================================================================
	// /clan ranks perms
	// ===========================================================================================
	private void ranks_permissions(CommandSender sender, Command command, String label, String[] args) {
		// Lists every ClanPermission constant with its description. No clan or rank check is made,
		// so any player can see the permission names used by add and take.
		for (ClanPermission perm : ClanPermission.values()) {
			sender.sendMessage(ChatColor.YELLOW + perm.name() + " - " + perm.getDescription());
		}
	}

	// ===========================================================================================
	// /clan ranks create
	// ===========================================================================================
	private void ranks_create(CommandSender sender, Command command, String label, String[] args) {
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Players only is already enforced by ranks. Creating a rank also needs RANK_MANAGE and
		// room under the configured rank limit.
		if (!clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.no_permission"));
			return;
		}

		// The limit is checked on the clan's current rank count before the name is looked at, so a
		// full clan is refused whatever name is given.
		if (clan.getRanks().size() >= Main.config.getInt("settings.ranks.max")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_create.many_ranks"), Main.config.getInt("settings.ranks.max")));
			return;
		}

		// The rank name is the third argument ("/clan ranks create <name>"), so exactly two
		// arguments means it is missing.
		if (args.length == 2) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.name_needed"));
			return;
		}

		String rank = args[2];

		// Rank names follow the same letter rule as clan tags but have their own length bounds
		// from settings.clans.sizes.rank.name.
		if (!rank.matches("[A-Za-z\u0410-\u044f]*")) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.name_letters"));
			return;
		}

		if (rank.length() < Main.config.getInt("settings.clans.sizes.rank.name.min")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_create.name_short"), Main.config.getInt("settings.clans.sizes.rank.name.min")));
			return;
		}

		if (rank.length() > Main.config.getInt("settings.clans.sizes.rank.name.max")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_create.name_long"), Main.config.getInt("settings.clans.sizes.rank.name.max")));
			return;
		}

		// A name that getRank already resolves is refused, so an existing rank is never replaced.
		if (clan.getRank(rank) != null) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.already"));
			return;
		}

		clan.addRank(rank);
		// The new rank is announced in gray, before any color has been set for it.
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_create.success"), sender.getName(), ChatColor.GRAY + rank));
	}

	// ===========================================================================================
	// /clan ranks remove
	// ===========================================================================================
	private void ranks_remove(CommandSender sender, Command command, String label, String[] args) {
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_remove.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
			sender.sendMessage(Lang.getString("cmd.ranks_remove.no_permission"));
			return;
		}

		if (args.length == 2) {
			sender.sendMessage(Lang.getString("cmd.ranks_remove.name_needed"));
			return;
		}

		ClanRank rank = clan.getRank(args[2]);

		if (rank == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_remove.no_rank"));
			return;
		}

		// The "Leader" and "Player" ranks cannot be removed, because other handlers look them up
		// by those exact names (info, kick, setrank, rank editing).
		if (rank.getName().equals("Leader") || rank.getName().equals("Player")) {
			sender.sendMessage(Lang.getString("cmd.ranks_remove.protected"));

		} else {
			clan.removeRank(rank.getName());
			clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_remove.success"), sender.getName(), rank.getColor() + rank.getName()));
		}
	}

	// ===========================================================================================
	// /clan ranks list
	// ===========================================================================================
	private void ranks_list(CommandSender sender, Command command, String label, String[] args) {
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_list.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
			sender.sendMessage(Lang.getString("cmd.ranks_list.no_permission"));
			return;
		}

		// Every rank of the clan is listed in its own color, joined with the splitter from the
		// language file.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_list.success"), Joiner.on(Lang.getString("cmd.ranks_list.splitter")).join(clan.getRanks().values().stream()
				.map(x -> x.getColor() + x.getName())
				.collect(Collectors.toList())
		)));
	}

	// ===========================================================================================
	// /clan ranks <rank>
	// ===========================================================================================
	private void ranks_manage(CommandSender sender, Command command, String label, String[] args) {
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.no_permission"));
			return;
		}

		// The rank named by the second argument is looked up once. Every handler below receives it
		// along with the clan, so none of them repeats the lookup.
		ClanRank rank = clan.getRank(args[1]);

		if (clan.getRank(args[1]) == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.no_rank"));
			return;
		}

		// "/clan ranks <rank>" with no action shows the same info as "/clan ranks <rank> info".
		if (args.length == 2) {
			ranks_manage_info(sender, command, label, args, clan, rank);

		} else {
			switch (args[2].toLowerCase()) {
				case "add":
					ranks_manage_add(sender, command, label, args, clan, rank);
					break;

				case "take":
				case "remove":
					ranks_manage_remove(sender, command, label, args, clan, rank);
					break;

				case "color":
					ranks_manage_color(sender, command, label, args, clan, rank);
					break;

				case "name":
				case "rename":
					ranks_manage_rename(sender, command, label, args, clan, rank);
					break;

				case "info":
					ranks_manage_info(sender, command, label, args, clan, rank);
					break;

				default:
					unknown(sender, command, label, args);
			}
		}
	}

	// ===========================================================================================
	// /clan ranks <rank> add <permission>
	// ===========================================================================================
	private void ranks_manage_add(CommandSender sender, Command command, String label, String[] args, Clan clan, ClanRank rank) {
		// The rank named "Leader" cannot be granted permissions through this command.
		if (rank.getName().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.add.protected"));
			return;
		}

		if (args.length == 3) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.add.permission_needed"));
			return;
		}

		// The permission is resolved from the fourth argument by ClanPermission.getByName; an
		// unknown name is refused.
		ClanPermission permission = ClanPermission.getByName(args[3]);

		if (permission == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.add.no_permission"));
			return;
		}

		rank.addPermission(permission);
		// The change is made on the rank and then saved through save(true), so it is not lost when
		// the clan is reloaded.
		clan.save(true);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_manage.add.success"), sender.getName(), rank.getColor() + rank.getName(), permission.name()));
	}

	// ===========================================================================================
	// /clan ranks <rank> take <permission>
	// ===========================================================================================
	private void ranks_manage_remove(CommandSender sender, Command command, String label, String[] args, Clan clan, ClanRank rank) {
		// Like add, the rank named "Leader" cannot be edited here. Taking a permission the rank
		// does not hold is refused before anything is saved.
		if (rank.getName().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.remove.protected"));
			return;
		}

		if (args.length == 3) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.remove.permission_needed"));
			return;
		}

		ClanPermission permission = ClanPermission.getByName(args[3]);

		if (permission == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.remove.no_permission"));
			return;
		}

		if (!rank.hasPermission(permission)) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.remove.permission_missing"));
			return;
		}

		rank.takePermission(permission);
		clan.save(true);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_manage.remove.success"), sender.getName(), rank.getColor() + rank.getName(), permission.name()));
	}

	// ===========================================================================================
	// /clan ranks <rank> color <color>
	// ===========================================================================================
	private void ranks_manage_color(CommandSender sender, Command command, String label, String[] args, Clan clan, ClanRank rank) {
		if (args.length == 3) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.color.color_needed"));
			return;
		}

		// Utils.getColorByName turns the typed name into a ChatColor; null means the name was not
		// recognised.
		ChatColor color = Utils.getColorByName(args[3]);

		if (color == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.color.color_invalid"));
			return;
		}

		// Format codes such as BOLD are refused, so a rank color is always a plain color.
		if (!color.isColor()) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.color.no_styles"));
			return;
		}

		// These are the same four dark colors refused in clan tags and welcome messages: dark red,
		// black, dark blue and dark gray.
		if (color == ChatColor.DARK_RED || color == ChatColor.BLACK || color == ChatColor.DARK_BLUE || color == ChatColor.DARK_GRAY) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.color.no_colors"));
			return;
		}

		rank.setColor(color);
		clan.save(true);

		// The confirmation shows the color's enum name written in that color.
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_manage.color.success"), sender.getName(), rank.getName(), rank.getColor() + rank.getColor().name()));
	}

	// ===========================================================================================
	// /clan ranks <rank> rename <name>
	// ===========================================================================================
	private void ranks_manage_rename(CommandSender sender, Command command, String label, String[] args, Clan clan, ClanRank rank) {
		// "Leader" and "Player" keep fixed names, because other handlers find those ranks by those
		// exact names.
		if (rank.getName().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.rename.no_leader"));
			return;
		}

		if (rank.getName().equals("Player")) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.rename.no_player"));
			return;
		}

		// The new name is the fourth argument, and it goes through the same letter and length
		// rules as ranks_create.
		if (args.length == 3) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.rename.name_needed"));
			return;
		}

		String name = args[3];

		if (!name.matches("[A-Za-z\u0410-\u044f]*")) {
			sender.sendMessage(Lang.getString("cmd.ranks_manage.rename.name_letters"));
			return;
		}

		if (name.length() < Main.config.getInt("settings.clans.sizes.rank.name.min")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_manage.rename.name_short"), Main.config.getInt("settings.clans.sizes.rank.name.min")));
			return;
		}

		if (name.length() > Main.config.getInt("settings.clans.sizes.rank.name.max")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_manage.rename.name_long"), Main.config.getInt("settings.clans.sizes.rank.name.max")));
			return;
		}

		// Another rank under the new name would be replaced by this one.
		ClanRank sameName = clan.getRank(name);
		if (sameName != null && sameName != rank) {
			sender.sendMessage(Lang.getString("cmd.ranks_create.already"));
			return;
		}

		// The old name is kept before renameRank, because the rank reports its new name once the
		// call returns.
		String oldname = rank.getName();
		clan.renameRank(rank.getName(), name);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.ranks_manage.rename.success"), sender.getName(), rank.getColor() + oldname, rank.getColor() + name));
	}

	// ===========================================================================================
	// /clan ranks <rank> info
	// ===========================================================================================
	private void ranks_manage_info(CommandSender sender, Command command, String label, String[] args, Clan clan, ClanRank rank) {
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_manage.info.title"), rank.getName()));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_manage.info.name"), rank.getColor() + rank.getName()));
		// The permissions are joined with ", ", or a red placeholder word is shown when the rank
		// has none.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_manage.info.permissions"), rank.getPermissions().size() == 0 ? ChatColor.RED + "нет" : Joiner.on(", ").join(rank.getPermissions())));
	}

	// ===========================================================================================
	// /clan setrank
	// ===========================================================================================
	private void setrank(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.setrank.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Assigning ranks needs RANK_SET. The target must be a member who is not ranked "Leader",
		// and the new rank must exist and not be "Leader".
		if (!clan.hasPermission(cp, ClanPermission.RANK_SET)) {
			sender.sendMessage(Lang.getString("cmd.setrank.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.setrank.name_needed"));
			return;
		}

		ClanPlayer player = clan.getMember(args[1]);

		if (player == null) {
			sender.sendMessage(Lang.getString("cmd.setrank.out_clan"));
			return;
		}

		// The target's rank is compared by its stored name, so a member holding the Leader rank
		// cannot be moved to another rank here.
		if (player.getRank().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.setrank.leader"));
			return;
		}

		if (args.length == 2) {
			sender.sendMessage(Lang.getString("cmd.setrank.rank_needed"));
			return;
		}

		ClanRank rank = clan.getRank(args[2]);

		if (rank == null) {
			sender.sendMessage(Lang.getString("cmd.setrank.no_rank"));
			return;
		}

		// The Leader rank cannot be handed out with this command, so it can only be reached
		// through other commands such as the admin join.
		if (rank.getName().equals("Leader")) {
			sender.sendMessage(Lang.getString("cmd.setrank.no_leader"));
			return;
		}

		// Only the member's rank name is changed, and save(true) then writes the clan out.
		player.setRank(rank.getName());
		clan.save(true);

		clan.broadcast(MessageFormat.format(Lang.getString("cmd.setrank.success"), sender.getName(), player.getName(), rank.getColor() + rank.getName()));
	}

	// ===========================================================================================
	// /clan rank|ranks without arguments
	// ===========================================================================================
	private void ranks_help(CommandSender sender, Command command, String label, String[] args) {
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.ranks_help.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		if (!clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
			sender.sendMessage(Lang.getString("cmd.ranks_help.no_permission"));
			return;
		}

		// Each help line is filled with the label the player actually typed, so an alias of /clan
		// shows up in the help text.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.create"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.remove"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.add"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.take"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.color"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.rename"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.info"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.list"), label));
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.ranks_help.permissions"), label));
	}

	// ===========================================================================================
	// /clan help
	// ===========================================================================================
	private void help(CommandSender sender, Command command, String label, String[] args) {
		// Works for any sender. The clan is looked up by sender name, so the console is treated as
		// having no clan.
		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		// Without a clan, only the create hint is shown, followed by the top line and any admin
		// lines at the end.
		if (clan == null) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.create"), label));

		} else {
			ClanPlayer cp = clan.getMember(sender.getName());

			// Each optional line appears only when the sender's rank holds the permission that the
			// matching handler checks.
			if (clan.hasPermission(cp, ClanPermission.RENAME)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.rename"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.DELETE)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.remove"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.LEADER)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.leader"), label));
			}

			// Info, stats and leave need no permission, so every member sees those lines.
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.info"), label));
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.stats"), label));

			if (clan.hasPermission(cp, ClanPermission.WELCOME)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.welcome"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.BALANCE_DEPOSIT)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.pay"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.BALANCE_TAKE)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.take"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.PVP)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.pvp"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.INVITE)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.invite"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.KICK)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.kick"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.TPALL)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.tpall"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.RANK_MANAGE)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.ranks"), label));
			}

			if (clan.hasPermission(cp, ClanPermission.RANK_SET)) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.setrank"), label));
			}

			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.leave"), label));
		}

		// The top list needs neither a clan nor a permission, so it is shown to every sender.
		sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.top"), label));

		// Admin lines follow the mClans.admin node that join and reload check. The admin
		// subcommand itself uses the separate "*" node and is not listed.
		if (sender.hasPermission("mClans.admin")) {
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.join"), label));
			sender.sendMessage(MessageFormat.format(Lang.getString("cmd.help.reload"), label));
		}
	}

	// ===========================================================================================
	// /clan accept
	// ===========================================================================================
	private void accept(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		// Fetches the pending request stored for this player by ClanRequest.createInvite.
		ClanRequest cr = ClanRequest.get(player);

		if (cr == null) {
			sender.sendMessage(Lang.getString("cmd.accept.no_requests"));
			return;
		}

		// Only invite requests are handled; a request of any other type gets no reply and stays as
		// it is.
		if (cr instanceof ClanRequestInvite) {
			ClanRequestInvite cri = (ClanRequestInvite) cr;

			Clan clan = ClanManager.getClanByPlayer(sender.getName());

			// A player who joined another clan after being invited cannot accept. The invite is
			// denied so it does not stay pending.
			if (clan != null) {
				sender.sendMessage(Lang.getString("cmd.accept.invite.already"));
				cri.deny();
				return;
			}

			// The size limit is checked again here, because the clan may have filled up after the
			// invite was sent. A full clan also ends the request.
			if (cri.getClan().getMembers().size() >= Main.config.getInt("settings.clans.size")) {
				sender.sendMessage(Lang.getString("cmd.accept.oversized"));
				cri.deny();
				return;
			}

			// The clan is announced the new member's name along with the inviter's name, read from
			// the request.
			cri.accept();
			cri.getClan().broadcast(MessageFormat.format(Lang.getString("cmd.accept.invite.success"), sender.getName(), cri.getSenderName()));
		}
	}

	// ===========================================================================================
	// /clan deny
	// ===========================================================================================
	private void deny(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Player player = (Player) sender;

		ClanRequest cr = ClanRequest.get(player);

		if (cr == null) {
			sender.sendMessage(Lang.getString("cmd.deny.no_requests"));
			return;
		}

		if (cr instanceof ClanRequestInvite) {
			ClanRequestInvite cri = (ClanRequestInvite) cr;

			Clan clan = ClanManager.getClanByPlayer(sender.getName());

			// As in accept, a player who is already in a clan has the stale invite cleared, with
			// the "already" text instead of the usual confirmation.
			if (clan != null) {
				sender.sendMessage(Lang.getString("cmd.deny.invite.already"));
				cri.deny();
				return;
			}

			cri.deny();
			sender.sendMessage(Lang.getString("cmd.deny.invite.success_sender"));

			// The inviter is told only when getSender returns a player. When it returns null, for
			// example if the inviter has logged off, only the invited player gets a message.
			if (cri.getSender() != null) {
				cri.getSender().sendMessage(MessageFormat.format(Lang.getString("cmd.deny.invite.success_target"), sender.getName()));
			}
		}
	}

	// ===========================================================================================
	// /clan welcome
	// ===========================================================================================
	private void welcome(CommandSender sender, Command command, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(Lang.getString("cmd.only_players"));
			return;
		}

		Clan clan = ClanManager.getClanByPlayer(sender.getName());

		if (clan == null) {
			sender.sendMessage(Lang.getString("cmd.welcome.no_clan"));
			return;
		}

		ClanPlayer cp = clan.getMember(sender.getName());

		// Setting the join message needs WELCOME. Everything after the subcommand becomes the
		// message text.
		if (!clan.hasPermission(cp, ClanPermission.WELCOME)) {
			sender.sendMessage(Lang.getString("cmd.welcome.no_permission"));
			return;
		}

		if (args.length == 1) {
			sender.sendMessage(Lang.getString("cmd.welcome.welcome_needed"));
			return;
		}

		// All words after "welcome" are joined with single spaces, so "/clan welcome &aHi all"
		// gives "&aHi all" before colors are converted.
		String welcome = Joiner.on(" ").join(Arrays.copyOfRange(args, 1, args.length));
		welcome = ChatColor.translateAlternateColorCodes('&', welcome);

		// The same color rules as clan tags apply: format codes and the four dark colors 4, 1, 0
		// and 8 are refused.
		Matcher m = Pattern.compile("(?i)" + "\u00a7" + "[0-9A-FK-OR]").matcher(welcome);

		while (m.find()) {
			if (ChatColor.getByChar(m.group().replace("\u00a7", "")).isFormat()) {
				sender.sendMessage(Lang.getString("cmd.welcome.styles"));
				return;
			}

			if (m.group().equals("\u00a74") || m.group().equals("\u00a71") || m.group().equals("\u00a70") || m.group().equals("\u00a78")) {
				sender.sendMessage(MessageFormat.format(Lang.getString("cmd.welcome.colors"), m.group()));
				return;
			}
		}

		// The stored text keeps its section-sign colors, and info shows it as it is.
		clan.setWelcome(welcome);
		clan.broadcast(MessageFormat.format(Lang.getString("cmd.welcome.success"), sender.getName(), welcome));
	}

	// ===========================================================================================
	// /clan reload
	// ===========================================================================================
	private void reload(CommandSender sender, Command command, String label, String[] args) {
		// Needs the mClans.admin node. Nothing else is checked, so the console can reload as well.
		if (!sender.hasPermission("mClans.admin")) {
			sender.sendMessage(Lang.getString("cmd.no_permissions"));
			return;
		}

		// Main.config is replaced with a fresh load of config.yml and Lang is set up again.
		// Handlers read limits, costs and cooldown lengths on every call, so new values apply to
		// the next command, while running cooldowns keep the length they started with.
		Main.config = Config.get("config.yml");
		Lang.init();

		sender.sendMessage(Lang.getString("cmd.reload.success"));
	}

	// ===========================================================================================
	// /clan <unknown>
	// ===========================================================================================
	private void unknown(CommandSender sender, Command command, String label, String[] args) {
		// The reply is the same whether the unknown word came first or as a rank action under
		// ranks_manage.
		sender.sendMessage(Lang.getString("cmd.unknown"));
	}
}
