// Plays a Paper server's part for one plug-in jar: loads and enables it in the folder it runs in,
// then reads lines from standard input (see the README) until "stop" or the end of input, and
// disables it. Usage: java -jar diamondclaims-stubs-1.0-console.jar PLUGIN.jar
package standin;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        // Only the one jar named on the command line is loaded, unlike a Paper server, which loads
        // every plug-in jar in its plugins folder.
        JavaPlugin plugin = server.loadPlugin(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        server.getPluginManager().enablePlugin(plugin);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            System.out.flush();
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    /**
     * Runs one input line; false once it is "stop".
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        int slash = line.indexOf('/');
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(words[1]);
                case "move" -> {
                    StandInPlayer player = player(words[1]);
                    World world = words.length > 5 ? server.getWorld(words[5]) : player.getWorld();
                    player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                }
                case "give" -> {
                    StandInPlayer player = player(words[1]);
                    for (ItemStack left : player.getInventory().addItem(new ItemStack(Material.DIAMOND, Integer.parseInt(words[2]))).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), left);
                    }
                }
                case "diamonds" -> server.print(words[1] + " holds " + diamonds(player(words[1])) + " diamond(s)");
                case "tab" -> server.print("completions: " + String.join(", ", server.tabComplete(sender(words[1]), line.substring(slash + 1))));
                case "break", "place", "use" -> fire(words);
                // Scheduled tasks advance only when a tick line asks for them, one scheduler tick
                // per count, unlike a Paper server, which ticks on its own about twenty times a
                // second.
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "bluemap" -> server.installBlueMap();
                case "markers" -> markers();
                default -> {
                    if (slash < 0) {
                        throw new IllegalArgumentException("unknown line");
                    }
                    // The word before the slash picks the sender, either the console or a joined
                    // player, whereas a Paper server's console runs each typed command as the
                    // console sender.
                    server.dispatchCommand(sender(words[0]), line.substring(slash + 1));
                }
            }
        } catch (RuntimeException exception) {
            server.print("[console] cannot run '" + line + "': " + exception);
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : player(name);
    }

    private static int diamonds(StandInPlayer player) {
        int total = player.getInventory().getItemInOffHand().getType() == Material.DIAMOND ? player.getInventory().getItemInOffHand().getAmount() : 0;
        for (ItemStack item : player.getInventory().getStorageContents()) {
            total += item != null && item.getType() == Material.DIAMOND ? item.getAmount() : 0;
        }
        return total;
    }

    private void fire(String[] words) {
        StandInPlayer player = player(words[1]);
        Block block = new Block(player.getWorld(), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        Event event = switch (words[0]) {
            case "break" -> new BlockBreakEvent(block, player);
            case "place" -> new BlockPlaceEvent(block, player);
            default -> new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        };
        server.getPluginManager().callEvent(event);
        server.print(words[0] + " by " + player.getName() + ": " + (((Cancellable) event).isCancelled() ? "cancelled" : "allowed"));
    }

    private void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.getScheduler().tick();
            for (StandInPlayer player : server.getOnlinePlayers()) {
                List<String> counts = new ArrayList<>();
                player.takeParticles().forEach((colour, count) -> counts.add(colour + "=" + count));
                if (!counts.isEmpty()) {
                    server.print("[" + player.getName() + " particles] " + String.join(" ", counts));
                }
            }
        }
    }

    private void markers() {
        for (BlueMapMap map : BlueMapAPI.getInstance().map(BlueMapAPI::getMaps).orElse(List.of())) {
            for (MarkerSet set : map.getMarkerSets().values()) {
                for (Map.Entry<String, ShapeMarker> entry : set.getMarkers().entrySet()) {
                    ShapeMarker marker = entry.getValue();
                    List<String> corners = new ArrayList<>();
                    marker.getShape().getPoints().forEach(point -> corners.add((int) point[0] + "," + (int) point[1]));
                    server.print("marker map=" + map.getId() + " set=" + set.getLabel() + " id=" + entry.getKey() + " label=" + marker.getLabel()
                            + " corners=" + String.join(" ", corners) + " fill=" + marker.getFillColor() + " line=" + marker.getLineColor());
                }
            }
        }
    }
}
