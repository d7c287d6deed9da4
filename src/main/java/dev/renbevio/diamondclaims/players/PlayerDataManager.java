/*
 * Keeps every player's record in an in-memory map keyed by UUID and mirrors it to players.yml in
 * the plugin data folder. load replaces the map from disk. Each mutating method puts an updated
 * copy into the map and then rewrites the whole file through save, so the file follows memory
 * after every change. Lookups create a zero-balance record on first use, and that record exists
 * only in memory until the next save.
 */
package dev.renbevio.diamondclaims.players;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerDataManager {
    private final JavaPlugin plugin;
    private final File playersFile;
    private final Map<UUID, PlayerData> players = new HashMap<>();

    public PlayerDataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playersFile = new File(plugin.getDataFolder(), "players.yml");
    }

    /**
     * Call this before the other methods, because any entries already held in memory are
     * discarded. A missing file or a missing players section leaves the map empty.
     */
    public void load() {
        players.clear();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(playersFile);
        ConfigurationSection section = config.getConfigurationSection("players");
        if (section == null) {
            return;
        }

        for (String rawUuid : section.getKeys(false)) {
            // The section key, not the stored uuid field, decides the player id. A key that is not
            // a valid UUID throws IllegalArgumentException, and only that entry is skipped.
            try {
                UUID playerId = UUID.fromString(rawUuid);
                String path = "players." + rawUuid;
                players.put(playerId, new PlayerData(
                        playerId,
                        config.getString(path + ".last-known-name", "Unknown"),
                        Math.max(0, config.getLong(path + ".upkeep-credit-diamonds", 0)),
                        Math.max(0, config.getLong(path + ".total-claims-made", 0)),
                        Math.max(0, config.getLong(path + ".total-diamonds-spent", 0))
                ));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid player entry: " + rawUuid, exception);
            }
        }
    }

    public void save() {
        // The config is built from scratch each time, so the file holds exactly the entries in the
        // map and nothing left over from its earlier contents.
        YamlConfiguration config = new YamlConfiguration();
        for (PlayerData data : players.values()) {
            String path = "players." + data.playerId();
            config.set(path + ".uuid", data.playerId().toString());
            config.set(path + ".last-known-name", data.lastKnownName());
            config.set(path + ".upkeep-credit-diamonds", data.upkeepCreditDiamonds());
            config.set(path + ".total-claims-made", data.totalClaimsMade());
            config.set(path + ".total-diamonds-spent", data.totalDiamondsSpent());
        }

        try {
            saveSafely(config);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save players.yml", exception);
        }
    }

    /**
     * The name is used only when a new record is created; an existing record keeps its stored
     * name.
     */
    public PlayerData get(UUID playerId, String lastKnownName) {
        return players.computeIfAbsent(playerId, id -> new PlayerData(id, lastKnownName, 0, 0, 0));
    }

    public PlayerData get(Player player) {
        PlayerData data = get(player.getUniqueId(), player.getName());
        // The file is rewritten only when the name differs, so repeated lookups of an unchanged
        // player cause no disk write.
        if (!data.lastKnownName().equals(player.getName())) {
            data = data.withLastKnownName(player.getName());
            players.put(player.getUniqueId(), data);
            save();
        }
        return data;
    }

    /**
     * An unknown id gets an in-memory record named Unknown and reports 0.
     */
    public long credit(UUID playerId) {
        return get(playerId, "Unknown").upkeepCreditDiamonds();
    }

    public void addCredit(UUID playerId, String playerName, long diamonds) {
        PlayerData data = get(playerId, playerName);
        players.put(playerId, data.withLastKnownName(playerName)
                .withUpkeepCreditDiamonds(data.upkeepCreditDiamonds() + Math.max(0, diamonds)));
        save();
    }

    public long takeCredit(UUID playerId, String playerName, long diamonds) {
        PlayerData data = get(playerId, playerName);
        // Clamps the request to the range 0 to balance and returns what was removed. With a
        // balance of 5 and a request of 8, 5 is taken and 0 is left; a negative request takes 0.
        long taken = Math.min(Math.max(0, diamonds), data.upkeepCreditDiamonds());
        players.put(playerId, data.withLastKnownName(playerName)
                .withUpkeepCreditDiamonds(data.upkeepCreditDiamonds() - taken));
        save();
        return taken;
    }

    /**
     * All-or-nothing: with a balance of 3, a request of 5 returns false and changes nothing, while
     * a request of 3 leaves 0 and returns true. Unlike the other mutators, it keeps the stored
     * name.
     */
    public boolean consumeCredit(UUID playerId, long diamonds) {
        PlayerData data = get(playerId, "Unknown");
        if (diamonds < 0 || data.upkeepCreditDiamonds() < diamonds) {
            return false;
        }

        players.put(playerId, data.withUpkeepCreditDiamonds(data.upkeepCreditDiamonds() - diamonds));
        save();
        return true;
    }

    public void addClaimMade(UUID playerId, String playerName) {
        PlayerData data = get(playerId, playerName);
        players.put(playerId, data.withLastKnownName(playerName).withTotalClaimsMade(data.totalClaimsMade() + 1));
        save();
    }

    public void addDiamondsSpent(UUID playerId, String playerName, long diamonds) {
        PlayerData data = get(playerId, playerName);
        players.put(playerId, data.withLastKnownName(playerName)
                .withTotalDiamondsSpent(data.totalDiamondsSpent() + Math.max(0, diamonds)));
        save();
    }

    private void saveSafely(YamlConfiguration config) throws IOException {
        File parent = playersFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tempFile = new File(parent, playersFile.getName() + ".tmp");
        // Writing to a sibling .tmp file first means a failure while writing leaves the previous
        // players.yml as it was.
        config.save(tempFile);
        try {
            Files.move(tempFile.toPath(), playersFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(tempFile.toPath(), playersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
