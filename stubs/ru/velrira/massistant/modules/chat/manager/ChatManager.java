// Stand-in for the chat plug-in's ChatManager (not served here). A chat line that starts with a
// registered mode character loses it and goes to that mode's handler; ordinary chat is formatted
// as the registered placeholder keys followed by "<%1$s> %2$s", each key replaced by its
// handler's text. The server stand-in creates it and registers it as a chat listener.
package ru.velrira.massistant.modules.chat.manager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatManager implements Listener {
    private static ChatManager instance;

    private final Map<Character, Consumer<AsyncPlayerChatEvent>> modes = new LinkedHashMap<>();
    private final Map<String, Function<AsyncPlayerChatEvent, String>> placeholders = new LinkedHashMap<>();

    public ChatManager() {
        instance = this;
    }

    public static ChatManager getInstance() {
        return instance;
    }

    public void registerMode(char symbol, Consumer<AsyncPlayerChatEvent> handler) {
        modes.put(symbol, handler);
    }

    public void registerPlaceholder(String key, Function<AsyncPlayerChatEvent, String> handler) {
        placeholders.put(key, handler);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        String message = event.getMessage();
        Consumer<AsyncPlayerChatEvent> mode = message.isEmpty() ? null : modes.get(message.charAt(0));
        if (mode != null) {
            event.setMessage(message.substring(1));
            mode.accept(event);
            return;
        }
        String format = String.join("", placeholders.keySet()) + event.getFormat();
        for (Map.Entry<String, Function<AsyncPlayerChatEvent, String>> p : placeholders.entrySet()) {
            format = format.replace(p.getKey(), p.getValue().apply(event));
        }
        event.setFormat(format);
    }
}
