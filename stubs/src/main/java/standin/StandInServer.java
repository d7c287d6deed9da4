// Stand-in for a Paper server: the worlds "world" and "world_nether" (spawn 0 64 0), players who
// join and quit, the commands of loaded plug-ins, the scheduler and the plugin manager. It loads a
// plug-in as Paper does, from the plugin.yml its class loader holds, and prints what players and
// the console are sent, and every log line, to one stream.
package standin;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private final File worldContainer;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + stripColours(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Grants every permission, whereas Paper's console, an operator, is still denied a
            // permission whose declared default is false.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new World(name, 0, 64, 0));
        }
        logger.setUseParentHandlers(false);
        Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        BlueMapAPI.unregister();
    }

    public static String stripColours(String text) {
        return text.replaceAll("§.", "");
    }

    public void print(String line) {
        out.println(line);
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds: its main class, its commands and
     * its permission defaults. Enabling it is a separate step, as on Paper.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in " + loader);
            }
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // The main class is built with no check of api-version or declared dependencies, both of
        // which Paper checks before loading.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader);
        // Keeps only each command's name and usage, so plugin.yml aliases and the "plugin:name"
        // form, which Paper also registers, are unknown here.
        description.getCommands().forEach((name, command) -> commands.put(name.toLowerCase(Locale.ROOT),
                new PluginCommand(name, command == null ? null : (String) command.get("usage"))));
        pluginManager.addPlugin(plugin, description.getPermissions());
        return plugin;
    }

    /**
     * Installs BlueMap, with one map for each world, and makes its API ready.
     */
    public void installBlueMap() {
        Map<Object, BlueMapWorld> blueMapWorlds = new LinkedHashMap<>();
        worlds.values().forEach(world -> blueMapWorlds.put(world.getUID(), new BlueMapWorld(List.of(new BlueMapMap(world.getName())))));
        pluginManager.addPlugin(new Plugin() {
            @Override
            public String getName() {
                return "BlueMap";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        }, Map.of());
        BlueMapAPI.register(new BlueMapAPI(blueMapWorlds));
    }

    /**
     * A player joins at 0.5 64 0.5 in "world"; a known name is the same player again.
     */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new StandInPlayer(this, name));
        player.join(op, new Location(worlds.get("world"), 0.5, 64, 0.5));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player != null) {
            player.quit();
        }
    }

    /**
     * Any player the server has seen, online or not, by name in any case.
     */
    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs a command line typed without its '/'.
     */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        // Only commands of loaded plug-ins are found, so built-in commands such as /help get the
        // unknown-command reply.
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The completions of the last argument of a partly typed command line; a trailing space
     * starts an empty argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getWorldContainer() {
        return worldContainer;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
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
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = player(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }
}
