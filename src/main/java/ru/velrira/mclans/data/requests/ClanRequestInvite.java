/*
 * An invite from one player to another to join a given clan; accepting adds the target to that
 * clan and deleting drops the pending entry.
 */
package ru.velrira.mclans.data.requests;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.bukkit.entity.Player;

import ru.velrira.mclans.data.Clan;

public class ClanRequestInvite extends ClanRequest {

    private Clan clan;
    private String senderName;

    public ClanRequestInvite(Player sender, Player target, Clan clan) {
        super(sender, target);
        this.clan = clan;
        // The sender's name is saved when the invite is made.
        this.senderName = sender.getName();
    }

    public String getSenderName() {
        return senderName;
    }

    @Override
    public void accept() {
        // The target joins first, which also sends the welcome text and saves the clan, and only
        // then is the request removed.
        clan.join(getTarget());
        delete();
    }

    @Override
    public void deny() {
        delete();
    }

    public Clan getClan() {
        return clan;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("clan", clan).toString();
    }
}
