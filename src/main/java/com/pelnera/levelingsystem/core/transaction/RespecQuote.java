/*
 * Immutable quote for a full aptitude respec, holding a nonce, the data revision it was issued
 * against, the target allocation, a raw experience cost and an expiry time, with isExpired
 * checking a caller-supplied clock.
 */
package com.pelnera.levelingsystem.core.transaction;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

import java.util.Objects;

/**
 * A revision-bound confirmation token for a complete respec.  The raw XP cost
 * is deliberately recomputed at commit time; never trust a client-supplied raw
 * experience value.
 */
public final class RespecQuote {
    private final String nonce;
    private final long expectedRevision;
    private final AptitudeAllocation target;
    private final int rawExperienceCost;
    private final long expiresAtEpochMillis;

    /**
     * A null nonce or target throws NullPointerException, while a negative revision, cost or
     * expiry is clamped to zero, so a negative expiry gives a quote already expired at any
     * non-negative time.
     */
    public RespecQuote(String nonce, long expectedRevision, AptitudeAllocation target, int rawExperienceCost, long expiresAtEpochMillis) {
        this.nonce = Objects.requireNonNull(nonce, "nonce");
        this.expectedRevision = Math.max(0L, expectedRevision);
        this.target = Objects.requireNonNull(target, "target");
        this.rawExperienceCost = Math.max(0, rawExperienceCost);
        this.expiresAtEpochMillis = Math.max(0L, expiresAtEpochMillis);
    }

    public String getNonce() { return nonce; }
    public long getExpectedRevision() { return expectedRevision; }
    public AptitudeAllocation getTarget() { return target; }
    public int getRawExperienceCost() { return rawExperienceCost; }
    public long getExpiresAtEpochMillis() { return expiresAtEpochMillis; }

    /**
     * Expiry is inclusive: with an expiry of 5000, isExpired(5000) is true and isExpired(4999) is
     * false.
     */
    public boolean isExpired(long nowMillis) {
        return nowMillis >= expiresAtEpochMillis;
    }
}
