/*
 * Checks the kill token bucket, which stores tokens in thousandths, refills them over time up to a
 * capacity and pays a fraction of a reward for each kill. The first test drains the bucket and
 * checks what a kill pays once it is empty. The second test checks how elapsed time becomes whole
 * tokens. The third checks the capacity limit, including a capacity that shrinks between calls.
 */
package com.pelnera.levelingsystem.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KillTokenBucketTest {

    @Test
    void bucketPaysWholeTokensThenOnlyTheFloorOrFraction() {
        // The bucket starts full with capacity 2, so the first two kills each pay a whole token;
        // the third finds it empty and pays the 0.25 floor.
        KillTokenBucket bucket = KillTokenBucket.full(0L, 2);
        assertEquals(1.0D, bucket.consume(0L, 2, 15_000L, 0.25D));
        assertEquals(1.0D, bucket.consume(0L, 2, 15_000L, 0.25D));
        assertEquals(0.25D, bucket.consume(0L, 2, 15_000L, 0.25D));
        assertEquals(0L, bucket.getTokensMilli());
        // With the bucket empty, a floor of 0.0 pays nothing rather than falling back to a
        // default.
        assertEquals(0.0D, bucket.consume(0L, 2, 15_000L, 0.0D));
        // A NaN floor falls back to the default 0.10.
        assertEquals(0.10D, bucket.consume(0L, 2, 15_000L, Double.NaN));
        // 1,500 milli against a cost of 3 tokens pays half and empties the bucket.
        KillTokenBucket partial = new KillTokenBucket(1_500L, 0L);
        // A cost of 3 tokens needs 3,000 milli, so the 1,500 stored pays 1,500 / 3,000 = 0.5.
        assertEquals(0.5D, partial.consumeWeighted(0L, 20, 15_000L, 0.1D, 3));
        assertEquals(0L, partial.getTokensMilli());
    }

    @Test
    void refillAddsWholeIntervalsAndCarriesTheRemainder() {
        KillTokenBucket bucket = new KillTokenBucket(0L, 0L);
        // From 0 to 40,000 ms the expected values imply two whole 15,000 ms intervals, each adding
        // 1,000 milli; the leftover 10,000 ms is carried by placing the last refill at 30,000
        // instead of 40,000.
        bucket.refill(40_000L);
        assertEquals(2_000L, bucket.getTokensMilli());
        assertEquals(30_000L, bucket.getLastRefillMillis());
        // Only 14,999 ms have passed since 30,000, which is short of an interval, so nothing is
        // added.
        bucket.refill(44_999L);
        assertEquals(2_000L, bucket.getTokensMilli());
        bucket.refill(45_000L);
        assertEquals(3_000L, bucket.getTokensMilli());
        // A time earlier than the last refill adds nothing and does not move the refill mark back.
        bucket.refill(10_000L);
        assertEquals(45_000L, bucket.getLastRefillMillis());
        // Intervals below one second count as one second.
        KillTokenBucket fast = new KillTokenBucket(0L, 0L);
        // The 10 ms interval counts as 1,000 ms, so 2,500 ms holds two whole intervals and adds
        // 2,000 milli.
        fast.refill(2_500L, 20, 10L);
        assertEquals(2_000L, fast.getTokensMilli());
    }

    @Test
    void refillStopsAtCapacityWithoutBankingTimeAndShrinksWithCapacity() {
        KillTokenBucket bucket = KillTokenBucket.full(0L);
        // Spending one token leaves the full bucket below capacity, so the hour-long refill has
        // something to add.
        bucket.consume(0L);
        bucket.refill(3_600_000L);
        // An hour is worth far more intervals than the one missing token, but the bucket stops at
        // its capacity of 20,000 milli.
        assertEquals(20_000L, bucket.getTokensMilli());
        // The refill mark moves all the way to now, so time spent while full is not saved up for
        // later.
        assertEquals(3_600_000L, bucket.getLastRefillMillis());
        // A smaller capacity trims the stored 20 tokens to 5 before paying one.
        assertEquals(1.0D, bucket.consume(3_600_000L, 5, 15_000L, 0.1D));
        assertEquals(4_000L, bucket.getTokensMilli());
    }
}
