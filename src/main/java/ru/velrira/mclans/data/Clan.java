/*
 * Holds one clan as a Morphia document in the "clans" collection: its name, display name, leader,
 * balance, PvP flag, welcome text, home, statistics, ranks and members. Members are keyed by
 * player name and refer to their rank by name, while ranks are keyed by lower-cased name, so rank
 * lookups ignore case. Most mutators end with save(true), which hands the clan to
 * ClanManager.update at once. getStats only raises the transient save flag, which needSave reports
 * so the write can happen later.
 */
package ru.velrira.mclans.data;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bson.types.ObjectId;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.IndexOptions;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Transient;

import ru.velrira.mclans.ClanManager;
import ru.velrira.mclans.Main;
import ru.velrira.mclans.utils.Lang;
import ru.velrira.mclans.utils.Utils;

@Entity(value = "clans", noClassnameStored = true)
public class Clan {

    @Id private ObjectId id;
    /**
     * Both names carry unique indexes, so two clans whose names differ only in colour codes still
     * clash on name.
     */
    @Indexed(options = @IndexOptions(unique = true)) private String name;
    @Indexed(options = @IndexOptions(unique = true)) private String displayname;
    private String leader;
    private long balance;
    private boolean pvp;
    private String welcome;

    private ClanHome home;
    private ClanStatistics stats;

    // Morphia stores and loads no empty map, so a clan without ranks or members keeps these.
    private HashMap<String, ClanRank> ranks = new HashMap<>();
    private HashMap<String, ClanPlayer> members = new HashMap<>();

    /**
     * Pending-write flag, not stored, set by getStats and by save(false), cleared by save(true).
     */
    @Transient private boolean save;

    /**
     * No-argument constructor used by Morphia when it loads a clan.
     */
    private Clan() {
    }

    /**
     * The plain name is the given name with colour codes stripped and the display name keeps them.
     * The creator becomes the only member, with rank "Leader", so maxPlayers starts at 1.
     */
    public Clan(String name, Player leader) {
        this.name = ChatColor.stripColor(name);
        this.displayname = name;
        this.leader = leader.getName();
        this.balance = 0;
        this.pvp = false;
        this.welcome = null;
        this.home = null;

        this.stats = new ClanStatistics();
        stats.clanCreated = System.currentTimeMillis();
        stats.maxPlayers = 1;

        this.ranks = getDefaultRanks();
        this.members = new HashMap<String, ClanPlayer>() {{
            put(leader.getName(), new ClanPlayer(leader, "Leader"));
        }};
    }

    /**
     * Builds ranks from the keys under settings.ranks.default, each keyed lower-case while its
     * ClanRank keeps the config spelling. Whatever the config says, "leader" ends up holding only
     * ALL, and "player" is added with CHAT, HOME_TP and BALANCE_DEPOSIT if the config lacks it.
     */
    private static HashMap<String, ClanRank> getDefaultRanks() {
        return new HashMap<String, ClanRank>() {{
            for(String name : Main.config.getConfigurationSection("settings.ranks.default").getValues(false).keySet()){
                // ChatColor.valueOf and ClanPermission::valueOf need exact constant names and
                // throw IllegalArgumentException on anything else.
                ChatColor color = ChatColor.valueOf(Main.config.getString("settings.ranks.default." + name + ".color"));
                List<ClanPermission> permissions = Main.config.getStringList("settings.ranks.default." + name + ".permissions").stream().map(ClanPermission::valueOf).collect(Collectors.toList());
                put(name.toLowerCase(), new ClanRank(name, color, permissions));
            }

            if(containsKey("leader")){
                get("leader").setPermissions(Collections.singletonList(ClanPermission.ALL));
            }else{
                put("leader", new ClanRank("Leader", ChatColor.GOLD, Collections.singletonList(ClanPermission.ALL)));
            }

            if(!containsKey("player")) put("player", new ClanRank("Player", ChatColor.GRAY, Arrays.asList(ClanPermission.CHAT, ClanPermission.HOME_TP, ClanPermission.BALANCE_DEPOSIT)));
        }};
    }

    public String getDisplayname() {
        return displayname;
    }

    /**
     * Same split as the constructor: a name like "§6Wolves" is stored as "Wolves" with display
     * name "§6Wolves".
     */
    public void rename(String newname){
        name = ChatColor.stripColor(newname);
        displayname = newname;
        save(true);
    }

    public boolean needSave(){
        return save;
    }

    public void delete(){
        ClanManager.delete(this);
    }

    public void sendWelcome(Player player) {
        if (welcome != null) Utils.sendActionBar(player, MessageFormat.format(Lang.getString("clan.welcome.format"), displayname, welcome));
    }

    public Map<String, ClanRank> getRanks() {
        return ranks;
    }

    /**
     * The statistics fields are public and can be changed by any caller, so handing them out marks
     * the clan as needing a save.
     */
    public ClanStatistics getStats() {
        save = true;
        return stats;
    }

