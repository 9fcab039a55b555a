/*
 * Tracks a kill reward budget in thousandths of a token, refilled by one whole token per elapsed
 * interval and spent by consume calls that return a reward multiplier. Every consume first runs
 * refill, and both re-clamp the stored tokens to the capacity passed in, so capacity can change
 * between calls. The two fields are shared state guarded by the instance lock on each public
 * instance method; the getters expose them for saving and the constructor restores them.
 */
package com.pelnera.levelingsystem.core.data;

import com.pelnera.levelingsystem.core.SaturatingMath;

/**
 * Persistent integer-millitoken kill bucket: a full bucket always has enough whole tokens for one
 * reward, and refills are applied without accumulating fractional reward state.
 */
public final class KillTokenBucket {
    public static final long CAPACITY_MILLI = 20_000L;
    public static final long REFILL_MILLIS = 15_000L;
    public static final int DEFAULT_CAPACITY = 20;
    public static final double DEFAULT_DEPLETED_FLOOR = 0.10D;
    public static final int MAX_CAPACITY = 1_000;
    public static final long MAX_REFILL_MILLIS = 60L * 60L * 1_000L;
    public static final long MAX_PERSISTED_TOKENS_MILLI =
            MAX_CAPACITY * 1_000L;
    private long tokensMilli;
    private long lastRefillMillis;

    /**
     * Loaded values are bounded only by the largest possible capacity here; the tighter capacity
     * clamp happens on the next refill or consume.
     */
    public KillTokenBucket(long tokensMilli, long lastRefillMillis) {
        this.tokensMilli = SaturatingMath.clamp(
                tokensMilli, 0L, MAX_PERSISTED_TOKENS_MILLI);
        this.lastRefillMillis = Math.max(0L, lastRefillMillis);
    }

    public static KillTokenBucket full(long nowMillis) {
        return full(nowMillis, DEFAULT_CAPACITY);
    }

    public static KillTokenBucket full(long nowMillis, int capacity) {
        return new KillTokenBucket(capacityMilli(capacity), nowMillis);
    }

    public synchronized double consume(long nowMillis) {
        return consume(nowMillis, DEFAULT_CAPACITY, REFILL_MILLIS,
                DEFAULT_DEPLETED_FLOOR);
    }

    public synchronized double consume(long nowMillis, int capacity,
                                       long refillMillis,
                                       double depletedFloor) {
        return consumeWeighted(
                nowMillis, capacity, refillMillis, depletedFloor, 1);
    }

    public synchronized double consumeWeighted(long nowMillis, int capacity,
                                               long refillMillis,
                                               double depletedFloor,
                                               int tokenCost) {
        long boundedCapacity = capacityMilli(capacity);
        refill(nowMillis, capacity, refillMillis);
        tokensMilli = SaturatingMath.clamp(
                tokensMilli, 0L, boundedCapacity);
        // Cost is clamped to 1..capacity so a full bucket always covers it; required is in
        // millitokens, e.g. cost 3 needs 3000.
        long required = SaturatingMath.clamp(tokenCost, 1, capacity) * 1_000L;
        if (tokensMilli >= required) {
            tokensMilli -= required;
            return 1.0D;
        }
        // Shortfall example: cost 3 with 1500 stored gives 0.5 and empties the bucket; with 200
        // stored the 0.0667 ratio is raised to the 0.10 default floor.
        double partial = tokensMilli / (double) required;
        tokensMilli = 0L;
        return Math.max(boundedFloor(depletedFloor), partial);
    }

    public synchronized void refill(long nowMillis) {
        refill(nowMillis, DEFAULT_CAPACITY, REFILL_MILLIS);
    }

    public synchronized void refill(long nowMillis, int capacity,
                                    long refillMillis) {
        long now = Math.max(0L, nowMillis);
        long boundedCapacity = capacityMilli(capacity);
        long interval = SaturatingMath.clamp(
                refillMillis, 1_000L, MAX_REFILL_MILLIS);
        tokensMilli = SaturatingMath.clamp(
                tokensMilli, 0L, boundedCapacity);
        // A clock at or before the last refill, including one that moved backwards, adds nothing
        // and leaves the timestamp unchanged.
        if (now <= lastRefillMillis) {
            return;
        }
        long elapsed = now - lastRefillMillis;
        long gained = elapsed / interval;
        if (gained <= 0L) {
            return;
        }
        tokensMilli = SaturatingMath.clamp(SaturatingMath.add(
                tokensMilli, SaturatingMath.multiply(gained, 1_000L)),
                0L, boundedCapacity);
        // Advancing by whole intervals rather than to now keeps the remainder: with a 15000 ms
        // interval, last 0 and now 40000, two tokens are added and last becomes 30000, so the
        // spare 10000 ms count toward the next token.
        lastRefillMillis = Math.min(now,
                SaturatingMath.add(lastRefillMillis,
                        SaturatingMath.multiply(gained, interval)));
    }

    public synchronized long getTokensMilli() {
        return tokensMilli;
    }

    public synchronized long getLastRefillMillis() {
        return lastRefillMillis;
    }

    private static long capacityMilli(int capacity) {
        return SaturatingMath.clamp(capacity, 1, MAX_CAPACITY) * 1_000L;
    }

    /**
     * Non-finite floors fall back to the default; finite ones are clamped to 0..1.
     */
    private static double boundedFloor(double floor) {
        if (!Double.isFinite(floor)) {
            return DEFAULT_DEPLETED_FLOOR;
        }
        return Math.max(0.0D, Math.min(1.0D, floor));
    }
}
