/*
 * Immutable per-player record of a name, a diamond upkeep balance and two lifetime counters; each
 * with-method returns a new copy that changes one field. The three numeric with-methods clamp
 * negative input to zero, so those values never drop below zero through them.
 */
package dev.renbevio.diamondclaims.players;

import java.util.UUID;

public record PlayerData(
        UUID playerId,
        String lastKnownName,
        long upkeepCreditDiamonds,
        long totalClaimsMade,
        long totalDiamondsSpent
) {
    public PlayerData withLastKnownName(String lastKnownName) {
        return new PlayerData(playerId, lastKnownName, upkeepCreditDiamonds, totalClaimsMade, totalDiamondsSpent);
    }

    /**
     * Callers can pass a raw difference such as balance minus cost, and a result of -3 is stored
     * as 0. The canonical constructor itself does not clamp.
     */
    public PlayerData withUpkeepCreditDiamonds(long upkeepCreditDiamonds) {
        return new PlayerData(
                playerId,
                lastKnownName,
                Math.max(0, upkeepCreditDiamonds),
                totalClaimsMade,
                totalDiamondsSpent
        );
    }

    public PlayerData withTotalClaimsMade(long totalClaimsMade) {
        return new PlayerData(
                playerId,
                lastKnownName,
                upkeepCreditDiamonds,
                Math.max(0, totalClaimsMade),
                totalDiamondsSpent
        );
    }

    public PlayerData withTotalDiamondsSpent(long totalDiamondsSpent) {
        return new PlayerData(
                playerId,
                lastKnownName,
                upkeepCreditDiamonds,
                totalClaimsMade,
                Math.max(0, totalDiamondsSpent)
        );
    }
}
