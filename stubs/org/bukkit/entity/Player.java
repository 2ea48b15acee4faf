// Stand-in for Bukkit's Player: what a player gets is printed as "[NAME] text"; operators hold
// every permission, other players none.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class Player extends LivingEntity {
    private final PrintStream out;
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super(name, location);
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Here operators hold every permission and others none; in Bukkit a permission's default
        // decides, so a default-true node is held by all.
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to;
        out.println(getName() + " is now at " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }

    public boolean teleport(Entity to) {
        return teleport(to.getLocation());
    }

    /** Says the message in chat: the chat event decides its format and who gets it. */
    public void chat(String message) {
        // In this stub a message starting with "/" is chatted, where Bukkit runs it as a command.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message, new HashSet<>(Bukkit.getOnlinePlayers()));
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(String.format(event.getFormat(), getName(), event.getMessage()));
        }
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(render(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Player.this.sendMessage((type == ChatMessageType.ACTION_BAR ? "(action bar) " : "") + render(components));
        }

        /** The text, then the command of each clickable part, as "(click: /cmd)". */
        private String render(BaseComponent... components) {
            StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(components));
            clicks(text, Arrays.asList(components));
            return text.toString();
        }

        private void clicks(StringBuilder text, Iterable<BaseComponent> components) {
            for (BaseComponent c : components) {
                if (c.getClickEvent() != null) text.append(" (click: ").append(c.getClickEvent().getValue()).append(")");
                if (c.getExtra() != null) clicks(text, c.getExtra());
            }
        }
    }
}
