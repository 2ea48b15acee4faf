package ru.velrira.mclans.data;

import org.bukkit.entity.Player;
import org.mongodb.morphia.annotations.Transient;

/**
 * A member as stored inside Clan.members: the name and the rank's name. The online Player is
 * attached on join and dropped on quit, and is never stored.
 */
public class ClanPlayer {

    private String name;
    private String rank;

    @Transient private Player player;

    /**
     * No-argument constructor for Morphia when loading from the database.
     */
    private ClanPlayer() {
    }

    public ClanPlayer(Player player, String rank) {
        this.player = player;
        this.name = player.getName();
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
