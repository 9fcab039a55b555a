/*
 * Supplies the fixed balance data and pure rule functions for the defense passives, keyed by
 * string ids. Per-level tables are read through value and intValue, which treat level 1 as the
 * first entry, return a fallback at level zero or below and clamp levels above the table to the
 * last entry. Aptitude rank requirements come from the per-id rank tables and are then passed
 * through LongProgressionMode. The rules for combining direct damage reductions cap the strongest
 * contribution at 40% rather than summing them.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.progression.LongProgressionMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DefensePassiveRules {
    private DefensePassiveRules() {}

    public static final String STEADFAST = "solslevelingsystem:def/steadfast";
    public static final String TEMPERED_ARMOR = "solslevelingsystem:def/tempered_armor";
    public static final String GUARDED = "solslevelingsystem:def/guarded";
    public static final String LAST_BASTION = "solslevelingsystem:def/last_bastion";
    /**
     * Not part of ALL, so isKnown rejects it and maxLevel returns 0 for it.
     */
    public static final String LEGACY_BRACED_STANCE = "solslevelingsystem:def/braced_stance";
    public static final String ADAPTATION = "solslevelingsystem:def/adaptation";
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            STEADFAST, TEMPERED_ARMOR, GUARDED, LAST_BASTION, ADAPTATION));

    private static final int[] STEADFAST_RANKS = {4, 10, 18, 26, 34};
    private static final int[] TEMPERED_RANKS = {8, 14, 22, 30, 38};
    private static final int[] GUARDED_RANKS = {14, 20, 27, 34, 42};
    private static final int[] LAST_BASTION_RANKS = {22, 28, 34, 40, 45};
    /**
     * Adaptation has ten levels, so its tables hold ten entries, while the other passives hold
     * five.
     */
    private static final int[] ADAPTATION_RANKS = {32, 34, 36, 38, 40, 42, 44, 45, 46, 48};

    private static final double[] STEADFAST_VALUES = {0.05, 0.09, 0.13, 0.18, 0.25};
    private static final double[] TEMPERED_VALUES = {0.08, 0.16, 0.24, 0.32, 0.40};
    private static final double[] GUARDED_VALUES = {0.10, 0.14, 0.18, 0.22, 0.28};
    private static final int[] GUARDED_RECHARGE = {12, 11, 10, 9, 8};
    private static final double[] LAST_BASTION_VALUES = {0.06, 0.09, 0.12, 0.15, 0.20};

    // Adaptation Iron Skin toughness and per-stack resistance.
    private static final double[] ADAPTATION_TOUGHNESS = {0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0};
    private static final double[] ADAPTATION_PER_STACK = {
            0.040, 0.045, 0.050, 0.055, 0.060, 0.065, 0.070, 0.075, 0.080, 0.080
    };
    private static final int[] ADAPTATION_MAX_STACKS = {3, 3, 3, 3, 4, 4, 4, 4, 4, 5};
    private static final long[] ADAPTATION_DURATION_MILLIS = {
            5000L, 5000L, 5000L, 5000L, 7000L, 7000L, 7000L, 7000L, 7000L, 10000L
    };
    // Unlock levels for Adaptation mastery features and immunity-surge timings.
    private static final int ADAPTATION_DUAL_CATEGORY_LEVEL = 7;
    private static final int ADAPTATION_IMMUNITY_SURGE_LEVEL = 10;
    private static final long ADAPTATION_IMMUNITY_WINDOW_MILLIS = 3000L;
    private static final long ADAPTATION_IMMUNITY_COOLDOWN_MILLIS = 20000L;

    public static boolean isKnown(String id) { return ALL.contains(id); }
    public static boolean isToggleable(String id) { return isKnown(id); }
    public static int maxLevel(String id) {
        // Unknown ids get 0, which callers can treat as not upgradable.
        return ADAPTATION.equals(id) ? 10 : isKnown(id) ? 5 : 0;
    }

    public static int requiredAptitudeRank(String id) {
        return requiredAptitudeRank(id, 1);
    }

    public static int requiredAptitudeRank(String id, int passiveLevel) {
        // Integer.MAX_VALUE marks an unknown id or a non-positive level as having no reachable
        // rank before LongProgressionMode adjusts it.
        int balanced = intValue(requirements(id), passiveLevel, Integer.MAX_VALUE);
        return LongProgressionMode.aptitudeRequirement(id, passiveLevel, balanced);
    }

    public static double steadfastResistance(int level) { return value(STEADFAST_VALUES, level); }
    public static double temperedDurabilityReduction(int level) { return value(TEMPERED_VALUES, level); }
    public static double guardedReduction(int level) { return value(GUARDED_VALUES, level); }
    /**
     * Level zero or below returns 0 seconds.
     */
    public static int guardedRechargeSeconds(int level) { return intValue(GUARDED_RECHARGE, level, 0); }
    public static double lastBastionReduction(int level) { return value(LAST_BASTION_VALUES, level); }
    /** Health fraction below which Last Bastion applies. */
    public static double lastBastionHealthThreshold() { return 0.30D; }

    /** Returns true only for a positive maximum health and a health fraction strictly below 30%. */
    public static boolean isLastBastionHealthActive(double health, double maximumHealth) {
        // Negative health is rejected. With a maximum of 20, health 5 gives 0.25 and activates,
        // but health 6 gives exactly 0.30 and does not.
        return maximumHealth > 0.0D
                && health >= 0.0D
                && health / maximumHealth < lastBastionHealthThreshold();
    }

    /** Last Bastion applies only to ordinary entity or projectile damage. */
    public static boolean isLastBastionDamageEligible(boolean hasAttacker, boolean hasDirectEntity,
            boolean explosion, boolean selfDamage, boolean excludedDamageType) {
        // At least one attacker source is required, and explosion, self-inflicted or excluded
        // damage disables it regardless of source.
        return (hasAttacker || hasDirectEntity) && !explosion && !selfDamage && !excludedDamageType;
    }

    public static double adaptationIronSkinToughness(int level) {
        return value(ADAPTATION_TOUGHNESS, level);
    }

    public static double adaptationPerStack(int level) { return value(ADAPTATION_PER_STACK, level); }

    public static int adaptationMaximumStacks(int level) {
        return intValue(ADAPTATION_MAX_STACKS, level, 0);
    }

    /**
     * Matches the largest entry of the per-level stack table, reached at level 10.
     */
    public static int adaptationMaximumStacks() { return 5; }

    public static double adaptationMaximum(int level) {
        // The product is capped by the direct reduction limit: level 5 gives 0.060 × 4 = 0.24,
        // while level 10 gives 0.080 × 5 = 0.40, exactly at the cap.
        return Math.min(maximumDirectDamageReduction(), adaptationPerStack(level) * adaptationMaximumStacks(level));
    }

    public static long adaptationDurationMillis(int level) {
        // Same clamping as value, kept separately because this table holds longs.
        int safe = Math.max(0, Math.min(ADAPTATION_DURATION_MILLIS.length, level));
        return safe == 0 ? 0L : ADAPTATION_DURATION_MILLIS[safe - 1];
    }

    /** Adaptation secondary-category mastery begins at Passive Level 7. */
    public static boolean adaptationDualCategory(int level) {
        // The level is clamped to 0–10 first, so any level above 10 still qualifies.
        return Math.max(0, Math.min(10, level)) >= ADAPTATION_DUAL_CATEGORY_LEVEL;
    }
    public static int adaptationCategorySlots(int level) {
        return adaptationDualCategory(level) ? 2 : 1;
    }

    /** Adaptation immunity-window mastery begins at Passive Level 10. */
    public static boolean adaptationHasImmunitySurge(int level) {
        return Math.max(0, Math.min(10, level)) >= ADAPTATION_IMMUNITY_SURGE_LEVEL;
    }
    public static long adaptationImmunityWindowMillis() {
        return ADAPTATION_IMMUNITY_WINDOW_MILLIS;
    }
    public static long adaptationImmunityCooldownMillis() {
        return ADAPTATION_IMMUNITY_COOLDOWN_MILLIS;
    }
    /**
     * Minimum spacing between stack gains for one Adaptation category.
     */
    public static long adaptationStackCooldownMillis() { return 750L; }
    public static double maximumDirectDamageReduction() { return 0.40D; }
    /** Only the strongest direct DEF reduction applies; contributions are never additive. */
    public static double strongestDirectDamageReduction(double... reductions) {
        // A null or empty argument list yields 0, and negative entries count as 0. For example,
        // 0.25, 0.28 and 0.20 give 0.28, and 0.45 would be cut to 0.40.
        double strongest = 0.0D;
        if (reductions != null) {
            for (double reduction : reductions) strongest = Math.max(strongest, Math.max(0.0D, reduction));
        }
        return Math.min(maximumDirectDamageReduction(), strongest);
    }

    private static int[] requirements(String id) {
        if (STEADFAST.equals(id)) return STEADFAST_RANKS;
        if (TEMPERED_ARMOR.equals(id)) return TEMPERED_RANKS;
        if (GUARDED.equals(id)) return GUARDED_RANKS;
        if (LAST_BASTION.equals(id)) return LAST_BASTION_RANKS;
        return ADAPTATION.equals(id) ? ADAPTATION_RANKS : null;
    }

    private static double value(double[] values, int level) {
        // Level 0 or below returns 0.0, and levels past the table length reuse the last value.
        int safe = Math.max(0, Math.min(values.length, level));
        return safe == 0 ? 0.0D : values[safe - 1];
    }

    private static int intValue(int[] values, int level, int fallback) {
        // A null table, from an unknown id, yields the fallback.
        if (values == null) return fallback;
        int safe = Math.max(0, Math.min(values.length, level));
        return safe == 0 ? fallback : values[safe - 1];
    }
}
