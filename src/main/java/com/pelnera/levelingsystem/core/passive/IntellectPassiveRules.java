/*
 * Holds the Intellect passive balance tables and converts a passive id or level into aptitude rank
 * thresholds, bonuses, discounts and timings. A few helpers apply those numbers to concrete inputs
 * such as potion durations, emerald costs, kill credit and death experience. Per-level tables are
 * read at level minus one and clamped, so level zero or below yields zero or a fallback and higher
 * levels reuse the last entry. Field Study progress is counted in units, two per stack, and
 * Memory's Expose and retention values come from ten-entry tables. Every member is static and
 * nothing holds state.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class IntellectPassiveRules {
    public static final String POTION_PROFICIENT =
            "solslevelingsystem:int/potion_proficient";
    public static final String NIGHT_EYE =
            "solslevelingsystem:int/night_eye";
    public static final String MERCHANTS_WIT =
            "solslevelingsystem:int/merchants_wit";
    public static final String FIELD_STUDY =
            "solslevelingsystem:int/field_study";
    public static final String MEMORY =
            "solslevelingsystem:int/memory";

    /**
     * Membership here alone decides isKnown, isToggleable and maxLevel; the list order is separate
     * from the declaration order above.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            POTION_PROFICIENT, MERCHANTS_WIT, NIGHT_EYE, FIELD_STUDY, MEMORY));

    private static final int[] POTION_PROFICIENT_RANKS = {4, 10, 18, 26, 34};
    private static final int[] NIGHT_EYE_RANKS         = {16, 22, 28, 34, 40};
    private static final int[] MERCHANTS_WIT_RANKS    = {10, 16, 23, 30, 38};
    private static final int[] FIELD_STUDY_RANKS      = {24, 29, 34, 39, 44};
    private static final int[] MEMORY_RANKS           = {28, 30, 32, 34, 36, 38, 40, 42, 44, 45};

    private static final double[] POTION_DURATION_BONUS = {0.08, 0.14, 0.20, 0.27, 0.35};
    private static final int[] NIGHT_EYE_ADAPTATION_TICKS = {200, 160, 120, 60, 0};
    /**
     * The level-5 duration is Integer.MAX_VALUE, and that is also the only level at which
     * nightEyeIsContinuousInDarkness returns true.
     */
    private static final int[] NIGHT_EYE_DURATION_TICKS = {1_200, 1_800, 6_000, 12_000, Integer.MAX_VALUE};
    private static final double[] MERCHANT_DISCOUNT    = {0.05, 0.08, 0.12, 0.16, 0.25};
    private static final double[] FIELD_STUDY_DAMAGE_PER_STACK = {0.010, 0.015, 0.020, 0.025, 0.030};
    private static final double[] MEMORY_RETENTION = {0.20,0.30,0.40,0.50,0.60,0.70,0.75,0.80,0.90,1.00};
    private static final double[] MEMORY_QUICK_STUDY_BONUS = {
            0.020, 0.040, 0.050, 0.060, 0.080,
            0.090,
            0.100, 0.120, 0.130, 0.150};
    /**
     * Expose gets stronger with level: fewer hits, a larger bonus and a longer duration, so level
     * 10 needs 3 hits for +0.20 over 8 seconds.
     */
    private static final int[] MEMORY_EXPOSE_HITS = {5,5,5,5,4,4,4,4,4,3};
    private static final double[] MEMORY_EXPOSE_DAMAGE_BONUS = {0.08,0.09,0.10,0.11,0.12,0.13,0.14,0.15,0.16,0.20};
    private static final int[] MEMORY_EXPOSE_DURATION_SECONDS = {5,5,5,5,6,6,6,6,6,8};
    private static final int MAX_LEVEL = 5;
    private static final int MEMORY_MAX_LEVEL = 10;
    private static final int MEMORY_FIELD_STUDY_MAX_LEVEL = 7;
    private static final long MEMORY_EXPOSE_HIT_WINDOW_MILLIS = 4_000L;
    private static final long MEMORY_EXPOSE_COOLDOWN_MILLIS = 20_000L;
    private static final int NIGHT_EYE_DARK_LIGHT_MAXIMUM = 7;
    private static final int FIELD_STUDY_MAX_STACKS = 5;
    /**
     * Field Study counts units, two per stack, so five stacks need ten units; a full-credit kill
     * gives two units and a reduced-credit kill gives one.
     */
    private static final int FIELD_STUDY_UNITS_PER_STACK = 2;
    private static final int FIELD_STUDY_NATURAL_KILL_UNITS = 2;
    private static final int FIELD_STUDY_REDUCED_KILL_UNITS = 1;
    private static final long FIELD_STUDY_DURATION_MILLIS = 10L * 60L * 1_000L;

    private IntellectPassiveRules() {
    }

    public static boolean isKnown(String passiveId) {
        return ALL.contains(passiveId);
    }

    /** Every known Intellect passive is toggleable. */
    public static boolean isToggleable(String passiveId) { return isKnown(passiveId); }

    public static int maxLevel(String passiveId) {
        // Memory is tested first because it has ten levels; other known ids get 5 and unknown ids
        // get 0.
        return MEMORY.equals(passiveId) ? MEMORY_MAX_LEVEL
                : isKnown(passiveId) ? MAX_LEVEL : 0;
    }

    public static int requiredAptitudeRank(String passiveId, int passiveLevel) {
        // Unknown ids, or levels of 0 or below, pass Integer.MAX_VALUE as the balanced requirement
        // to LongProgressionMode.aptitudeRequirement, which produces the result.
        int balancedRequirement = intValue(requirements(passiveId), passiveLevel, Integer.MAX_VALUE);
        return LongProgressionMode.aptitudeRequirement(passiveId, passiveLevel, balancedRequirement);
    }

    public static double potionDurationBonus(int level) {
        return value(POTION_DURATION_BONUS, level);
    }

    /**
     * Returns positive potion-effect durations lengthened by at least one tick when a bonus exists.
     * Non-positive durations are returned unchanged.
     */
    public static int extendedPotionDurationTicks(int originalDuration, int level) {
        if (originalDuration <= 0) { return originalDuration; }
        // 100 ticks at level 2 gives ceil(114.0) = 114, and 5 ticks at level 1 gives ceil(5.4) =
        // 6. At level 0 the bonus is zero and the duration is unchanged.
        double extended = Math.ceil(originalDuration * (1.0D + potionDurationBonus(level)));
        // The comparison is done on the double, so products beyond the int range are capped before
        // the cast.
        return extended >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) extended;
    }

    public static int nightEyeAdaptationTicks(int level) {
        return intValue(NIGHT_EYE_ADAPTATION_TICKS, level, 0);
    }

    public static int nightEyeVisionDurationTicks(int level) {
        return intValue(NIGHT_EYE_DURATION_TICKS, level, 0);
    }

    public static boolean nightEyeIsContinuousInDarkness(int level) {
        return boundedLevel(level, MAX_LEVEL) >= 5;
    }

    public static int nightEyeDarkLightMaximum() { return NIGHT_EYE_DARK_LIGHT_MAXIMUM; }

    public static double merchantDiscount(int level) {
        return value(MERCHANT_DISCOUNT, level);
    }

    /**
     * Applies Merchant's Wit to an emerald cost; the result never drops below one or exceeds the
     * current cost.
     */
    public static int discountedEmeraldCost(int currentCost, int level) {
        // Costs of zero or below are treated as 1. Cost 10 at level 5 gives ceil(7.5) = 8, and
        // cost 1 at level 5 gives ceil(0.75) = 1.
        int safeCost = Math.max(1, currentCost);
        int discounted = (int) Math.ceil(safeCost * (1.0D - merchantDiscount(level)));
        return Math.max(1, Math.min(safeCost, discounted));
    }

    public static double fieldStudyDamagePerStack(int level) {
        return value(FIELD_STUDY_DAMAGE_PER_STACK, level);
    }

    public static double fieldStudyMaximumDamage(int level) {
        return fieldStudyDamagePerStack(level) * FIELD_STUDY_MAX_STACKS;
    }

    public static int fieldStudyMaximumStacks() { return FIELD_STUDY_MAX_STACKS; }
    public static int fieldStudyMaximumUnits() {
        return FIELD_STUDY_MAX_STACKS * FIELD_STUDY_UNITS_PER_STACK;
    }

    public static int fieldStudyStacksForUnits(int units) {
        // Integer division truncates: 7 units give 3 stacks, 13 units give 6 capped to 5, and
        // negative units clamp to 0.
        return Math.max(0, Math.min(FIELD_STUDY_MAX_STACKS,
                units / FIELD_STUDY_UNITS_PER_STACK));
    }

    public static int fieldStudyKillCreditUnits(double originCredit) {
        // NaN, infinite, zero and negative credit earn nothing. Credit of at least 1.0 earns two
        // units, one full stack, and credit between 0 and 1 earns one unit.
        if (!Double.isFinite(originCredit) || originCredit <= 0.0D) { return 0; }
        return originCredit >= 1.0D ? FIELD_STUDY_NATURAL_KILL_UNITS
                : FIELD_STUDY_REDUCED_KILL_UNITS;
    }

    public static long fieldStudyDurationMillis() { return FIELD_STUDY_DURATION_MILLIS; }

    public static double memoryRetention(int level) { return value(MEMORY_RETENTION, level); }

    public static double memoryQuickStudyBonus(int level) { return value(MEMORY_QUICK_STUDY_BONUS, level); }

    public static int memoryExposeHitsRequired(int level) {
        // Level 0 or below falls back to the level-1 count of 5 hits rather than zero.
        return intValue(MEMORY_EXPOSE_HITS, level, MEMORY_EXPOSE_HITS[0]);
    }

    public static double memoryExposeDamageBonus(int level) {
        return value(MEMORY_EXPOSE_DAMAGE_BONUS, level);
    }

    public static int memoryExposeDurationSeconds(int level) {
        return intValue(MEMORY_EXPOSE_DURATION_SECONDS, level, 0);
    }

    public static long memoryExposeDurationMillis(int level) {
        // Level 10 gives 8 × 1000 = 8000 ms, and level 0 gives 0.
        return memoryExposeDurationSeconds(level) * 1_000L;
    }

    public static long memoryExposeHitWindowMillis() { return MEMORY_EXPOSE_HIT_WINDOW_MILLIS; }
    public static long memoryExposeCooldownMillis() { return MEMORY_EXPOSE_COOLDOWN_MILLIS; }

    /** From rank 7, Expose grants maximum Field Study. */
    public static boolean memoryExposeGrantsMaxFieldStudy(int level) {
        // The level is clamped to 10, so every level from 7 upward qualifies.
        return boundedLevel(level, MEMORY_MAX_LEVEL) >= MEMORY_FIELD_STUDY_MAX_LEVEL;
    }

    /**
     * Vanilla death experience drop limit for an experience level.
     *
     * @param experienceLevel player level before death experience is dropped
     * @return seven per level, capped at 100
     */
    public static int vanillaDeathOrbLimit(int experienceLevel) {
        // Computed in long so that very large levels cannot overflow before the cap is applied.
        // Level 10 gives 70, level 15 gives 105 capped to 100, and negative levels give 0.
        long sevenLevelUnits = (long) Math.max(0, experienceLevel) * 7L;
        return (int) Math.min(100L, sevenLevelUnits);
    }

    /**
     * Computes the experience Memory retains from the portion not dropped on death.
     *
     * @param totalExperience total points before death
     * @param droppedExperience points dropped on death
     * @param level Memory tier
     * @return retained experience points
     */
    public static int retainedDeathExperience(int totalExperience, int droppedExperience, int level) {
        // Inputs are clamped so that dropped lies in [0, total], and the subtraction is done in
        // long. For total 500, dropped 70 and Memory level 3, floor(430 × 0.40) = 172 is kept;
        // level 0 keeps nothing.
        int total = Math.max(0, totalExperience);
        int dropped = Math.max(0, Math.min(total, droppedExperience));
        long vanillaRemainder = (long) total - dropped;
        return (int) Math.min((long) Integer.MAX_VALUE,
                Math.floor(vanillaRemainder * memoryRetention(level)));
    }

    /**
     * Returns null for ids without a table, and intValue then returns its fallback.
     */
    private static int[] requirements(String passiveId) {
        if (POTION_PROFICIENT.equals(passiveId)) { return POTION_PROFICIENT_RANKS; }
        if (NIGHT_EYE.equals(passiveId)) { return NIGHT_EYE_RANKS; }
        if (MERCHANTS_WIT.equals(passiveId)) { return MERCHANTS_WIT_RANKS; }
        if (FIELD_STUDY.equals(passiveId)) { return FIELD_STUDY_RANKS; }
        if (MEMORY.equals(passiveId)) { return MEMORY_RANKS; }
        return null;
    }

    private static double value(double[] values, int level) {
        // Uses the same clamping as boundedLevel: level 0 or below reads 0.0, and levels past the
        // table length read the last entry.
        int safe = Math.max(0, Math.min(values.length, level));
        return safe == 0 ? 0.0D : values[safe - 1];
    }

    private static int intValue(int[] values, int level, int fallback) {
        if (values == null) { return fallback; }
        int safe = Math.max(0, Math.min(values.length, level));
        return safe == 0 ? fallback : values[safe - 1];
    }

    private static int boundedLevel(int level, int maximum) {
        return Math.max(0, Math.min(maximum, level));
    }
}
