/*
 * Holds per-level tables and fixed constants for the Limit Breaker passive, and turns a level into
 * a value by clamping it into the table range. Each level lookup goes through integer or decimal,
 * so a level below 1 reads the first entry and a level above 10 reads the last. Tables kept in
 * seconds or minutes are converted to ticks or milliseconds on the way out. Fortune Favors uses
 * the same lookup but returns 0 for levels at or below 0, and adjustedLuckProcChance applies that
 * bonus to another passive's chance. The target-type lookups and threshold predicates hold no
 * state and can be called in any order.
 */
package com.pelnera.levelingsystem.core.passive;

/**
 * Fixed rules for Limit Breaker, including the curve for Fortune Favors.
 */
public final class LimitBreakerRules {
    /**
     * Same string as LuckPassiveRules.LIMIT_BREAKER, which is how that class routes Limit Breaker
     * requirements and its max level here.
     */
    public static final String ID = "solslevelingsystem:luck/limit_breaker";

    /**
     * Every table below has ten entries, and index i holds the value for level i + 1.
     */
    private static final int[] REQUIREMENTS = {36, 38, 40, 42, 44, 45, 46, 47, 48, 50};
    private static final int[] BASE_SECONDS = {10, 15, 18, 21, 26, 32, 35, 38, 40, 60};
    private static final double[] DAMAGE = {0.40, 0.48, 0.52, 0.60, 0.68, 0.72, 0.76, 0.78, 0.80, 1.00};
    private static final double[] MOVEMENT = {0.08, 0.09, 0.10, 0.11, 0.12, 0.13, 0.14, 0.15, 0.165, 0.18};
    private static final double[] FINAL_REDUCTION = {0.10, 0.11, 0.12, 0.13, 0.14, 0.16, 0.18, 0.19, 0.21, 0.22};
    private static final double[] AILMENT_REDUCTION = {0.15, 0.18, 0.21, 0.24, 0.27, 0.30, 0.33, 0.36, 0.38, 0.40};
    private static final double[] SHIELD = {0.05, 0.06, 0.07, 0.08, 0.09, 0.10, 0.11, 0.12, 0.135, 0.15};
    private static final int[] CRASH_SECONDS = {120, 110, 100, 95, 90, 88, 85, 82, 80, 60};
    private static final int[] COOLDOWN_MINUTES = {30, 28, 26, 24, 22, 20, 19, 18, 16, 15};
    private static final double[] FORTUNE_FAVORS_BONUS = {
            0.05, 0.06, 0.07, 0.08, 0.10, 0.11, 0.12, 0.13, 0.14, 0.20
    };

    /**
     * Matches the length of every table, so levels above this read the level-10 entry.
     */
    public static final int MAX_LEVEL = 10;
    public static final int OFFER_TICKS = 100;
    public static final int HOLD_TICKS = 10;
    public static final double OFFER_HOLD_DAMAGE_REDUCTION = 0.40D;
    public static final long PROMPT_LOCKOUT_MILLIS = 60_000L;
    public static final int AFTERGLOW_TICKS = 60;
    public static final int DEFIANCE_CONTINUATION_TICKS = 200;
    public static final int RECENT_COMBAT_TICKS = 240;
    public static final double OFFER_DAMAGE_FRACTION = 0.30D;
    public static final double CRITICAL_HEALTH_FRACTION = 0.40D;
    public static final long PVP_REWARD_LOCKOUT_MILLIS = 1_800_000L;

    private LimitBreakerRules() {
    }

    /**
     * Level 0 or below is clamped to level 1, so it still returns 36 rather than a sentinel.
     */
    public static int requiredRank(int level) {
        return integer(REQUIREMENTS, level);
    }

    public static int baseTicks(int level) {
        // Seconds times 20 gives ticks; for example, level 1 gives 10 * 20 = 200 and level 10
        // gives 60 * 20 = 1200.
        return integer(BASE_SECONDS, level) * 20;
    }

    public static double damageBonus(int level) {
        return decimal(DAMAGE, level);
    }

    public static double movementBonus(int level) {
        return decimal(MOVEMENT, level);
    }

    public static double finalReduction(int level) {
        return decimal(FINAL_REDUCTION, level);
    }

    public static double ailmentReduction(int level) {
        return decimal(AILMENT_REDUCTION, level);
    }

    public static double shieldFraction(int level) {
        return decimal(SHIELD, level);
    }

