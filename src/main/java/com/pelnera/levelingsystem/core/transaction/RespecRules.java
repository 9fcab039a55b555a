package com.pelnera.levelingsystem.core.transaction;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

/** Cost and validation rules for player-paid respecs. */
public final class RespecRules {
    private RespecRules() {}

    /** Grows with refunded points and player level; saturates at Integer.MAX_VALUE. */
    public static int rawExperienceCost(int refundedPoints, int playerLevel) {
        // Long arithmetic keeps large inputs from overflowing. Negative refunds count as 0 and
        // level is floored at 1; e.g. 4 points at level 10 gives 100 + 100 + 50 = 250.
        long cost = 100L + 25L * Math.max(0, refundedPoints) + 5L * Math.max(1, playerLevel);
        return cost >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) cost;
    }

    /** Level penalty: 2 plus 2 per locked choice, or nothing when no choice is locked. */
    public static int masteryResetLevelCost(int lockedChoices, int masteryLevel) {
        // No locked choice means no penalty. Otherwise 3 locked choices cost 2 + 3 * 2 = 8 levels.
        if (lockedChoices <= 0) return 0;
        return 2 + Math.max(1, lockedChoices) * 2;
    }

    /**
     * Returns the same figure as the level cost, so 3 locked choices also give 8.
     */
    public static int masteryResetExperienceCost(int lockedChoices, int masteryLevel) {
        return masteryResetLevelCost(lockedChoices, masteryLevel);
    }

    /** True when the quote still matches nonce, revision and a valid, affordable target that refunds points. */
    public static boolean isBoundAndCurrent(RespecQuote quote, String nonce, long revision,
                                            AptitudeAllocation current, int entitlement, int aptitudeCap,
                                            long nowMillis) {
        // The null and nonce checks come first, so a stale or foreign quote fails before its
        // target is examined.
        if (quote == null || nonce == null || current == null || !quote.getNonce().equals(nonce)
                || quote.getExpectedRevision() != revision || quote.isExpired(nowMillis)) return false;
        // Re-sanitizing and comparing for equality rejects a quote whose target was out of range
        // for the current cap.
        AptitudeAllocation target = AptitudeAllocation.sanitized(quote.getTarget().asMap(), aptitudeCap);
        return target.equals(quote.getTarget()) && target.spent() <= entitlement
                && current.refundedComparedTo(target) > 0;
    }

    /** Additionally requires the quoted cost to equal a fresh price of the current state. */
    public static boolean isBoundCurrentAndPriced(RespecQuote quote, String nonce, long revision,
                                                  AptitudeAllocation current, int entitlement, int aptitudeCap,
                                                  int playerLevel, long nowMillis) {
        // The price is checked only after the quote is validated. It is recomputed at the current
        // player level, so a level change invalidates an otherwise current quote.
        return isBoundAndCurrent(quote, nonce, revision, current, entitlement, aptitudeCap, nowMillis)
                && quote.getRawExperienceCost() == rawExperienceCost(current.refundedComparedTo(quote.getTarget()), playerLevel);
    }
}
