/*
 * Defines ids, unlock ranks and per-level value tables for the luck passives, plus the pure checks
 * callers use when rolling them. Each level lookup goes through value, which turns level 0 or
 * below into 0.0 and caps higher levels at the last entry, so a level-0 passive contributes
 * nothing. Rank requirements come from the per-passive tables, or from LimitBreakerRules for Limit
 * Breaker, and are then passed through LongProgressionMode.aptitudeRequirement. Random rolls are
 * supplied by the caller, so the roll checks return the same answer for the same inputs.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rules and fixed curves for the luck passives.
 */
public final class LuckPassiveRules {
    public static final String LUCKY_RECOVERY = "solslevelingsystem:luck/lucky_recovery";
    public static final String LUCKY_DROP = "solslevelingsystem:luck/lucky_drop";
    public static final String FATEFUL_STRIKE = "solslevelingsystem:luck/fateful_strike";
    /**
     * Left out of ALL, so isKnown, isToggleable and maxLevel treat this id as unknown.
     */
    public static final String LEGACY_TURNING_POINT = "solslevelingsystem:luck/turning_point";
    public static final String OVERCONFIDENCE = "solslevelingsystem:luck/overconfidence";
    public static final String LIMIT_BREAKER = "solslevelingsystem:luck/limit_breaker";

    /**
     * Holds five ids, and isKnown, isToggleable and maxLevel all decide by membership here.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            LUCKY_RECOVERY,
            LUCKY_DROP,
            FATEFUL_STRIKE,
            OVERCONFIDENCE,
            LIMIT_BREAKER));

    /**
     * Index i holds the aptitude rank needed for passive level i + 1; the same indexing applies to
     * every value table below.
     */
    private static final int[] LUCKY_RECOVERY_RANKS = {4, 10, 18, 26, 34};
    private static final int[] LUCKY_DROP_RANKS = {8, 14, 22, 30, 38};
    private static final int[] FATEFUL_STRIKE_RANKS = {18, 24, 30, 36, 42};
    private static final int[] OVERCONFIDENCE_RANKS = {24, 29, 34, 39, 45};

    private static final double[] RECOVERY_CHANCE = {0.03D, 0.06D, 0.09D, 0.12D, 0.15D};
    private static final double[] RECOVERY_HEALTH = {0.05D, 0.07D, 0.09D, 0.12D, 0.20D};
    private static final double[] DROP_CHANCE = {0.02D, 0.05D, 0.08D, 0.10D, 0.15D};
    private static final double[] FATEFUL_CHANCE = {0.05D, 0.08D, 0.11D, 0.13D, 0.15D};
    /**
     * Consulted only after the fortunate band in rollFatefulStrike, so it stacks on top of
     * FATEFUL_CHANCE rather than overlapping it.
     */
    private static final double[] BAD_LUCK_CHANCE = {0.10D, 0.10D, 0.09D, 0.09D, 0.08D};
    private static final double[] FATEFUL_DAMAGE = {1.50D, 1.60D, 1.70D, 1.80D, 2.00D};
    private static final double[] BAD_LUCK_DAMAGE = {0.30D, 0.45D, 0.50D, 0.55D, 0.60D};
    private static final double[] FATEFUL_RELIC_BONUS = {0.10D, 0.20D, 0.30D, 0.40D, 0.50D};
    private static final double[] EGO_CHANCE = {0.10D, 0.20D, 0.30D, 0.40D, 0.50D};
    private static final double[] EGO_DAMAGE = {0.10D, 0.15D, 0.18D, 0.20D, 0.25D};
    private static final double[] EGO_DEFENSE_PENALTY = {0.08D, 0.10D, 0.12D, 0.15D, 0.20D};

    /**
     * Cap for the four five-level passives; Limit Breaker's cap of 10 comes from maxLevel instead.
     */
    private static final int MAX_LEVEL = 5;
    private static final long RECOVERY_COOLDOWN_MILLIS = 5_000L;
    private static final long EGO_DURATION_MILLIS = 10_000L;
    private static final long EGO_COOLDOWN_MILLIS = 15_000L;
    private static final double EGO_MOVEMENT_SPEED = 0.10D;

    private LuckPassiveRules() {
    }

    public enum FatefulOutcome {
        FORTUNATE,
        NORMAL,
        BAD_LUCK
    }

    public static boolean isKnown(String id) {
        return ALL.contains(id);
    }

    public static boolean isToggleable(String id) {
        return isKnown(id);
    }

    public static int maxLevel(String id) {
        // Limit Breaker gets 10, the other ids in ALL get 5, and any other id, including null,
        // gets 0.
        return LIMIT_BREAKER.equals(id) ? 10 : isKnown(id) ? MAX_LEVEL : 0;
    }

    public static int requiredAptitudeRank(String id, int passiveLevel) {
        // For ids with no table, and for level 0 or below, the fallback of Integer.MAX_VALUE acts
        // as an unreachable rank. Limit Breaker instead clamps level 0 up to level 1, giving 36.
        int balanced = LIMIT_BREAKER.equals(id)
                ? LimitBreakerRules.requiredRank(passiveLevel)
                : intValue(requirements(id), passiveLevel, Integer.MAX_VALUE);
        // The table or Limit Breaker rank is passed on as the balanced value together with the id
        // and level.
        return LongProgressionMode.aptitudeRequirement(id, passiveLevel, balanced);
    }

