/*
 * Computes mastery level costs and converts between levels and experience, scaling any cap from 6
 * to 1000 onto the curve of the default 30-level cap. requirement gives the cost of one level from
 * the BalanceParameters coefficient, exponent and rounding; cumulativeRequirementTenths and
 * levelForTenths sum those costs in tenths to convert in each direction. milestoneLevel and
 * baseBonus map canonical milestones and passive maxima onto the configured cap.
 */
package com.pelnera.levelingsystem.core.mastery;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.MasteryIds;

public final class MasteryRules {
    public static final int DEFAULT_CAP = 30;

    private MasteryRules() {}

    /**
     * The level is mapped onto the 30-level scale: with cap 59, level 2 becomes 29 * 2 / 58 = 1.0
     * and scale is 0.5, so each level costs half as much while there are twice as many levels.
     */
    public static long requirement(int currentLevel, int configuredCap) {
        int cap = SaturatingMath.clamp(configuredCap, 6, 1000);
        int level = SaturatingMath.clamp(currentLevel, 1, cap);
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        double scale = (double) (DEFAULT_CAP - 1) / (double) (cap - 1);
        double normalizedLevel = ((double) DEFAULT_CAP - 1.0D) * (double) level
                / ((double) cap - 1.0D);
        return roundTo(balance.masteryCoefficient * scale
                * Math.pow(normalizedLevel, balance.masteryExponent), balance.masteryRounding);
    }

    /**
     * Sums the costs of levels 1 through target - 1, converted to tenths with saturating math; a
     * target of 1 gives 0.
     */
    public static long cumulativeRequirementTenths(int targetLevel, int configuredCap) {
        int cap = SaturatingMath.clamp(configuredCap, 6, 1000);
        int target = SaturatingMath.clamp(targetLevel, 1, cap);
        long result = 0L;
        for (int level = 1; level < target; level++) {
            result = SaturatingMath.add(
                    result,
                    SaturatingMath.multiply(requirement(level, cap), 10L)
            );
        }
        return result;
    }

    /**
     * Inverse of cumulativeRequirementTenths: it spends experience level by level until the rest
     * is short of the next cost, never passing the cap; negative experience gives level 1. If
     * requirement(1) rounds to 50, then 499 tenths stays at level 1 and 500 reaches level 2.
     */
    public static int levelForTenths(long experienceTenths, int configuredCap) {
        int cap = SaturatingMath.clamp(configuredCap, 6, 1000);
        long experience = Math.max(0L, experienceTenths);
        int level = 1;
        long consumed = 0L;
        while (level < cap) {
            long requirement = SaturatingMath.multiply(requirement(level, cap), 10L);
            if (experience - consumed < requirement) {
                break;
            }
            consumed = SaturatingMath.add(consumed, requirement);
            level++;
        }
        return level;
    }

    /**
     * Scales a milestone from the 30-level scale to the cap, rounding up: milestone 10 with cap 45
     * gives ceil(450 / 30) = 15, and with cap 20 gives ceil(200 / 30) = 7.
     */
    public static int milestoneLevel(int canonicalMilestone, int configuredCap) {
        int cap = SaturatingMath.clamp(configuredCap, 6, 1000);
        int canonical = BalanceParameters.get().milestone(canonicalMilestone);
        return Math.max(
                1,
                (int) Math.ceil(canonical * cap / (double) DEFAULT_CAP)
        );
    }

    /**
     * Rises linearly from 0 at level 1 to the full passive value at the cap, so level 16 with cap
     * 31 gives half; any id other than STR or WEAP uses the range key.
     */
    public static double baseBonus(String masteryId, int level, int cap) {
        int boundedCap = SaturatingMath.clamp(cap, 6, 1000);
        int bounded = SaturatingMath.clamp(level, 1, boundedCap);
        double progress = boundedCap == 1
                ? 1.0D
                : (double) (bounded - 1) / (double) (boundedCap - 1);
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        String key = MasteryIds.STR.equals(masteryId) ? "str_base_max"
                : MasteryIds.WEAP.equals(masteryId) ? "weap_base_max" : "range_base_max";
        return progress * balance.passive(key);
    }

    /**
     * Rounds to the nearest multiple of the quantum (at least 1) but never below one quantum: 137
     * with quantum 5 gives 135, and 2 gives 5. Non-finite or oversized values give Long.MAX_VALUE.
     */
    private static long roundTo(double value, int quantum) {
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;
        int bounded = Math.max(1, quantum);
        return Math.max(bounded, Math.round(value / bounded) * bounded);
    }
}
