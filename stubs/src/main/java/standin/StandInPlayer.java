// Stand-in for a Paper server's player: prints what it is sent, gets permissions by op or by the
// plug-ins' defaults, and counts the dust particles it is shown by colour.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Integer> particles = new TreeMap<>();
    private boolean op;
    private boolean online;
    private Location location;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // Offline-mode ids: the same name is the same player after a restart.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void join(boolean op, Location spawn) {
        this.op = op;
        this.online = true;
        this.location = spawn;
    }

    void quit() {
        online = false;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    /**
     * The dust particles shown since the last call, as "colour=count" by colour.
     */
    public Map<String, Integer> takeParticles() {
        Map<String, Integer> shown = new TreeMap<>(particles);
        particles.clear();
        return shown;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        // Returns the held object itself, whereas Paper's getLocation gives a fresh copy on each
        // call.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean hasPermission(String permission) {
        String byDefault = server.getPluginManager().permissionDefault(permission);
        // Only the exact spellings "true", "false" and "not op" count, whereas Bukkit also accepts
        // forms such as "notop" or "!op" and applies permission attachments, which this stub
        // lacks.
        return op ? !byDefault.equals("false") : byDefault.equals("true") || byDefault.equals("not op");
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.stripColours(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar] " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        server.print("[" + name + " title] " + (plain(title.title()) + " " + plain(title.subtitle())).trim());
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // Nothing is drawn: only dust particles are counted, by colour, and any other particle is
        // ignored.
        if (data instanceof Particle.DustOptions dust) {
            particles.merge(dust.getColor().toString(), count, Integer::sum);
        }
    }

    private static String plain(Component component) {
        return StandInServer.stripColours(LegacyComponentSerializer.legacySection().serialize(component));
    }
}