    public static int crashTicks(int level) {
        return integer(CRASH_SECONDS, level) * 20;
    }

    public static long cooldownMillis(int level) {
        // The long literal makes the product long; for example, level 10 gives 15 * 60000 = 900000
        // ms.
        return integer(COOLDOWN_MINUTES, level) * 60_000L;
    }

    public static double fortuneFavorsBonus(int limitBreakerLevel) {
        // Without this guard the clamped lookup would map level 0 to the level-1 bonus of 0.05.
        if (limitBreakerLevel <= 0) {
            return 0.0D;
        }
        return decimal(FORTUNE_FAVORS_BONUS, limitBreakerLevel);
    }

    /**
     * Fortune Favors scales one luck passive's effective proc chance without
     * changing the passive's own owned level or scaling magnitude.
     */
    public static double adjustedLuckProcChance(double baseChance, int limitBreakerLevel) {
        if (!Double.isFinite(baseChance) || baseChance <= 0.0D) {
            return 0.0D;
        }
        // For example, a base chance of 0.10 at level 5 (bonus 0.10) gives 0.11, and the result is
        // capped at 1. NaN, infinite or non-positive base chances give 0.
        return Math.min(1.0D, baseChance * (1.0D + fortuneFavorsBonus(limitBreakerLevel)));
    }

    public static int targetBonusTicks(TargetType type) {
        // PLAYER, and also null, fail both comparisons and fall through to the last value; the
        // same holds for the lookups below.
        return type == TargetType.BOSS ? 300 : type == TargetType.ELITE ? 100 : 0;
    }

    public static double defianceDamage(TargetType type) {
        return type == TargetType.BOSS ? 0.10D : type == TargetType.ELITE ? 0.15D : 0.0D;
    }

    public static int searchRange(TargetType type) {
        return type == TargetType.BOSS ? 64 : type == TargetType.ELITE ? 40 : 32;
    }

    public static int failureRange(TargetType type) {
        return type == TargetType.BOSS ? 96 : type == TargetType.ELITE ? 64 : 48;
    }

    public static int distanceGraceTicks(TargetType type) {
        return type == TargetType.BOSS ? 160 : type == TargetType.ELITE ? 120 : 100;
    }

    /**
     * Whether cumulative damage reaches the offer fraction of the maximum health.
     */
    public static boolean hasRequiredCumulativeDamage(double accumulatedDamage, double maximumHealth) {
        // The 0.0001 slack absorbs floating-point drift. For example, a maximum of 20 gives a
        // threshold of 6, so 5.99995 accumulated damage still passes. A non-positive maximum
        // always fails.
        return maximumHealth > 0.0D && accumulatedDamage + 0.0001D >= maximumHealth * OFFER_DAMAGE_FRACTION;
    }

    /**
     * Whether a nonfatal hit leaves health at or below the critical threshold.
     */
    public static boolean isCriticalAfterHit(double currentHealth, double finalDamage, double maximumHealth) {
        double remainingHealth = currentHealth - finalDamage;
        // Requiring remaining health above 0 excludes fatal hits. For example, a maximum of 20
        // gives a threshold of 8.0001, so 10 health minus 2 damage qualifies but 10 minus 10 does
        // not.
        return maximumHealth > 0.0D && remainingHealth > 0.0D
                && remainingHealth <= maximumHealth * CRITICAL_HEALTH_FRACTION + 0.0001D;
    }

    /**
     * Whether the latest interaction tick still lies inside the recent-combat window.
     */
    public static boolean isRecentCombatInteraction(long latestInteractionTick, long currentTick) {
        // Long.MIN_VALUE marks "no interaction yet". A latest tick after the current one is
        // rejected, and the 240-tick window is inclusive, so a gap of exactly 240 still counts.
        return latestInteractionTick != Long.MIN_VALUE
                && currentTick >= latestInteractionTick
                && currentTick - latestInteractionTick <= RECENT_COMBAT_TICKS;
    }

    private static int integer(int[] values, int level) {
        // Clamps the level to [1, length] and converts it to a zero-based index.
        int safe = Math.max(1, Math.min(values.length, level));
        return values[safe - 1];
    }

    private static double decimal(double[] values, int level) {
        int safe = Math.max(1, Math.min(values.length, level));
        return values[safe - 1];
    }

    public enum TargetType {
        BOSS,
        ELITE,
        PLAYER
    }
}
