/*
 * Keeps every claim and every owner's trust list in memory and persists both to claims.yml. load
 * rebuilds the maps from disk and skips bad entries one at a time. Every public mutator except
 * removeClaimWithoutSave writes the whole file right away. Upkeep due dates come from the
 * configured period in days. Trust is stored per owner rather than per claim, so trusting someone
 * covers all of that owner's player claims.
 */
package dev.renbevio.diamondclaims.claims;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ClaimManager {
    private final JavaPlugin plugin;
    private final File claimsFile;
    /**
     * Indexed by the claim key, so a chunk holds at most one claim and adding a claim at the same
     * key replaces the old one.
     */
    private final Map<ClaimKey, Claim> claims = new HashMap<>();
    /**
     * Owner id mapped to trusted player ids mapped to the names shown for them.
     */
    private final Map<UUID, Map<UUID, String>> trustedByOwner = new HashMap<>();

    public ClaimManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.claimsFile = new File(plugin.getDataFolder(), "claims.yml");
    }

    public void load() {
        // Both maps are cleared first, so a reload drops claims and trusts that are no longer in
        // the file.
        claims.clear();
        trustedByOwner.clear();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(claimsFile);
        ConfigurationSection section = config.getConfigurationSection("claims");
        if (section != null) {
            for (String rawKey : section.getKeys(false)) {
                try {
                    ClaimKey key = ClaimKey.fromStorageKey(rawKey);
                    // A missing type counts as PLAYER, and unrecognised text also becomes PLAYER
                    // through ClaimType.fromString.
                    ClaimType type = ClaimType.fromString(section.getString(rawKey + ".type", "PLAYER"));
                    UUID ownerId = optionalUuid(section.getString(rawKey + ".owner-id", null));

                    // Rejecting ownerless player claims here means that every PLAYER claim loaded
                    // from disk has a non-null owner, which the owner comparisons below depend on.
                    if (type == ClaimType.PLAYER && ownerId == null) {
                        throw new IllegalArgumentException("Player claim is missing owner-id");
                    }

                    String ownerName = section.getString(rawKey + ".owner-name", type == ClaimType.SERVER ? serverDisplayName() : "Unknown");
                    // An entry with no created-at is stamped with the load time. Its default due
                    // date is then that time plus the period, for example 7 days later.
                    long createdAt = section.getLong(rawKey + ".created-at", System.currentTimeMillis());
                    long defaultDueAt = createdAt + periodMillis();
                    // Server claims never pay upkeep, so their due date is always 0, and save
                    // never writes one for them.
                    long nextUpkeepDueAt = type == ClaimType.SERVER
                            ? 0L
                            : section.getLong(rawKey + ".next-upkeep-due-at", defaultDueAt);
                    // A missing price falls back to the configured claim cost (default 8), and a
                    // negative stored value becomes 0.
                    long originalClaimPrice = Math.max(0L, section.getLong(
                            rawKey + ".original-claim-price",
                            plugin.getConfig().getLong("claim.cost-diamonds", 8L)
                    ));
                    UUID createdById = optionalUuid(section.getString(rawKey + ".created-by-id", null));
                    String createdByName = section.getString(rawKey + ".created-by-name", null);
                    claims.put(
                            key,
                            new Claim(key, type, ownerId, ownerName, createdAt, nextUpkeepDueAt, originalClaimPrice, createdById, createdByName)
                    );
                } catch (IllegalArgumentException exception) {
                    // Only IllegalArgumentException is caught here, such as a malformed UUID or a
                    // missing owner, so one bad entry is skipped while the rest still load.
                    plugin.getLogger().log(Level.WARNING, "Skipping invalid claim entry: " + rawKey, exception);
                }
            }
        }

        ConfigurationSection trustsSection = config.getConfigurationSection("trusts");
        if (trustsSection == null) {
            return;
        }

        for (String rawOwnerId : trustsSection.getKeys(false)) {
            try {
                UUID ownerId = UUID.fromString(rawOwnerId);
                ConfigurationSection trustedSection = trustsSection.getConfigurationSection(rawOwnerId);
                if (trustedSection == null) {
                    continue;
                }

                // Each trusted id is parsed on its own, so one malformed trusted UUID skips only
                // that entry and the owner's other trusts still load.
                Map<UUID, String> trustedPlayers = new HashMap<>();
                for (String rawTrustedId : trustedSection.getKeys(false)) {
                    try {
                        UUID trustedId = UUID.fromString(rawTrustedId);
                        String trustedName = trustedSection.getString(rawTrustedId, "Unknown");
                        trustedPlayers.put(trustedId, trustedName);
                    } catch (IllegalArgumentException exception) {
                        plugin.getLogger().log(Level.WARNING, "Skipping invalid trusted entry for owner " + rawOwnerId + ": " + rawTrustedId, exception);
                    }
                }
                trustedByOwner.put(ownerId, trustedPlayers);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid trust entry for owner: " + rawOwnerId, exception);
            }
        }
    }

    /**
     * Builds a fresh document each time, so the file always contains exactly the in-memory claims
     * and trusts.
     */
    public void save() {
        YamlConfiguration config = new YamlConfiguration();

        for (Claim claim : claims.values()) {
            String path = "claims." + claim.key().storageKey();
            config.set(path + ".type", claim.type().name());
            // Null ids and names are left out rather than written, and load reads missing ones
            // back as null.
            if (claim.ownerId() != null) {
                config.set(path + ".owner-id", claim.ownerId().toString());
            }
            config.set(path + ".owner-name", claim.ownerName());
            config.set(path + ".created-at", claim.createdAt());
            if (claim.isPlayerClaim()) {
                config.set(path + ".next-upkeep-due-at", claim.nextUpkeepDueAt());
            }
            config.set(path + ".original-claim-price", claim.originalClaimPrice());
            if (claim.createdById() != null) {
                config.set(path + ".created-by-id", claim.createdById().toString());
            }
            if (claim.createdByName() != null) {
                config.set(path + ".created-by-name", claim.createdByName());
            }
        }

        for (Map.Entry<UUID, Map<UUID, String>> ownerEntry : trustedByOwner.entrySet()) {
            for (Map.Entry<UUID, String> trustEntry : ownerEntry.getValue().entrySet()) {
                // Trust entries are stored as trusts.<ownerId>.<trustedId> with the trusted
                // player's name as the value.
                config.set(
                        "trusts." + ownerEntry.getKey() + "." + trustEntry.getKey(),
                        trustEntry.getValue()
                );
            }
        }

        try {
            saveSafely(config);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save claims.yml", exception);
        }
    }

    public Optional<Claim> getClaim(ClaimKey key) {
        return Optional.ofNullable(claims.get(key));
    }

    public boolean isClaimed(ClaimKey key) {
        return claims.containsKey(key);
    }

    /**
     * Replaces any claim already stored under the same key.
     */
    public void addClaim(Claim claim) {
        claims.put(claim.key(), claim);
        save();
    }

    public void removeClaim(ClaimKey key) {
        claims.remove(key);
        save();
    }

    /**
     * Records are immutable, so the due date is changed by storing a copy with only that field
     * replaced. An unknown key is ignored without saving.
     */
    public void setNextUpkeepDueAt(ClaimKey key, long nextUpkeepDueAt) {
        Claim claim = claims.get(key);
        if (claim == null) {
            return;
        }

        claims.put(key, new Claim(
                claim.key(),
                claim.type(),
                claim.ownerId(),
                claim.ownerName(),
                claim.createdAt(),
                nextUpkeepDueAt,
                claim.originalClaimPrice(),
                claim.createdById(),
                claim.createdByName()
        ));
        save();
    }

    public void setOwner(ClaimKey key, UUID ownerId, String ownerName) {
        Claim claim = claims.get(key);
        if (claim == null) {
            return;
        }

        // A claim with no due date, such as a former server claim stored with 0, gets now plus the
        // period. Otherwise the existing schedule is kept across the owner change.
        long nextDue = claim.nextUpkeepDueAt() > 0L ? claim.nextUpkeepDueAt() : System.currentTimeMillis() + periodMillis();
        claims.put(key, new Claim(
                claim.key(),
                ClaimType.PLAYER,
                ownerId,
                ownerName,
                claim.createdAt(),
                nextDue,
                claim.originalClaimPrice(),
                claim.createdById(),
                claim.createdByName()
        ));
        save();
    }

    /**
     * Leaves the file untouched, so the caller must call save afterwards or the removal is lost
     * when the plugin restarts.
     */
    public void removeClaimWithoutSave(ClaimKey key) {
        claims.remove(key);
    }

    public int removeClaims(UUID ownerId) {
        int before = claims.size();
        // Removes through the values view of the map, which deletes the backing entries. The count
        // of removed claims is the difference in map size.
        claims.values().removeIf(claim -> claim.isPlayerClaim() && claim.ownerId().equals(ownerId));
        int removed = before - claims.size();
        if (removed > 0) {
            save();
        }
        return removed;
    }

    public boolean isTrusted(Claim claim, UUID playerId) {
        if (claim.isServerClaim()) {
            // Server claims are closed to everyone here, owner or not.
            return false;
        }
        // Trust is looked up by the claim's owner, so it applies to every claim that owner holds.
        return claim.isOwner(playerId) || isTrusted(claim.ownerId(), playerId);
    }

    public boolean isTrusted(UUID ownerId, UUID trustedId) {
        Map<UUID, String> trustedPlayers = trustedByOwner.get(ownerId);
        return trustedPlayers != null && trustedPlayers.containsKey(trustedId);
    }

    public void trust(UUID ownerId, UUID trustedId, String trustedName) {
        trustedByOwner.computeIfAbsent(ownerId, ignored -> new HashMap<>()).put(trustedId, trustedName);
        save();
    }

    public boolean untrust(UUID ownerId, UUID trustedId) {
        Map<UUID, String> trustedPlayers = trustedByOwner.get(ownerId);
        if (trustedPlayers == null) {
            return false;
        }
        boolean removed = trustedPlayers.remove(trustedId) != null;
        // An owner's entry is dropped once its last trusted player is removed, which keeps empty
        // sections out of the saved file.
        if (trustedPlayers.isEmpty()) {
            trustedByOwner.remove(ownerId);
        }
        if (removed) {
            save();
        }
        return removed;
    }

    public Map<UUID, String> trustedPlayers(UUID ownerId) {
        Map<UUID, String> trustedPlayers = trustedByOwner.get(ownerId);
        if (trustedPlayers == null) {
            return Map.of();
        }
        // Returns a new map ordered by name regardless of case, so editing the result does not
        // touch stored trusts. The fixed empty map returned for an owner with no trusts cannot be
        // modified.
        return trustedPlayers.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
                .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    public int countClaims(UUID ownerId) {
        int count = 0;
        for (Claim claim : claims.values()) {
            if (claim.isPlayerClaim() && claim.ownerId().equals(ownerId)) {
                count++;
            }
        }
        return count;
    }

    public Collection<Claim> allClaims() {
        // This is the map's live values view, not a copy, so callers see later changes and should
        // not loop over it while claims are being added or removed.
        return claims.values();
    }

    public List<Claim> claimsOwnedBy(UUID ownerId) {
        List<Claim> owned = new ArrayList<>();
        for (Claim claim : claims.values()) {
            if (claim.isPlayerClaim() && claim.ownerId().equals(ownerId)) {
                owned.add(claim);
            }
        }
        // Sorted by world name, then chunk X, then chunk Z, so listings come out in a stable
        // order.
        owned.sort(Comparator
                .comparing((Claim claim) -> claim.key().world())
                .thenComparingInt(claim -> claim.key().chunkX())
                .thenComparingInt(claim -> claim.key().chunkZ()));
        return owned;
    }

    public List<Claim> serverClaims() {
        List<Claim> serverClaims = new ArrayList<>();
        for (Claim claim : claims.values()) {
            if (claim.isServerClaim()) {
                serverClaims.add(claim);
            }
        }
        serverClaims.sort(Comparator
                .comparing((Claim claim) -> claim.key().world())
                .thenComparingInt(claim -> claim.key().chunkX())
                .thenComparingInt(claim -> claim.key().chunkZ()));
        return serverClaims;
    }

    private long periodMillis() {
        // The period is at least one day. The default of 7 days gives 7 × 86,400,000 = 604,800,000
        // ms.
        long days = Math.max(1L, plugin.getConfig().getLong("upkeep.period-days", 7L));
        return days * 24L * 60L * 60L * 1000L;
    }

    private UUID optionalUuid(String raw) {
        // A null or blank value means no id. Any other text must be a valid UUID, or the parse
        // throws and load skips that entry.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return UUID.fromString(raw);
    }

    private String serverDisplayName() {
        return plugin.getConfig().getString("server-claims.display-name", "Server");
    }

    private void saveSafely(YamlConfiguration config) throws IOException {
        File parent = claimsFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Same temp-file-then-move write as the bank uses, so claims.yml is replaced only after
        // the new content has been written in full.
        File tempFile = new File(parent, claimsFile.getName() + ".tmp");
        config.save(tempFile);
        try {
            Files.move(tempFile.toPath(), claimsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            Files.move(tempFile.toPath(), claimsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
