/*
 * Holds the fixed balance tables for the Dexterity passives and turns a passive id or level into
 * concrete numbers: aptitude rank thresholds, multipliers, chances, durations and cooldowns. Each
 * per-level table is read at level minus one through value or intValue. Both clamp the level into
 * the table, so level zero or below gives zero or a fallback, and levels past the end reuse the
 * last entry. Flow State methods also take the current Momentum stack count, and their stack-gated
 * bonuses apply only at full stacks. All members are static and the class keeps no mutable state;
 * callers supply levels, stacks and random samples.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DexterityPassiveRules {
    public static final String EFFICIENT_STRIDE =
            "solslevelingsystem:dex/efficient_stride";
    public static final String AGILE_CLIMBER =
            "solslevelingsystem:dex/agile_climber";
    public static final String MOBILE_HANDLING =
            "solslevelingsystem:dex/mobile_handling";
    public static final String TURNING_POINT =
            "solslevelingsystem:dex/turning_point";
    /** Legacy registry name.  Not part of {@link #ALL}, so never known or toggleable. */
    public static final String LEGACY_REFLEXIVE_STEP =
            "solslevelingsystem:dex/reflexive_step";
    public static final String FLOW_STATE =
            "solslevelingsystem:dex/flow_state";

    /**
     * Membership here alone decides isKnown, isToggleable and maxLevel, so an id left out of this
     * list gets max level 0.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            EFFICIENT_STRIDE, AGILE_CLIMBER, MOBILE_HANDLING, TURNING_POINT, FLOW_STATE));

    /**
     * Aptitude rank needed for each passive level, with index 0 holding level 1; Flow State's
     * table has ten entries to match its higher max level.
     */
    private static final int[] EFFICIENT_STRIDE_RANKS = {4, 10, 18, 26, 34};
    private static final int[] AGILE_CLIMBER_RANKS    = {6, 12, 20, 28, 36};
    private static final int[] MOBILE_HANDLING_RANKS = {10, 16, 23, 30, 38};
    private static final int[] TURNING_POINT_RANKS    = {22, 28, 34, 40, 45};
    private static final int[] FLOW_STATE_RANKS       = {28, 30, 32, 34, 36, 38, 40, 42, 44, 45};

    private static final double[] EFFICIENT_STRIDE_VALUES = {0.05, 0.10, 0.15, 0.20, 0.25};
    private static final double[] AGILE_CLIMBER_VALUES = {0.06, 0.12, 0.16, 0.20, 0.30};
    private static final double[] MOBILE_HANDLING_VALUES = {0.10, 0.20, 0.30, 0.40, 0.50};
    private static final double[] TURNING_CHANCE = {0.15, 0.25, 0.35, 0.45, 1.00};
    private static final int[] TURNING_DURATION_TICKS = {100, 200, 240, 300, 400};
    private static final int[] TURNING_COOLDOWN_SECONDS = {60, 52, 45, 38, 30};
    private static final int STANDARD_MAX_LEVEL = 5;
    private static final int FLOW_MAX_LEVEL = 10;
    private static final int FLOW_MAX_STACKS = 5;
    private static final int[] FLOW_STACK_TICKS = {60, 56, 52, 48, 44, 40, 36, 34, 32, 30};
    private static final int FLOW_STATIONARY_GRACE_TICKS = 20;
    private static final double[] FLOW_MOVE_PER_STACK = {
            0.010, 0.012, 0.014, 0.016, 0.018,
            0.020,
            0.022, 0.024, 0.026,
            0.030
    };
    private static final double[] FLOW_ATTACK_PER_STACK = {
            0.005, 0.006, 0.007, 0.008, 0.010,
            0.011,
            0.012, 0.014, 0.016, 0.020};
    /**
     * Levels 1 to 4 hold zero here, which agrees with flowEvasionChance returning zero below
     * FLOW_EVASION_LEVEL.
     */
    private static final double[] FLOW_EVASION_CHANCE = {0.00, 0.00, 0.00, 0.00, 0.08, 0.10, 0.12, 0.15, 0.18, 0.22};
    private static final double FLOW_SPRINT_EXHAUSTION_REDUCTION = 0.15D;
    private static final double FLOW_AIR_CONTROL_BONUS = 0.10D;
    private static final int FLOW_SPRINT_EFFICIENCY_LEVEL = 3;
    private static final int FLOW_EVASION_LEVEL = 5;
    private static final int FLOW_AIR_CONTROL_LEVEL = 6;
    private static final int FLOW_NO_HIT_STRIP_LEVEL = 8;
    private static final int FLOW_AFTERIMAGE_LEVEL = 10;
    private static final long FLOW_EVASION_COOLDOWN_MILLIS = 1000L;
    private static final double FLOW_AFTERIMAGE_SPEED_BONUS = 0.3D;
    private static final long FLOW_AFTERIMAGE_SPEED_MILLIS = 2000L;
    private static final double FLOW_AFTERIMAGE_NEXT_HIT_BONUS = 0.25D;
    private static final long FLOW_AFTERIMAGE_HIT_WINDOW_MILLIS = 3000L;
    private static final float FLOW_SHORT_FALL_DISTANCE = 3.0F;
    private static final int TURNING_HUNGER_COST = 6;
    private static final float TURNING_DAMAGE = 5.0F;
    private static final int TURNING_SLOWNESS_TICKS = 60;
    /**
     * Movement multiplier applied while an item is in use; Mobile Handling interpolates from this
     * value towards 1.0.
     */
    private static final float VANILLA_ITEM_USE_MOVEMENT_MULTIPLIER = 0.2F;

    private DexterityPassiveRules() {
    }

    public static boolean isKnown(String passiveId) { return ALL.contains(passiveId); }

    /** Every known Dexterity passive is toggleable. */
    public static boolean isToggleable(String passiveId) { return isKnown(passiveId); }

    /**
     * Flow State is tested first because it is also in ALL but has ten levels; any other known id
     * gets 5 and unknown ids get 0.
     */
    public static int maxLevel(String passiveId) {
        return FLOW_STATE.equals(passiveId) ? FLOW_MAX_LEVEL
                : isKnown(passiveId) ? STANDARD_MAX_LEVEL : 0;
    }

    /**
     * Unknown ids have no table and levels of 0 or below have no entry, so the lookup falls back
     * to Integer.MAX_VALUE; levels above the table length reuse the last rank. That value goes to
     * LongProgressionMode.aptitudeRequirement as the balanced requirement, and its result is
     * returned.
     */
    public static int requiredAptitudeRank(String passiveId, int passiveLevel) {
        int balancedRequirement = intValue(requirements(passiveId), passiveLevel, Integer.MAX_VALUE);
        return LongProgressionMode.aptitudeRequirement(passiveId, passiveLevel, balancedRequirement);
    }

    public static double efficientStrideReduction(int level) { return value(EFFICIENT_STRIDE_VALUES, level); }
    public static double agileClimberBonus(int level) { return value(AGILE_CLIMBER_VALUES, level); }

    /**
     * Only the top level prevents sliding; levels above 5 are clamped to 5 and still qualify.
     */
    public static boolean agileClimberPreventsSliding(int level) {
        return boundedLevel(level, STANDARD_MAX_LEVEL) >= 5;
    }

    public static double mobileHandlingPenaltyReduction(int level) {
        return value(MOBILE_HANDLING_VALUES, level);
    }

    /**
     * Converts the reduced item-use slowdown into a movement multiplier, moving from the vanilla
     * item-use multiplier towards full speed by the penalty reduction.
     */
    public static float mobileHandlingMovementMultiplier(int level) {
        // At level 3 the reduction of 0.30 gives 0.2 + 0.8 × 0.30 = 0.44; level 0 keeps the plain
        // 0.2 and level 5 reaches 0.6.
        double reduction = mobileHandlingPenaltyReduction(level);
        return (float) (VANILLA_ITEM_USE_MOVEMENT_MULTIPLIER
                + (1.0D - VANILLA_ITEM_USE_MOVEMENT_MULTIPLIER) * reduction);
    }

    /** Movement multiplier relative to the vanilla item-use slowdown. */
    public static float mobileHandlingInputCompensation(int level) {
        // Dividing by 0.2 turns the result into a factor on input that is already slowed: level 3
        // gives 0.44 / 0.2 = 2.2, level 0 gives 1.0 and level 5 gives 3.0.
        return mobileHandlingMovementMultiplier(level) / VANILLA_ITEM_USE_MOVEMENT_MULTIPLIER;
    }

    public static double turningPointChance(int level) {
        return value(TURNING_CHANCE, level);
    }

    public static int turningPointDurationTicks(int level) {
        // Level 0 or below gives no duration; levels past 5 use 400 ticks.
        return intValue(TURNING_DURATION_TICKS, level, 0);
    }

    public static long turningPointCooldownMillis(int level) {
        // Level 0 falls back to the level-1 cooldown of 60 s, giving 60000 ms, while level 3 gives
        // 45 × 1000 = 45000 ms. Multiplying by a long literal keeps the product in long
        // arithmetic.
        return intValue(TURNING_COOLDOWN_SECONDS, level, TURNING_COOLDOWN_SECONDS[0]) * 1000L;
    }

    public static int turningPointHungerCost() { return TURNING_HUNGER_COST; }
    public static float turningPointDamage() { return TURNING_DAMAGE; }
    public static int turningPointSlownessTicks() { return TURNING_SLOWNESS_TICKS; }

    public static double flowSpeedPerStack(int level) {
        return value(FLOW_MOVE_PER_STACK, level);
    }

    public static double flowMaximumSpeed(int level) {
        // This is the bonus at full Momentum; level 10 gives 0.030 × 5 = 0.15.
        return flowSpeedPerStack(level) * FLOW_MAX_STACKS;
    }

    public static double flowAttackSpeedPerStack(int level) {
        return value(FLOW_ATTACK_PER_STACK, level);
    }

    public static double flowMaximumAttackSpeed(int level) {
        return flowAttackSpeedPerStack(level) * FLOW_MAX_STACKS;
    }

    /**
     * Probability of avoiding one direct hit while Flow is at its maximum stacks.
     *
     * @param level tier of Flow State
     * @param stacks current Momentum stacks
     * @return zero before rank 5 or before maximum Momentum, otherwise {@code 0.08–0.22}
     */
    public static double flowEvasionChance(int level, int stacks) {
        // The level check uses the raw level while the table lookup clamps it, so level 12 at five
        // stacks still reads the level-10 chance of 0.22.
        return level >= FLOW_EVASION_LEVEL && stacks >= FLOW_MAX_STACKS
                ? value(FLOW_EVASION_CHANCE, level) : 0.0D;
    }

    /** Deterministically evaluates a caller-provided {@code [0, 1)} random sample. */
    public static boolean flowEvasionRoll(int level, int stacks, double unitRandom) {
        double chance = flowEvasionChance(level, stacks);
        // NaN, infinite or out-of-range samples never evade, and a zero chance always fails. At
        // level 5 with full stacks a sample of 0.05 evades, but a sample of 0.08 does not.
        return Double.isFinite(unitRandom) && unitRandom >= 0.0D && unitRandom < 1.0D
                && chance > 0.0D && unitRandom < chance;
    }

    public static long flowEvasionCooldownMillis() { return FLOW_EVASION_COOLDOWN_MILLIS; }

    /** Hits strip Momentum stacks below rank 8. */
    public static boolean flowHitsStripStacks(int level) {
        // Levels 0 to 7 return true, and so do negative levels because they clamp to 0; levels 8
        // and above return false.
        return boundedLevel(level, FLOW_MAX_LEVEL) < FLOW_NO_HIT_STRIP_LEVEL;
    }

    public static boolean flowHasAfterimage(int level) {
        // Only level 10, or a higher level clamped to 10, unlocks the afterimage values returned
        // by the getters below.
        return boundedLevel(level, FLOW_MAX_LEVEL) >= FLOW_AFTERIMAGE_LEVEL;
    }

    public static double flowAfterimageSpeedBonus() { return FLOW_AFTERIMAGE_SPEED_BONUS; }
    public static long flowAfterimageSpeedMillis() { return FLOW_AFTERIMAGE_SPEED_MILLIS; }
    public static double flowAfterimageNextHitBonus() { return FLOW_AFTERIMAGE_NEXT_HIT_BONUS; }
    public static long flowAfterimageHitWindowMillis() {
        return FLOW_AFTERIMAGE_HIT_WINDOW_MILLIS;
    }

    public static int flowMaximumStacks() { return FLOW_MAX_STACKS; }

    /** Server ticks required to gain each Flow stack. */
    public static int flowStackTicks(int level) {
        // Level 0 or below uses the slowest rate of 60 ticks, so the interval is never zero.
        return intValue(FLOW_STACK_TICKS, level, FLOW_STACK_TICKS[0]);
    }

    /** Grace period, in ticks, for standing still while Flow is active. */
    public static int flowStationaryGraceTicks() { return FLOW_STATIONARY_GRACE_TICKS; }

    public static double flowSprintExhaustionReduction(int level, int stacks) {
        // Sprint efficiency and air control each need full Momentum stacks as well as their level;
        // if either condition is missing they contribute 0.
        return level >= FLOW_SPRINT_EFFICIENCY_LEVEL && stacks >= FLOW_MAX_STACKS
                ? FLOW_SPRINT_EXHAUSTION_REDUCTION : 0.0D;
    }

    public static double flowAirControlBonus(int level, int stacks) {
        return level >= FLOW_AIR_CONTROL_LEVEL && stacks >= FLOW_MAX_STACKS
                ? FLOW_AIR_CONTROL_BONUS : 0.0D;
    }

    public static boolean flowPreservesShortFallSprint(int level, int stacks, float fallDistance) {
        // Requires level 10 or above with full stacks, and a fall distance within [0, 3]
        // inclusive, so a negative or NaN distance fails.
        return level >= FLOW_MAX_LEVEL && stacks >= FLOW_MAX_STACKS
                && fallDistance >= 0.0F && fallDistance <= FLOW_SHORT_FALL_DISTANCE;
    }

    /**
     * Combined movement-exhaustion multiplier for Efficient Stride and, for sprint exhaustion,
     * Flow sprint efficiency.  The reductions compose multiplicatively and the result is clamped
     * to {@code [0, 1]}.
     */
    public static float movementExhaustionMultiplier(int efficientStrideLevel,
                                                     int flowLevel,
                                                     int flowStacks,
                                                     boolean sprinting) {
        // Stride level 5 gives 1 − 0.25 = 0.75, and sprinting with Flow level 3 at five stacks
        // multiplies that by 0.85 to give 0.6375. When not sprinting, the Flow factor is skipped
        // entirely.
        double multiplier = 1.0D - efficientStrideReduction(efficientStrideLevel);
        if (sprinting) {
            multiplier *= 1.0D - flowSprintExhaustionReduction(flowLevel, flowStacks);
        }
        return (float) Math.max(0.0D, Math.min(1.0D, multiplier));
    }

    /**
     * Returns null for any id without a table, including the legacy id; intValue turns that null
     * into its fallback.
     */
    private static int[] requirements(String passiveId) {
        if (EFFICIENT_STRIDE.equals(passiveId)) { return EFFICIENT_STRIDE_RANKS; }
        if (AGILE_CLIMBER.equals(passiveId)) { return AGILE_CLIMBER_RANKS; }
        if (MOBILE_HANDLING.equals(passiveId)) { return MOBILE_HANDLING_RANKS; }
        if (TURNING_POINT.equals(passiveId)) { return TURNING_POINT_RANKS; }
        if (FLOW_STATE.equals(passiveId)) { return FLOW_STATE_RANKS; }
        return null;
    }

    private static double value(double[] values, int level) {
        // Clamps the level into [0, length]: 0 maps to 0.0, and anything above the length reads
        // the last entry, so level 7 on a five-entry table returns the fifth value.
        int safe = boundedLevel(level, values.length);
        return safe == 0 ? 0.0D : values[safe - 1];
    }

    private static int intValue(int[] values, int level, int fallback) {
        // A null table from requirements yields the fallback instead of failing.
        if (values == null) { return fallback; }
        int safe = boundedLevel(level, values.length);
        return safe == 0 ? fallback : values[safe - 1];
    }

    private static int boundedLevel(int level, int maximum) {
        return Math.max(0, Math.min(maximum, level));
    }
}
