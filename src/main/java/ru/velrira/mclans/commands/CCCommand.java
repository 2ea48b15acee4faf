/*
 * Lets a player chat a line that starts with "%": the command's arguments are joined with single
 * spaces and sent as the player's own chat, and any sender that is not a player only gets the
 * only-players message.
 */
package ru.velrira.mclans.commands;

import com.google.common.base.Joiner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.velrira.mclans.utils.Lang;

public class CCCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        if (! (sender instanceof Player)) {
            sender.sendMessage(Lang.getString("cmd.only_players"));
            return true;
        }
        
        // With no arguments the player chats just "%".
        String message = "%" + Joiner.on(" ").join(args);
        
        ((Player) sender).chat(message);
        
        return true;
    }
}