    public static double luckyRecoveryChance(int level) {
        return value(RECOVERY_CHANCE, level);
    }

    public static double luckyRecoveryHealthFraction(int level) {
        return value(RECOVERY_HEALTH, level);
    }

    public static long luckyRecoveryCooldownMillis() {
        return RECOVERY_COOLDOWN_MILLIS;
    }

    public static double luckyDropChance(int level) {
        return value(DROP_CHANCE, level);
    }

    public static double fatefulStrikeChance(int level) {
        return value(FATEFUL_CHANCE, level);
    }

    public static double badLuckChance(int level) {
        return value(BAD_LUCK_CHANCE, level);
    }

    public static double fatefulStrikeMultiplier(int level) {
        return value(FATEFUL_DAMAGE, level);
    }

    public static double badLuckMultiplier(int level) {
        return value(BAD_LUCK_DAMAGE, level);
    }

    public static double fatefulRelicBonus(int level) {
        return value(FATEFUL_RELIC_BONUS, level);
    }

    /**
     * Resolves one roll for mutually exclusive fortunate/bad-luck outcomes.
     * The caller supplies the random roll.
     */
    public static FatefulOutcome rollFatefulStrike(int level, double roll) {
        // A roll outside [0, 1) or not finite counts as neither fortunate nor bad luck.
        if (!Double.isFinite(roll) || roll < 0.0D || roll >= 1.0D) {
            return FatefulOutcome.NORMAL;
        }
        double fortunate = fatefulStrikeChance(level);
        if (roll < fortunate) {
            return FatefulOutcome.FORTUNATE;
        }
        // The bands are stacked. At level 1, a roll below 0.05 is fortunate, a roll from 0.05 up
        // to but not including 0.15 is bad luck, and anything else is normal. At level 0 both
        // chances are 0, so the result is always NORMAL.
        return roll < fortunate + badLuckChance(level)
                ? FatefulOutcome.BAD_LUCK
                : FatefulOutcome.NORMAL;
    }

    public static double overconfidenceChance(int level) {
        return value(EGO_CHANCE, level);
    }

    public static double overconfidenceDamageBonus(int level) {
        return value(EGO_DAMAGE, level);
    }

    public static double overconfidenceDefensePenalty(int level) {
        return value(EGO_DEFENSE_PENALTY, level);
    }

    public static double overconfidenceMovementSpeedBonus() {
        return EGO_MOVEMENT_SPEED;
    }

    public static long overconfidenceDurationMillis() {
        return EGO_DURATION_MILLIS;
    }

    public static long overconfidenceCooldownMillis() {
        return EGO_COOLDOWN_MILLIS;
    }

    /**
     * Whether a roll in [0, 1) falls below the chance, capped at 1.
     */
    public static boolean rollSucceeds(double roll, double chance) {
        // A chance of 1 or more succeeds for any valid roll, and a non-positive or non-finite
        // chance never succeeds.
        return Double.isFinite(roll) && roll >= 0.0D && roll < 1.0D
                && Double.isFinite(chance) && chance > 0.0D && roll < Math.min(1.0D, chance);
    }

    /**
     * Both credits must reach their minimums, each clamped to [0, 1].
     */
    public static boolean killCreditQualifies(double originCredit,
                                              double repetitionCredit,
                                              double minimumOrigin,
                                              double minimumRepetition) {
        // Short-circuits, so the repetition credit is only checked once the origin credit passes.
        return finiteAtLeast(originCredit, minimumOrigin)
                && finiteAtLeast(repetitionCredit, minimumRepetition);
    }

    private static boolean finiteAtLeast(double value, double minimum) {
        if (!Double.isFinite(value) || !Double.isFinite(minimum)) {
            return false;
        }
        // Only the minimum is clamped. For example, a minimum of 1.5 becomes 1.0, so a credit of
        // 1.0 passes, and a minimum of -1 becomes 0, so -0.5 still fails.
        return value >= Math.max(0.0D, Math.min(1.0D, minimum));
    }

    private static int[] requirements(String id) {
        if (LUCKY_RECOVERY.equals(id)) {
            return LUCKY_RECOVERY_RANKS;
        }
        if (LUCKY_DROP.equals(id)) {
            return LUCKY_DROP_RANKS;
        }
        if (FATEFUL_STRIKE.equals(id)) {
            return FATEFUL_STRIKE_RANKS;
        }
        if (OVERCONFIDENCE.equals(id)) {
            return OVERCONFIDENCE_RANKS;
        }
        // Limit Breaker and unknown ids land here, and intValue turns the null into its fallback.
        return null;
    }

    private static double value(double[] values, int level) {
        // Clamps the level to [0, length]. Level 0 or below yields 0.0 instead of reading the
        // first entry, unlike the lookups in LimitBreakerRules.
        int safe = Math.max(0, Math.min(values.length, level));
        return safe == 0 ? 0.0D : values[safe - 1];
    }

    private static int intValue(int[] values, int level, int fallback) {
        if (values == null) {
            return fallback;
        }
        int safe = Math.max(0, Math.min(values.length, level));
        // Uses the same clamping as value, but returns the caller's fallback for level 0 or below
        // instead of 0.
        return safe == 0 ? fallback : values[safe - 1];
    }
}
