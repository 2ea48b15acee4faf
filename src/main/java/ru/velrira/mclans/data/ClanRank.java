package ru.velrira.mclans.data;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

/**
 * A rank as stored inside Clan.ranks. A rank holding ALL has every permission.
 */
public class ClanRank {

    private String name;
    private ChatColor color;
    // Morphia stores no empty list, so a rank loaded without permissions keeps this empty one.
    private List<ClanPermission> permissions = new ArrayList<>();

    /**
     * No-argument constructor for Morphia when loading from the database.
     */
    private ClanRank() {
    }

    public ClanRank(String name, ChatColor color, List<ClanPermission> permissions) {
        this.name = name;
        this.color = color;
        setPermissions(permissions);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChatColor getColor() {
        return color;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public List<ClanPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<ClanPermission> permissions) {
        // Callers hand in fixed-size lists (Arrays.asList, singletonList), so a copy is kept that
        // addPermission and takePermission can change.
        this.permissions = new ArrayList<>(permissions);
    }

    public boolean hasPermission(ClanPermission permission) {
        return permissions.contains(ClanPermission.ALL) || permissions.contains(permission);
    }

    public void addPermission(ClanPermission permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
    }

    public void takePermission(ClanPermission permission) {
        permissions.remove(permission);
    }
}
