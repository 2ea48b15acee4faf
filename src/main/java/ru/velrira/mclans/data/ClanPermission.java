/*
 * Lists the clan permissions that ranks grant, each carrying a description read from the language
 * strings when the enum is first loaded. getByName turns user text into a constant.
 */
package ru.velrira.mclans.data;

import ru.velrira.mclans.utils.Lang;

public enum ClanPermission {

    RANK_MANAGE(Lang.getString("permissions.rank_manage")),
    RANK_SET(Lang.getString("permissions.rank_set")),

    HOME_SET(Lang.getString("permissions.home_set")),
    HOME_TP(Lang.getString("permissions.home_tp")),

    BALANCE_TAKE(Lang.getString("permissions.balance_take")),
    BALANCE_DEPOSIT(Lang.getString("permissions.balance_deposit")),

    KICK(Lang.getString("permissions.kick")),
    INVITE(Lang.getString("permissions.invite")),

    CHAT(Lang.getString("permissions.chat")),

    PVP(Lang.getString("permissions.pvp")),

    DELETE(Lang.getString("permissions.delete")),

    LEADER(Lang.getString("permissions.leader")),

    TPALL(Lang.getString("permissions.tpall")),

    WELCOME(Lang.getString("permissions.welcome")),
    RENAME(Lang.getString("permissions.rename")),

    ALL(Lang.getString("permissions.all")),
    ;

    private String description;

    ClanPermission(String description){
        this.description = description;
    }

    /**
     * Upper-cases the text first, so "home_tp" finds HOME_TP; unknown names give null instead of
     * an exception.
     */
    public static ClanPermission getByName(String name){
        try{
            return Enum.valueOf(ClanPermission.class, name.toUpperCase());
        }catch(IllegalArgumentException e){
            return null;
        }
    }

    public String getDescription() {
        return description;
    }
}
