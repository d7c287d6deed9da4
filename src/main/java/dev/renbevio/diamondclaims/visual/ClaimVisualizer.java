/*
 * Shows chunk claim borders to a player as colored dust particles for a limited time.
 * startVisualMode clamps the radius, replaces any running display for that player and shows a
 * popup for the current chunk. It then starts a repeating task that redraws the chunk grid around
 * the player every 10 ticks and shows a new popup whenever the player enters another chunk. Each
 * player has at most one task, kept in activeTasks by UUID.
 */
package dev.renbevio.diamondclaims.visual;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;
import dev.renbevio.diamondclaims.claims.Claim;
import dev.renbevio.diamondclaims.claims.ClaimKey;
import dev.renbevio.diamondclaims.claims.ClaimManager;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ClaimVisualizer {
    /**
     * Border colors picked by colorFor: near white for unclaimed, green for own, blue for trusted,
     * red for someone else's, gold for server claims.
     */
    private static final Color UNCLAIMED_COLOR = Color.fromRGB(245, 245, 245);
    private static final Color OWNED_COLOR = Color.fromRGB(60, 255, 80);
    private static final Color TRUSTED_COLOR = Color.fromRGB(65, 150, 255);
    private static final Color OTHER_COLOR = Color.fromRGB(255, 65, 65);
    private static final Color SERVER_COLOR = Color.fromRGB(255, 190, 35);

    private final DiamondClaimsPlugin plugin;
    private final ClaimManager claimManager;
    /**
     * Holds one running task per player UUID. An entry is removed when its task ends itself, is
     * replaced or the plugin shuts down.
     */
    private final ConcurrentMap<UUID, BukkitTask> activeTasks = new ConcurrentHashMap<>();

    public ClaimVisualizer(DiamondClaimsPlugin plugin, ClaimManager claimManager) {
        this.plugin = plugin;
        this.claimManager = claimManager;
    }

    public void show(Player player) {
        startVisualMode(player, plugin.getConfig().getInt("visual.show-radius", 1));
    }

    public void showNearby(Player player) {
        startVisualMode(player, plugin.getConfig().getInt("visual.nearby-radius", 2));
    }

    public void startVisualMode(Player player, int requestedRadius) {
        if (!enabled(player)) {
            return;
        }
        int radius = clampRadius(player, requestedRadius);
        // Stops any earlier display first, which keeps one task per player and tells the player
        // the old display stopped.
        cancel(player, true);

        int durationSeconds = Math.max(1, plugin.getConfig().getInt("visual.duration-seconds", 10));
        // The task runs every 10 ticks, i.e. twice per second.
        int maxRuns = Math.max(1, durationSeconds * 2);
        ClaimKey startingChunk = ClaimKey.from(player.getLocation());
        showChunkPopup(player, startingChunk);
        plugin.messages().send(player, "visual-show-start", "%radius%", String.valueOf(radius), "%duration%", String.valueOf(durationSeconds));

        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            private int runs;
            private ClaimKey currentChunk = startingChunk;

            @Override
            public void run() {
                // runs counts draws: with a 10 second duration maxRuns is 20, so the grid is drawn
                // on runs 0 to 19 and the 21st run ends the task. cancel is the visualizer's
                // method, since a plain Runnable has none, and passing false sends no stop
                // message.
                if (!player.isOnline() || runs++ >= maxRuns) {
                    cancel(player, false);
                    return;
                }
                ClaimKey updatedChunk = ClaimKey.from(player.getLocation());
                // The popup appears only when the player enters a new chunk, while the grid
                // follows the player's current chunk on every run.
                if (!updatedChunk.equals(currentChunk)) {
                    currentChunk = updatedChunk;
                    showChunkPopup(player, currentChunk);
                }
                drawGrid(player, currentChunk, radius);
            }
        }, 0L, 10L);
        activeTasks.put(player.getUniqueId(), task);
    }

    public void shutdown() {
        for (BukkitTask task : activeTasks.values()) {
            task.cancel();
        }
        activeTasks.clear();
    }

    private boolean enabled(Player player) {
        if (!plugin.getConfig().getBoolean("visual.enabled", true)) {
            plugin.messages().send(player, "visual-disabled");
            return false;
        }
        return true;
    }

    /**
     * Negative requests become 0, which draws only the player's own chunk; a request of 8 with
     * max-radius 5 sends a warning and uses 5.
     */
    private int clampRadius(Player player, int requestedRadius) {
        int maxRadius = Math.max(0, plugin.getConfig().getInt("visual.max-radius", 5));
        int radius = Math.max(0, requestedRadius);
        if (radius > maxRadius) {
            plugin.messages().send(player, "visual-radius-too-large", "%radius%", String.valueOf(radius), "%max%", String.valueOf(maxRadius));
            radius = maxRadius;
        }
        return radius;
    }

    private void cancel(Player player, boolean replaced) {
        BukkitTask existing = activeTasks.remove(player.getUniqueId());
        if (existing != null) {
            existing.cancel();
            if (replaced) {
                plugin.messages().send(player, "visual-show-stop");
            }
        }
    }

    private void drawGrid(Player player, ClaimKey center, int radius) {
        // Covers a square of (2r+1) by (2r+1) chunks, for example 25 chunks for radius 2, looking
        // up the claim of each one.
        for (int x = center.chunkX() - radius; x <= center.chunkX() + radius; x++) {
            for (int z = center.chunkZ() - radius; z <= center.chunkZ() + radius; z++) {
                ClaimKey key = new ClaimKey(center.world(), x, z);
                Claim claim = claimManager.getClaim(key).orElse(null);
                drawChunk(player, key, colorFor(player, claim));
            }
        }
    }

    private void drawChunk(Player player, ClaimKey key, Color color) {
        World world = player.getWorld();
        // Skips drawing when the key's world name differs from the player's current world.
        if (!world.getName().equals(key.world())) {
            return;
        }

        // Spacing is at least 0.5 blocks, which bounds the particle count; the outline sits at the
        // player's feet height plus y-offset.
        double spacing = Math.max(0.5, plugin.getConfig().getDouble("visual.particle-spacing", 1.0));
        double y = player.getLocation().getY() + plugin.getConfig().getDouble("visual.y-offset", 0.15);
        // Block bounds of the chunk: chunkX -2 gives x from -32 to -16. The far edge lies on the
        // next chunk's first block line, which closes the outline.
        int minX = key.chunkX() * 16;
        int minZ = key.chunkZ() * 16;
        int maxX = minX + 16;
        int maxZ = minZ + 16;
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.2F);

        // With spacing 1.0 each edge gets 17 points, from min to max inclusive.
        for (double x = minX; x <= maxX; x += spacing) {
            spawn(player, x, y, minZ, dust);
            spawn(player, x, y, maxZ, dust);
        }
        for (double z = minZ; z <= maxZ; z += spacing) {
            spawn(player, minX, y, z, dust);
            spawn(player, maxX, y, z, dust);
        }

        if (plugin.getConfig().getBoolean("visual.show-vertical-corners", true)) {
            // Corner posts rise 3 blocks above the outline, which gives 4 points per post with
            // spacing 1.0.
            for (double columnY = y; columnY <= y + 3.0; columnY += spacing) {
                spawn(player, minX, columnY, minZ, dust);
                spawn(player, minX, columnY, maxZ, dust);
                spawn(player, maxX, columnY, minZ, dust);
                spawn(player, maxX, columnY, maxZ, dust);
            }
        }
    }

    private void spawn(Player player, double x, double y, double z, Particle.DustOptions dust) {
        player.spawnParticle(Particle.DUST, new Location(player.getWorld(), x, y, z), 1, 0.0, 0.0, 0.0, 0.0, dust);
    }

    private void showChunkPopup(Player player, ClaimKey key) {
        if (!plugin.getConfig().getBoolean("visual.popup-on-chunk-change", true)) {
            return;
        }

        Claim claim = claimManager.getClaim(key).orElse(null);
        String messageKey;
        String owner = "";
        if (claim == null) {
            messageKey = "visual-unclaimed-popup";
        } else if (claim.isServerClaim()) {
            messageKey = "visual-server-popup";
            owner = claim.ownerName();
        } else if (claim.isOwner(player.getUniqueId())) {
            messageKey = "visual-owned-popup";
        } else if (claimManager.isTrusted(claim, player.getUniqueId())) {
            messageKey = "visual-trusted-popup";
            owner = claim.ownerName();
        } else {
            messageKey = "visual-other-popup";
            owner = claim.ownerName();
        }

        // owner stays empty for unclaimed and own chunks. The same value fills both %owner% and
        // %server_name%, and the text is parsed as section-sign legacy color codes.
        String text = plugin.messages().formatNoPrefix(messageKey, "%owner%", owner, "%server_name%", owner);
        Component component = LegacyComponentSerializer.legacySection().deserialize(text);
        // Any popup-type other than title, compared case-insensitively, uses the action bar. The
        // title fades in over 100 ms, stays for 1.5 s and fades out over 250 ms.
        if (plugin.getConfig().getString("visual.popup-type", "actionbar").equalsIgnoreCase("title")) {
            player.showTitle(Title.title(Component.empty(), component, Title.Times.times(Duration.ofMillis(100L), Duration.ofMillis(1500L), Duration.ofMillis(250L))));
        } else {
            player.sendActionBar(component);
        }
    }

    /**
     * Runs the same checks in the same order as showChunkPopup, so a server claim takes precedence
     * over ownership and trust, and owning takes precedence over being trusted.
     */
    private Color colorFor(Player player, Claim claim) {
        if (claim == null) {
            return UNCLAIMED_COLOR;
        }
        if (claim.isServerClaim()) {
            return SERVER_COLOR;
        }
        if (claim.isOwner(player.getUniqueId())) {
            return OWNED_COLOR;
        }
        if (claimManager.isTrusted(claim, player.getUniqueId())) {
            return TRUSTED_COLOR;
        }
        return OTHER_COLOR;
    }
}
