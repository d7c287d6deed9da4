/*
 * Charges diamond upkeep on player claims from each owner's stored credit and removes claims left
 * unpaid past a grace period. processAll and processOwner pass each claim to processClaim, which
 * pays whole periods from credit, moves the due time forward, and expires the claim once due time
 * plus grace has passed. Renewal, status and due-amount methods share the same due-time rule.
 * Cost, period and grace are read from the plugin config on every call, so config edits apply on
 * the next call.
 */
package dev.renbevio.diamondclaims.upkeep;

import dev.renbevio.diamondclaims.DiamondClaimsPlugin;
import dev.renbevio.diamondclaims.claims.Claim;
import dev.renbevio.diamondclaims.claims.ClaimManager;
import dev.renbevio.diamondclaims.players.PlayerDataManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class UpkeepManager {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
    private final DiamondClaimsPlugin plugin;
    private final ClaimManager claimManager;
    private final PlayerDataManager playerDataManager;
    private final File expiredClaimsLog;

    public UpkeepManager(DiamondClaimsPlugin plugin, ClaimManager claimManager, PlayerDataManager playerDataManager) {
        this.plugin = plugin;
        this.claimManager = claimManager;
        this.playerDataManager = playerDataManager;
        this.expiredClaimsLog = new File(plugin.getDataFolder(), "expired-claims.log");
    }

    public int processAll() {
        if (!enabled()) {
            return 0;
        }

        int expired = 0;
        long now = System.currentTimeMillis();
        // The loop iterates over a copy because expire removes claims from the manager during it.
        for (Claim claim : new ArrayList<>(claimManager.allClaims())) {
            if (claim.isServerClaim()) {
                continue;
            }
            if (processClaim(claim, now)) {
                expired++;
            }
        }

        // One claim save after the loop covers every due-time update and removal made by
        // processClaim.
        claimManager.save();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            warnIfNeeded(player);
        }
        return expired;
    }

    public int processOwner(UUID ownerId) {
        if (!enabled()) {
            return 0;
        }

        int expired = 0;
        long now = System.currentTimeMillis();
        // Server claims are not skipped at this point, because processClaim rejects them itself.
        for (Claim claim : new ArrayList<>(claimManager.claimsOwnedBy(ownerId))) {
            if (processClaim(claim, now)) {
                expired++;
            }
        }
        claimManager.save();
        return expired;
    }

    public int renewAllClaims(UUID ownerId) {
        if (!enabled()) {
            return 0;
        }

        int renewed = 0;
        long now = System.currentTimeMillis();
        long period = periodMillis();
        long cost = costPerChunk();

        for (Claim claim : new ArrayList<>(claimManager.claimsOwnedBy(ownerId))) {
            // Charges one period's cost per claim in list order and stops at the first claim the
            // credit cannot cover. With a cost of 2 and credit of 5, only the first two claims are
            // renewed.
            if (!playerDataManager.consumeCredit(ownerId, cost)) {
                break;
            }

            // Renewal counts from the later of the old due time and now. With a 7-day period, a
            // claim due in 2 days becomes due in 9 days, while a claim 5 days overdue becomes due
            // 7 days from now.
            long nextDueAt = Math.max(claim.nextUpkeepDueAt(), now) + period;
            claimManager.setNextUpkeepDueAt(claim.key(), nextDueAt);
            claimManager.getClaim(claim.key()).ifPresent(updated -> plugin.blueMap().refreshClaim(updated));
            renewed++;
        }
        return renewed;
    }

    public int dueClaimCount(UUID ownerId) {
        return dueClaims(ownerId).size();
    }

    public long dueDiamonds(UUID ownerId) {
        return dueAmount(dueClaims(ownerId));
    }

    public List<Claim> dueClaims(UUID ownerId) {
        long now = System.currentTimeMillis();
        List<Claim> dueClaims = new ArrayList<>();
        for (Claim claim : claimManager.claimsOwnedBy(ownerId)) {
            if (claim.isPlayerClaim() && claim.nextUpkeepDueAt() <= now) {
                dueClaims.add(claim);
            }
        }
        return dueClaims;
    }

    /**
     * The price is flat per claim, however overdue it is: 3 due claims at 2 diamonds each cost 6.
     */
    public long dueAmount(Collection<Claim> claims) {
        return claims.size() * costPerChunk();
    }

    /**
     * Moves each given claim's due time forward by one period without touching player credit.
     * Returns the earliest new due time, or 0 for an empty collection.
     */
    public long renewDueClaims(Collection<Claim> claims) {
        long now = System.currentTimeMillis();
        long period = periodMillis();
        long earliestNextDueAt = Long.MAX_VALUE;
        for (Claim claim : claims) {
            long nextDueAt = Math.max(claim.nextUpkeepDueAt(), now) + period;
            claimManager.setNextUpkeepDueAt(claim.key(), nextDueAt);
            claimManager.getClaim(claim.key()).ifPresent(updated -> plugin.blueMap().refreshClaim(updated));
            earliestNextDueAt = Math.min(earliestNextDueAt, nextDueAt);
        }
        claimManager.save();
        return earliestNextDueAt == Long.MAX_VALUE ? 0 : earliestNextDueAt;
    }

    public String claimStatus(Claim claim) {
        if (claim.isServerClaim()) {
            return "no upkeep required";
        }
        long now = System.currentTimeMillis();
        if (claim.nextUpkeepDueAt() > now) {
            return "covered";
        }
        // At exactly the due time a claim already counts as in grace, and it stays in grace
        // through the end of the window inclusive.
        if (now <= claim.nextUpkeepDueAt() + graceMillis()) {
            return "in grace";
        }
        return "due";
    }

    public long allClaimsRenewalCost(UUID ownerId) {
        return claimManager.countClaims(ownerId) * costPerChunk();
    }

    public void warnIfNeeded(Player player) {
        if (!enabled()) {
            return;
        }
        long due = dueDiamonds(player.getUniqueId());
        // Owners with nothing due, or with a cost of 0 per chunk, get no message.
        if (due <= 0) {
            return;
        }
        plugin.messages().send(
                player,
                "upkeep-warning",
                "%due%", String.valueOf(due),
                "%claims%", String.valueOf(dueClaimCount(player.getUniqueId())),
                "%credit%", String.valueOf(playerDataManager.credit(player.getUniqueId()))
        );
    }

    private boolean processClaim(Claim claim, long now) {
        if (claim.isServerClaim()) {
            return false;
        }

        long dueAt = claim.nextUpkeepDueAt();
        long requiredCredit = costPerChunk();
        // Pays one period at a time until the claim is covered or credit runs out. With a cost of
        // 2, a 7-day period and credit of 3, a claim 12 days overdue pays once and ends 5 days
        // overdue; with 3 days of grace it then expires. With a cost of 0 every charge succeeds,
        // so the due time simply advances past now.
        while (dueAt <= now && playerDataManager.consumeCredit(claim.ownerId(), requiredCredit)) {
            dueAt += periodMillis();
        }

        // Only a changed due time is written, so an unpaid claim keeps its original due time, and
        // its grace window is measured from that time.
        if (dueAt != claim.nextUpkeepDueAt()) {
            claimManager.setNextUpkeepDueAt(claim.key(), dueAt);
            claimManager.getClaim(claim.key()).ifPresent(updated -> plugin.blueMap().refreshClaim(updated));
        }

        // The check uses the possibly advanced due time, so a partial payment keeps the claim if
        // it brings the claim back within grace.
        if (now > dueAt + graceMillis()) {
            expire(claim, now, "upkeep unpaid after grace period");
            return true;
        }
        return false;
    }

    private void expire(Claim claim, long now, String reason) {
        claimManager.removeClaimWithoutSave(claim.key());
        plugin.blueMap().removeClaim(claim);

        String date = formatDate(now);
        String line = "owner UUID=" + claim.ownerId()
                + ", owner=" + claim.ownerName()
                + ", world=" + claim.key().world()
                + ", chunkX=" + claim.key().chunkX()
                + ", chunkZ=" + claim.key().chunkZ()
                + ", expiration=" + date
                + ", reason=" + reason;
        plugin.getLogger().info("Expired DiamondClaims claim: " + line);
        appendExpiredClaim(line);

        Player owner = plugin.getServer().getPlayer(claim.ownerId());
        if (owner != null) {
            plugin.messages().send(
                    owner,
                    "upkeep-expired",
                    "%world%", claim.key().world(),
                    "%chunk_x%", String.valueOf(claim.key().chunkX()),
                    "%chunk_z%", String.valueOf(claim.key().chunkZ())
            );
        }
    }

    private void appendExpiredClaim(String line) {
        File parent = expiredClaimsLog.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The file is opened in append mode, so each expiry adds one line. A write failure is
        // logged and does not stop the expiry.
        try (FileWriter writer = new FileWriter(expiredClaimsLog, true)) {
            writer.write(line);
            writer.write(System.lineSeparator());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not write expired-claims.log", exception);
        }
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("upkeep.enabled", true);
    }

    private long costPerChunk() {
        return Math.max(0, plugin.getConfig().getLong("upkeep.cost-diamonds-per-chunk", 2));
    }

    private long periodMillis() {
        // Days are clamped to at least 1, so the payment loop always advances; 7 days gives
        // 604,800,000 ms.
        return Math.max(1, plugin.getConfig().getLong("upkeep.period-days", 7)) * 24L * 60L * 60L * 1000L;
    }

    private long graceMillis() {
        // Grace may be 0, and then an unpaid claim expires as soon as it is past due.
        return Math.max(0, plugin.getConfig().getLong("upkeep.grace-period-days", 3)) * 24L * 60L * 60L * 1000L;
    }

    private String formatDate(long epochMillis) {
        return DATE_FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
