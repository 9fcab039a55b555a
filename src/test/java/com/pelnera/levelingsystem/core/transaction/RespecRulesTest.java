/*
 * Checks respec pricing and how a respec quote is checked before it is used. A quote binds a
 * nonce, a revision, a target allocation, a price and an expiry time. It is accepted only when all
 * of these still match the player's state, the target refunds points and fits the budget and cap,
 * and the quoted price equals a fresh price.
 */
package com.pelnera.levelingsystem.core.transaction;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEF;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

import java.util.Map;

import org.junit.jupiter.api.Test;

class RespecRulesTest {
    private static final AptitudeAllocation CURRENT = AptitudeAllocation.sanitized(Map.of(HP, 10, DEF, 5), 50);
    /**
     * Compared with CURRENT, this target takes 5 points out of HP and keeps DEF the same.
     */
    private static final AptitudeAllocation TARGET = AptitudeAllocation.sanitized(Map.of(HP, 5, DEF, 5), 50);

    @Test
    void costsGrowWithRefundLevelAndLockedChoices() {
        assertEquals(250, RespecRules.rawExperienceCost(4, 10)); // 100 + 25 * 4 + 5 * 10
        assertEquals(105, RespecRules.rawExperienceCost(-3, 0));
        // A huge refund saturates at Integer.MAX_VALUE instead of overflowing.
        assertEquals(Integer.MAX_VALUE, RespecRules.rawExperienceCost(Integer.MAX_VALUE, 1));
        // Resetting zero levels costs nothing.
        assertEquals(0, RespecRules.masteryResetLevelCost(0, 30));
        assertEquals(8, RespecRules.masteryResetLevelCost(3, 30));
        assertEquals(8, RespecRules.masteryResetExperienceCost(3, 30));
    }

    @Test
    void quoteMustMatchNonceRevisionExpiryBudgetAndRefund() {
        // The arguments are the nonce, revision, target, price 275 and expiry time 1,000.
        RespecQuote quote = new RespecQuote("n", 7L, TARGET, 275, 1_000L);
        assertTrue(RespecRules.isBoundAndCurrent(quote, "n", 7L, CURRENT, 10, 50, 999L));
        assertFalse(RespecRules.isBoundAndCurrent(quote, "other", 7L, CURRENT, 10, 50, 999L));
        assertFalse(RespecRules.isBoundAndCurrent(quote, "n", 8L, CURRENT, 10, 50, 999L));
        // Expiry is exclusive: the quote is already invalid at exactly time 1,000.
        assertFalse(RespecRules.isBoundAndCurrent(quote, "n", 7L, CURRENT, 10, 50, 1_000L));
        // The target spends 10 points, so a budget of 9 rejects it.
        assertFalse(RespecRules.isBoundAndCurrent(quote, "n", 7L, CURRENT, 9, 50, 999L));
        // A target identical to the current allocation refunds nothing and is rejected.
        assertFalse(RespecRules.isBoundAndCurrent(quote, "n", 7L, TARGET, 10, 50, 999L));
    }

    @Test
    void quoteTargetOutOfRangeForTheCurrentCapIsRejected() {
        AptitudeAllocation current = AptitudeAllocation.sanitized(Map.of(HP, 45), 50);
        RespecQuote quote = new RespecQuote("n", 0L, AptitudeAllocation.sanitized(Map.of(HP, 40), 50), 0, 1_000L);
        // An HP of 40 fits a cap of 50.
        assertTrue(RespecRules.isBoundAndCurrent(quote, "n", 0L, current, 100, 50, 0L));
        // The same target fails at cap 30, because its HP of 40 is above the cap.
        assertFalse(RespecRules.isBoundAndCurrent(quote, "n", 0L, current, 100, 30, 0L));
    }

    @Test
    void pricedQuoteMustEqualAFreshPriceAtTheCurrentLevel() {
        // 5 refunded points at level 10: 100 + 125 + 50.
        RespecQuote quote = new RespecQuote("n", 7L, TARGET, 275, 1_000L);
        assertTrue(RespecRules.isBoundCurrentAndPriced(quote, "n", 7L, CURRENT, 10, 50, 10, 999L));
        // At level 11 the fresh price is no longer 275, so the same quote fails.
        assertFalse(RespecRules.isBoundCurrentAndPriced(quote, "n", 7L, CURRENT, 10, 50, 11, 999L));
        assertTrue(TransactionResult.of(TransactionResult.Status.SUCCESS, 8L).isSuccess());
        // Only the SUCCESS status counts as success.
        assertFalse(TransactionResult.of(TransactionResult.Status.STALE_REVISION, 8L).isSuccess());
    }
}
