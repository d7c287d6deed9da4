/*
 * Immutable snapshot of one claimed chunk key with its type, owner, timestamps in milliseconds and
 * price paid; changing it means building a replacement record.
 */
package dev.renbevio.diamondclaims.claims;

import java.util.UUID;

public record Claim(
        ClaimKey key,
        ClaimType type,
        UUID ownerId,
        String ownerName,
        long createdAt,
        long nextUpkeepDueAt,
        long originalClaimPrice,
        UUID createdById,
        String createdByName
) {
    /**
     * This returns false for server claims even if an owner id is set.
     */
    public boolean isOwner(UUID playerId) {
        return isPlayerClaim() && ownerId != null && ownerId.equals(playerId);
    }

    public boolean isPlayerClaim() {
        return type == ClaimType.PLAYER;
    }

    public boolean isServerClaim() {
        return type == ClaimType.SERVER;
    }
}
