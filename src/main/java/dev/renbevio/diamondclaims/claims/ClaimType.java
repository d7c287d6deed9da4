/*
 * Claim kinds; fromString trims and upper-cases its input and falls back to PLAYER on null or
 * unknown text.
 */
package dev.renbevio.diamondclaims.claims;

public enum ClaimType {
    PLAYER,
    SERVER;

    public static ClaimType fromString(String raw) {
        if (raw == null) {
            return PLAYER;
        }

        try {
            return ClaimType.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return PLAYER;
        }
    }
}
