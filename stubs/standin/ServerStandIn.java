// Stand-in for the Minecraft server that hosts the plug-in (no such server can be had here): one
// world, the Bukkit scheduler, events and services, an in-memory Vault economy and the chat
// plug-in's ChatManager. It loads the plug-in named by plugin.yml with its data folder in
// SERVER_DIR/plugins/NAME (SERVER_DIR defaults to run/), enables it, then reads console lines:
//   join NAME | quit NAME | op NAME | money NAME [AMOUNT] | tp NAME X Y Z | break NAME | place NAME
//   hit A T DAMAGE | shoot A T DAMAGE   (A, T: a player's name, zombie, or spawned: from a spawner)
//   NAME /cmd args | NAME text | /cmd args (the console) | stop
// What a player gets is printed as "[NAME] text", what the console gets as "[console] text".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import ru.velrira.massistant.modules.chat.manager.ChatManager;

public class ServerStandIn implements Server {
    private static final double HEALTH = 20;

    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private final World world = new World("world");
    private final Location spawn = new Location(world, 0, 64, 0);
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> online = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, PluginCommand> labels = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.enable(new File(System.getenv().getOrDefault("SERVER_DIR", "run")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.run(line.trim());
            } catch (Exception e) {
                server.out.println("An internal error occurred while running: " + line);
                e.printStackTrace();
            }
        }
        server.plugin.onDisable();
        System.exit(0);
    }

    /** Sets up the server as Vault, an economy and the chat plug-in would have it, then enables the plug-in. */
    private void enable(File serverDir) throws Exception {
        Bukkit.setServer(this);
        // ECONOMY=off starts the server without an economy plug-in behind Vault.
        if (!"off".equals(System.getenv("ECONOMY"))) servicesManager.register(Economy.class, new MemoryEconomy());
        pluginManager.registerEvents(new ChatManager(), null);

        YamlConfiguration description = YamlConfiguration.loadConfiguration(
                new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
        String name = description.getString("name");
        for (String command : description.getConfigurationSection("commands").getValues(false).keySet()) {
            PluginCommand pc = new PluginCommand(command, description.getStringList("commands." + command + ".aliases"));
            commands.put(command, pc);
            labels.put(command.toLowerCase(), pc);
            pc.getAliases().forEach(alias -> labels.put(alias.toLowerCase(), pc));
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(serverDir, "plugins/" + name), commands, logger);
        plugin.onEnable();
    }

    private void run(String line) {
        String[] w = line.split(" +");
        switch (w.length > 1 ? w[0] : "") {
            case "join" -> {
                Player player = new Player(w[1], spawn, out);
                player.setOp(ops.contains(w[1]));
                online.put(w[1], player);
                out.println(w[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
                return;
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player(w[1])));
                online.remove(w[1]);
                out.println(w[1] + " left the game");
                return;
            }
            case "op" -> {
                ops.add(w[1]);
                if (online.containsKey(w[1])) online.get(w[1]).setOp(true);
                out.println(w[1] + " is now an operator");
                return;
            }
            case "money" -> {
                if (w.length > 2) balances.put(w[1], Double.parseDouble(w[2]));
                out.println(w[1] + " has " + BigDecimal.valueOf(balances.getOrDefault(w[1], 0D)).stripTrailingZeros().toPlainString() + " money");
                return;
            }
            case "tp" -> {
                player(w[1]).teleport(new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                return;
            }
            case "break" -> {
                pluginManager.callEvent(new BlockBreakEvent(player(w[1])));
                return;
            }
            case "place" -> {
                pluginManager.callEvent(new BlockPlaceEvent(player(w[1])));
                return;
            }
            case "hit", "shoot" -> {
                Entity damager = entity(w[1]);
                hit(w[0].equals("shoot") ? new Projectile(damager) : damager, entity(w[2]), Double.parseDouble(w[3]));
                return;
            }
            default -> {
            }
        }
        if (line.startsWith("/")) {
            command(console, line.substring(1));
        } else if (w.length > 1 && line.substring(w[0].length() + 1).startsWith("/")) {
            command(player(w[0]), line.substring(w[0].length() + 2));
        } else if (w.length > 1) {
            player(w[0]).chat(line.substring(w[0].length() + 1));
        } else {
            out.println("Unknown console line: " + line);
        }
    }

    private void command(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        PluginCommand command = labels.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void hit(Entity damager, Entity target, double damage) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target, damage);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        // No health is kept. Damage of 20 or more is only reported as a kill, anything less as a
        // hurt, and the target is left unchanged. A real server lowers the entity's health and
        // removes it once that reaches zero.
        out.println(target.getName() + (damage >= HEALTH ? " was killed by " : " was hurt by ") + damager.getName());
    }

    private Entity entity(String name) {
        if (name.equals("zombie")) return new Monster("zombie", spawn);
        if (!name.equals("spawned")) return player(name);
        Monster monster = new Monster("zombie", spawn);
        pluginManager.callEvent(new SpawnerSpawnEvent(monster));
        return monster;
    }

    private Player player(String name) {
        Player player = online.get(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " is online");
        return player;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getVersion() {
        // A fixed string here, where a real server reports its own version text.
        return "stand-in";
    }

    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online.values();
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    /** The economy plug-in behind Vault: balances by player name, kept in memory. */
    private class MemoryEconomy implements Economy {
        @Override
        public boolean has(Player player, double amount) {
            return getBalance(player) >= amount;
        }

        @Override
        public double getBalance(Player player) {
            return balances.getOrDefault(player.getName(), 0D);
        }

        @Override
        public void withdrawPlayer(Player player, double amount) {
            balances.put(player.getName(), getBalance(player) - amount);
        }

        @Override
        public void depositPlayer(Player player, double amount) {
            balances.put(player.getName(), getBalance(player) + amount);
        }
    }
}
