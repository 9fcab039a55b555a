/*
 * Holds the fixed balance tables for the vitality passives and turns a passive id or level into a
 * number. Each per-level getter clamps the level through boundedLevel, so level 0 or below gives
 * zero and levels past a table reuse its last entry. Aptitude rank lookups find a table through
 * aptitudeRequirements and then hand the result to LongProgressionMode, which may replace it with
 * its own legacy table when long progression mode is on. All members are static and no array is
 * written after initialisation.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class VitalityPassiveRules {
    /**
     * LEGACY_STEADFAST is not in ALL and has no rank table here, so isKnown returns false for it
     * and requiredAptitudeRank gives Integer.MAX_VALUE.
     */
    public static final String LEGACY_STEADFAST = "solslevelingsystem:vitality/steadfast";
    @Deprecated
    public static final String STEADFAST = LEGACY_STEADFAST;
    public static final String VITAL_OVERFLOW = "solslevelingsystem:vitality/vital_overflow";
    public static final String RECUPERATION = "solslevelingsystem:vitality/recuperation";
    public static final String ENDURING_BREATH = "solslevelingsystem:vitality/enduring_breath";
    public static final String ADAPTIVE_PHYSIQUE = "solslevelingsystem:vitality/adaptive_physique";
    /**
     * LAST_RESORT and LAST_RESERVES hold the same string, so a check against either constant
     * matches the same id.
     */
    public static final String LAST_RESORT = "solslevelingsystem:vitality/last_reserves";
    @Deprecated
    public static final String LAST_RESERVES = "solslevelingsystem:vitality/last_reserves";

    public static final int STANDARD_MAX_LEVEL = 5;
    public static final int MAX_LEVEL = 10;
    /**
     * Fixed, unmodifiable set of ids that isKnown and isToggleable accept; the legacy steadfast id
     * is deliberately outside it.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            RECUPERATION, VITAL_OVERFLOW, ENDURING_BREATH, ADAPTIVE_PHYSIQUE, LAST_RESORT
    ));

    /**
     * Entry i is the aptitude rank for passive level i + 1; only LAST_RESORT_RANKS has ten
     * entries, matching MAX_LEVEL for the last reserves passive.
     */
    private static final int[] RECUPERATION_RANKS = {6, 12, 20, 28, 36};
    private static final int[] VITAL_OVERFLOW_RANKS = {12, 18, 24, 30, 36};
    private static final int[] ENDURING_BREATH_RANKS = {16, 22, 28, 34, 40};
    private static final int[] ADAPTIVE_PHYSIQUE_RANKS = {24, 29, 34, 39, 45};
    private static final int[] LAST_RESORT_RANKS = {30, 32, 34, 36, 38, 40, 41, 42, 44, 45};

    /**
     * Entry i is the effect at level i + 1, read through value, so OVERFLOW_CONVERSION at level 3
     * is 0.60 and at level 9 still 1.00.
     */
    private static final double[] OVERFLOW_CONVERSION = {0.20D, 0.40D, 0.60D, 0.80D, 1.00D};
    private static final double[] OVERFLOW_ABSORPTION_CAP = {0.04D, 0.07D, 0.10D, 0.14D, 0.20D};
    private static final double[] RECUPERATION_VALUES = {0.05D, 0.10D, 0.16D, 0.23D, 0.32D};
    private static final double[] BREATH_VALUES = {0.20D, 0.40D, 0.60D, 0.80D, 1.00D};
    private static final double[] ADAPTIVE_VALUES = {0.06D, 0.10D, 0.14D, 0.19D, 0.25D};
    // Second Wind regeneration per second, as a fraction, per Last Reserves level.
    private static final double[] SECOND_WIND_REGEN_FRACTION = {
            0.0020D, 0.0025D, 0.0030D, 0.0035D, 0.0040D, 0.0050D, 0.0055D, 0.0060D, 0.0070D, 0.0100D
    };
    /**
     * Stored in ticks; lastResortUndyingSeconds divides by 20, so level 10's 100 ticks become 5.0
     * seconds.
     */
    private static final int[] LAST_RESORT_UNDYING_TICKS = {20, 30, 40, 40, 50, 50, 60, 60, 70, 100};
    private static final double[] LAST_RESORT_ABSORPTION_FRACTION = {
            0.10D, 0.12D, 0.14D, 0.16D, 0.20D, 0.22D, 0.24D, 0.26D, 0.28D, 0.40D
    };
    private static final int[] LAST_RESORT_DURATION_SECONDS = {4, 5, 5, 6, 6, 7, 7, 8, 9, 10};
    /**
     * The rally fraction stays zero through level 7 and only starts at level 8 with 0.20.
     */
    private static final double[] LAST_RESORT_RALLY_FRACTION = {0D, 0D, 0D, 0D, 0D, 0D, 0D, 0.20D, 0.30D, 0.40D};
    private static final double LAST_RESORT_RALLY_MAX_HEALTH_CAP = 0.35D;
    private static final int[] LAST_RESORT_COOLDOWN_SECONDS = {
            300, 280, 260, 240, 210, 200, 190, 170, 150, 120
    };
    private static final double LAST_RESORT_HEALTH_THRESHOLD = 0.10D;
    private static final double SECOND_WIND_HEALTH_THRESHOLD = 0.40D;
    private static final long SECOND_WIND_HIT_PAUSE_MILLIS = 2000L;
    private static final double LAST_RESORT_DAMAGE_REDUCTION = 0.40D;

    private VitalityPassiveRules() {
    }

    public static boolean isKnown(String id) {
        return ALL.contains(id);
    }

    public static boolean isToggleable(String id) {
        return isKnown(id);
    }

    public static int requiredAptitudeRank(String id) {
        return requiredAptitudeRank(id, 1);
    }

    /**
     * The level is clamped into the table before lookup, so level 0 reads the first entry and
     * level 12 the last. The result is passed on as the balanced requirement: RECUPERATION at
     * level 3 gives 20, but 26 when long progression mode swaps in its legacy table.
     */
    public static int requiredAptitudeRank(String id, int passiveLevel) {
        int[] values = aptitudeRequirements(id);
        if (values == null) return Integer.MAX_VALUE;
        int index = Math.max(0, Math.min(values.length - 1, passiveLevel - 1));
        return LongProgressionMode.aptitudeRequirement(id, passiveLevel, values[index]);
    }

    /**
     * Only the last reserves id gets MAX_LEVEL; every other id, known or not, gets
     * STANDARD_MAX_LEVEL.
     */
    public static int maxLevel(String id) {
        return LAST_RESERVES.equals(id) ? MAX_LEVEL : STANDARD_MAX_LEVEL;
    }

    public static double overflowConversion(int level) {
        return value(OVERFLOW_CONVERSION, level);
    }

    public static double overflowAbsorptionCap(int level) {
        return value(OVERFLOW_ABSORPTION_CAP, level);
    }

    public static int overflowDurationSeconds() {
        return 30;
    }

    public static double recuperationBonus(int level) {
        return value(RECUPERATION_VALUES, level);
    }

    public static double breathCapacityBonus(int level) {
        return value(BREATH_VALUES, level);
    }

    public static double adaptiveReduction(int level) {
        return value(ADAPTIVE_VALUES, level);
    }

    // Alias of lastResortAbsorption(level).
    public static double lastReservesAbsorption(int level) {
        return lastResortAbsorption(level);
    }

    // Alias of lastResortCooldownSeconds(level).
    public static int lastReservesCooldownSeconds(int level) {
        return lastResortCooldownSeconds(level);
    }

    // Absorption amount for a 20-HP player.
    public static double lastResortAbsorption(int level) {
        return lastResortAbsorptionAmount(level, 20.0D);
    }

    public static double lastResortAbsorptionFraction(int level) {
        return value(LAST_RESORT_ABSORPTION_FRACTION, level);
    }

    /**
     * Non-finite or non-positive max health gives 0 instead of a NaN or negative amount; otherwise
     * level 5 with 30 max health gives 30 × 0.20 = 6.0.
     */
    public static double lastResortAbsorptionAmount(int level, double maxHealth) {
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0D) return 0.0D;
        return maxHealth * lastResortAbsorptionFraction(level);
    }

    public static double lastResortSecondWindPerSecond(int level) {
        return value(SECOND_WIND_REGEN_FRACTION, level);
    }

    public static double secondWindHealthThreshold() {
        return SECOND_WIND_HEALTH_THRESHOLD;
    }

    public static long secondWindHitPauseMillis() {
        return SECOND_WIND_HIT_PAUSE_MILLIS;
    }

    public static int lastResortUndyingTicks(int level) {
        return intValue(LAST_RESORT_UNDYING_TICKS, level);
    }

    public static double lastResortUndyingSeconds(int level) {
        return lastResortUndyingTicks(level) / 20.0D;
    }

    public static double lastResortRallyFraction(int level) {
        return value(LAST_RESORT_RALLY_FRACTION, level);
    }

    public static double lastResortRallyMaxFraction() {
        return LAST_RESORT_RALLY_MAX_HEALTH_CAP;
    }

    public static int lastResortDurationSeconds(int level) {
        return intValue(LAST_RESORT_DURATION_SECONDS, level);
    }

    public static int lastResortCooldownSeconds(int level) {
        return intValue(LAST_RESORT_COOLDOWN_SECONDS, level);
    }

    public static double lastResortHealthThreshold() {
        return LAST_RESORT_HEALTH_THRESHOLD;
    }

    /**
     * All-or-nothing: the level is clamped to 0..10 and anything at or above 5 gets the fixed
     * 0.40, so level 4 gives 0 and level 10 still 0.40.
     */
    public static double lastResortDamageReduction(int level) {
        return boundedLevel(level, MAX_LEVEL) >= STANDARD_MAX_LEVEL ? LAST_RESORT_DAMAGE_REDUCTION : 0.0D;
    }

    /**
     * Matches by string equality; null or unknown ids fall through to null, which
     * requiredAptitudeRank turns into Integer.MAX_VALUE.
     */
    private static int[] aptitudeRequirements(String id) {
        if (VITAL_OVERFLOW.equals(id)) return VITAL_OVERFLOW_RANKS;
        if (RECUPERATION.equals(id)) return RECUPERATION_RANKS;
        if (ENDURING_BREATH.equals(id)) return ENDURING_BREATH_RANKS;
        if (ADAPTIVE_PHYSIQUE.equals(id)) return ADAPTIVE_PHYSIQUE_RANKS;
        if (LAST_RESERVES.equals(id)) return LAST_RESORT_RANKS;
        return null;
    }

    /**
     * Clamps the level into 0..values.length and treats 0 as no effect, so negative levels return
     * 0.0 and levels above the table return its last entry.
     */
    private static double value(double[] values, int level) {
        int safe = boundedLevel(level, values.length);
        return safe == 0 ? 0.0D : values[safe - 1];
    }

    /**
     * Same clamp as value for integer tables, so lastResortCooldownSeconds(0) is 0 and
     * lastResortCooldownSeconds(15) is 120.
     */
    private static int intValue(int[] values, int level) {
        int safe = boundedLevel(level, values.length);
        return safe == 0 ? 0 : values[safe - 1];
    }

    private static int boundedLevel(int level, int maximum) {
        return Math.max(0, Math.min(maximum, level));
    }
}