    public String getJoinMessage() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
        save(true);
    }

    public ObjectId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLeader(){
        return leader;
    }

    /**
     * The old leader is demoted before the new one is promoted, so naming the current leader
     * demotes and then re-promotes them. "Player" and "Leader" find their ranks through the
     * lower-cased lookup.
     */
    public void setLeader(String player){
        ClanPlayer oldLeader = getMember(leader);
        if(oldLeader != null) oldLeader.setRank("Player");

        ClanPlayer newLeader = getMember(player);
        if(newLeader != null){
            leader = player;
            newLeader.setRank("Leader");
        }

        save(true);
    }

    public long getBalance() {
        return balance;
    }

    public boolean isPvP() {
        return pvp;
    }

    public void setPvP(boolean pvp) {
        this.pvp = pvp;
        save(true);
    }

    public ClanHome getHome() {
        return home;
    }

    public void setHome(Location home) {
        this.home = (home == null) ? null : new ClanHome(home);
        save(true);
    }

    public Map<String, ClanPlayer> getMembers(){
        return members;
    }

    /**
     * The compound assignment casts the double sum back to long, so 10 plus 2.7 stores 12.
     * maxBalance keeps the highest balance reached.
     */
    public void balanceDeposit(double amount) {
        balance += amount;
        if(stats.maxBalance < balance) stats.maxBalance = balance;
        save(true);
    }

    public void balanceTake(double amount) {
        balance -= amount;
        save(true);
    }

    /**
     * The cast drops the fraction, so 5.9 becomes 5.
     */
    public void balanceSet(double amount) {
        balance = (long) amount;
        save(true);
    }

    /**
     * Looks up the member's rank by name, ignoring case, and lets that rank decide.
     */
    public boolean hasPermission(ClanPlayer player, ClanPermission permission){
        return getRank(player.getRank()).hasPermission(permission);
    }

    public boolean balanceHas(double amount) {
        return balance >= amount;
    }

    /**
     * Only members whose getPlayer() is non-null are messaged; the format gets the display name as
     * {0} and the text as {1}.
     */
    public void broadcast(String message) {
        members.forEach((k,v) -> {
            if(v.getPlayer() != null) v.getPlayer().sendMessage(MessageFormat.format(Lang.getString("clan.broadcast"), displayname, message));
        });
    }

    /**
     * Both the key and the rank's own name are lower-cased; the new rank is gray, has no
     * permissions and replaces any rank with the same key.
     */
    public void addRank(String rank) {
        ranks.put(rank.toLowerCase(), new ClanRank(rank.toLowerCase(), ChatColor.GRAY, new ArrayList<>()));
        save(true);
    }

    public void addRank(ClanRank rank) {
        ranks.put(rank.getName().toLowerCase(), rank);
        save(true);
    }

    public void renameRank(String oldName, String newName) {
        // Rank names match case-insensitively; a stored key out of case (which the repair pass at
        // start hands in) is taken as it is. The rank is re-keyed under the lower-cased new
        // name, and its members are moved to it.
        ClanRank r = ranks.containsKey(oldName) ? ranks.remove(oldName) : ranks.remove(oldName.toLowerCase());
        // If neither key exists, r is null and this call throws NullPointerException.
        r.setName(newName);
        ranks.put(newName.toLowerCase(), r);
        for(ClanPlayer m : members.values()){
            if(m.getRank().equalsIgnoreCase(oldName)) m.setRank(newName);
        }
        save(true);
    }

    /**
     * Members of the removed rank, matched ignoring case, fall back to "Player".
     */
    public void removeRank(String rank) {
        ranks.remove(rank.toLowerCase());
        for(ClanPlayer m : members.values()){
            if(m.getRank().equalsIgnoreCase(rank)) m.setRank("Player");
        }
        save(true);
    }

    public ClanRank getRank(String rank) {
        return ranks.get(rank.toLowerCase());
    }

    /**
     * A member with the same name is replaced. maxPlayers only rises: going from 3 to 4 members
     * sets it to 4, and later kicks never lower it.
     */
    public void join(Player player) {
        this.members.put(player.getName(), new ClanPlayer(player, "Player"));
        if(stats.maxPlayers < members.size()) stats.maxPlayers = members.size();
        sendWelcome(player);
        save(true);
    }

    /**
     * Scans members by their stored name with exact case rather than using the map key; returns
     * null when there is no match.
     */
    public ClanPlayer getMember(String player) {
        return members.values().stream().filter(x -> x.getName().equals(player)).findFirst().orElse(null);
    }

    /**
     * Removes by map key; an absent name changes nothing but still triggers a save.
     */
    public void kick(String player) {
        this.members.remove(player);
        save(true);
    }

    /**
     * save(true) writes now and clears the flag, while save(false) writes nothing and only marks
     * the clan as pending.
     */
    public void save(boolean force){
        if(force) ClanManager.update(this);
        this.save = !force;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", id).append("name", name).append("displayname", displayname)
                .append("leader", leader).append("balance", balance).append("pvp", pvp).append("welcome", welcome)
                .append("home", home).append("stats", stats).append("ranks", ranks).append("members", members)
                .append("save", save).toString();
    }

    public String getWelcome() {
        return welcome;
    }

}
