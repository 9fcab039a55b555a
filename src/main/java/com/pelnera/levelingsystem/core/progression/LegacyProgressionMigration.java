/*
 * Each public entry point picks a source curve's constants and hands off to migratePlayer or
 * migrateMastery. Those methods find the level the stored XP reaches on the source curve and take
 * the target curve's total cost of all earlier levels. They then add the in-level progress,
 * rescaled by scaledProgress. Player costs depend only on level, while mastery costs also depend
 * on the cap and are held in tenths. A null target snapshot falls back to values equal to the OLD_
 * source constants.
 */
package com.pelnera.levelingsystem.core.progression;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.data.BalanceParameters;

/**
 * Migrates stored XP from older curves by keeping the current level and the
 * fraction of progress inside that level. The XP before that level is replaced
 * with the target curve's cumulative amount; only the progress within the level
 * is rescaled.
 */
public final class LegacyProgressionMigration {
    // Source curves of the older and the previous formula.
    static final double OLD_PLAYER_COEFFICIENT = 90.0;
    static final double OLD_PLAYER_EXPONENT = 1.5;
    static final int OLD_PLAYER_ROUNDING = 25;
    static final double OLD_MASTERY_COEFFICIENT = 150.0;
    static final double OLD_MASTERY_EXPONENT = 1.6;
    static final int OLD_MASTERY_ROUNDING = 10;
    /**
     * Constants of the previous curve, read by the FromPrevious entry points; the OLD_ set above
     * serves the other two.
     */
    static final double PREVIOUS_PLAYER_COEFFICIENT = 25.0;
    static final double PREVIOUS_PLAYER_EXPONENT = 1.3;
    static final int PREVIOUS_PLAYER_ROUNDING = 10;
    static final double PREVIOUS_MASTERY_COEFFICIENT = 60.0;
    static final double PREVIOUS_MASTERY_EXPONENT = 1.5;
    static final int PREVIOUS_MASTERY_ROUNDING = 10;

    private LegacyProgressionMigration() {
    }

    /**
     * Migrates player XP recorded under the OLD_ player constants.
     */
    public static long playerExperience(long legacyExperience, int cap,
                                        BalanceParameters.Snapshot target) {
        return migratePlayer(legacyExperience, cap, target, OLD_PLAYER_COEFFICIENT,
                OLD_PLAYER_EXPONENT, OLD_PLAYER_ROUNDING);
    }

    /**
     * Migrates player XP stored under the previous curve's
     * coefficient/exponent/rounding rather than the older defaults.
     */
    public static long playerExperienceFromPrevious(long previousExperience, int cap,
                                                    BalanceParameters.Snapshot target) {
        return migratePlayer(previousExperience, cap, target, PREVIOUS_PLAYER_COEFFICIENT,
                PREVIOUS_PLAYER_EXPONENT, PREVIOUS_PLAYER_ROUNDING);
    }

    private static long migratePlayer(long sourceExperience, int cap,
                                      BalanceParameters.Snapshot target,
                                      double sourceCoefficient, double sourceExponent,
                                      int sourceRounding) {
        // The cap is forced into 1..1000; with cap 1 the level search stops at level 1, so any
        // stored XP migrates to 0.
        int boundedCap = SaturatingMath.clamp(cap, 1, 1000);
        // Negative stored XP counts as none.
        long xp = Math.max(0L, sourceExperience);
        int level = playerLevelFor(xp, boundedCap, sourceCoefficient, sourceExponent, sourceRounding);
        long legacyBefore = playerCumulative(level, sourceCoefficient, sourceExponent, sourceRounding);
        long targetBefore = cumulative(level, boundedCap, true, target);
        // At the cap there is no in-level progress, so any surplus past the source cap cost is
        // dropped and the result is exactly the target cost of reaching the cap.
        if (level >= boundedCap) {
            return targetBefore;
        }
        long legacyRequirement = playerRequirement(level, sourceCoefficient, sourceExponent, sourceRounding);
        long targetRequirement = requirement(level, boundedCap, true, target);
        // Progress is the XP beyond the source curve's cost of earlier levels, scaled from the
        // source level cost to the target level cost; the saturating add keeps the sum from
        // wrapping.
        return SaturatingMath.add(targetBefore, scaledProgress(Math.max(0L, xp - legacyBefore),
                legacyRequirement, targetRequirement));
    }

    public static long masteryExperienceTenths(long legacyTenths, int cap,
                                               BalanceParameters.Snapshot target) {
        return migrateMastery(legacyTenths, cap, target, OLD_MASTERY_COEFFICIENT,
                OLD_MASTERY_EXPONENT, OLD_MASTERY_ROUNDING);
    }

    /**
     * Migrates mastery XP stored under the previous curve's coefficient/exponent.
     */
    public static long masteryExperienceTenthsFromPrevious(long previousTenths, int cap,
                                                           BalanceParameters.Snapshot target) {
        return migrateMastery(previousTenths, cap, target, PREVIOUS_MASTERY_COEFFICIENT,
                PREVIOUS_MASTERY_EXPONENT, PREVIOUS_MASTERY_ROUNDING);
    }

    private static long migrateMastery(long sourceTenths, int cap,
                                       BalanceParameters.Snapshot target,
                                       double sourceCoefficient, double sourceExponent,
                                       int sourceRounding) {
        // Mastery caps start at 6, which keeps cap - 1 positive for the divisions in the mastery
        // cost formulas.
        int boundedCap = SaturatingMath.clamp(cap, 6, 1000);
        long xp = Math.max(0L, sourceTenths);
        int level = masteryLevelFor(xp, boundedCap, sourceCoefficient, sourceExponent, sourceRounding);
        // Source mastery costs also take the bounded cap, so the same XP can land on a different
        // level under a different cap.
        long legacyBefore = masteryCumulativeTenths(level, boundedCap, sourceCoefficient, sourceExponent,
                sourceRounding);
        long targetBefore = cumulative(level, boundedCap, false, target);
        if (level >= boundedCap) {
            return targetBefore;
        }
        long legacyRequirement = masteryRequirementTenths(level, boundedCap, sourceCoefficient,
                sourceExponent, sourceRounding);
        long targetRequirement = requirement(level, boundedCap, false, target);
        return SaturatingMath.add(targetBefore, scaledProgress(Math.max(0L, xp - legacyBefore),
                legacyRequirement, targetRequirement));
    }

    /**
     * Walks up from level 1, paying each level's cost from the XP, until the rest cannot pay the
     * next level or the cap is reached; the result always lies within 1..cap.
     */
    private static int playerLevelFor(long experience, int cap, double coefficient,
                                      double exponent, int rounding) {
        int level = 1;
        long consumed = 0L;
        while (level < cap) {
            long next = playerRequirement(level, coefficient, exponent, rounding);
            // consumed only grows while it stays at or below experience, so this difference is
            // never negative.
            if (experience - consumed < next) break;
            consumed = SaturatingMath.add(consumed, next);
            level++;
        }
        return level;
    }

    /**
     * Same walk as playerLevelFor, but each cost comes from the cap-dependent mastery formula in
     * tenths.
     */
    private static int masteryLevelFor(long experience, int cap, double coefficient,
                                       double exponent, int rounding) {
        int level = 1;
        long consumed = 0L;
        while (level < cap) {
            long next = masteryRequirementTenths(level, cap, coefficient, exponent, rounding);
            if (experience - consumed < next) break;
            consumed = SaturatingMath.add(consumed, next);
            level++;
        }
        return level;
    }

    /**
     * Sums the costs of levels 1 through targetLevel - 1, which gives 0 for level 1 or below.
     */
    private static long playerCumulative(int targetLevel, double coefficient, double exponent,
                                         int rounding) {
        long total = 0L;
        for (int level = 1; level < targetLevel; level++) {
            total = SaturatingMath.add(total, playerRequirement(level, coefficient, exponent, rounding));
        }
        return total;
    }

    private static long masteryCumulativeTenths(int targetLevel, int cap, double coefficient,
                                                double exponent, int rounding) {
        long total = 0L;
        for (int level = 1; level < targetLevel; level++) {
            total = SaturatingMath.add(total, masteryRequirementTenths(level, cap, coefficient,
                    exponent, rounding));
        }
        return total;
    }

    private static long playerRequirement(int level, double coefficient, double exponent,
                                          int rounding) {
        // Level is raised to at least 1 before the power; the rounding step is left to
        // ProgressionCurves.roundTo.
        return ProgressionCurves.roundTo(coefficient * Math.pow(Math.max(1, level), exponent), rounding);
    }

    /**
     * Maps level onto a 0..29 scale as 29 * level / (cap - 1) and applies the coefficient, scale
     * and exponent. It then rounds to the nearest multiple of rounding, with a floor of one step,
     * and multiplies by 10 for tenths. With cap 30, scale is 1 and normalized equals level, so
     * level 1 at 150, 1.6 and 10 gives 150, round(15) * 10 = 150, and 1500 tenths.
     */
    private static long masteryRequirementTenths(int level, int cap, double coefficient,
                                                 double exponent, int rounding) {
        double scale = 29.0 / (cap - 1);
        double normalized = 29.0 * level / (cap - 1);
        long whole = Math.max(rounding, Math.round(coefficient * scale
                * Math.pow(normalized, exponent) / rounding) * rounding);
        return SaturatingMath.multiply(whole, 10L);
    }

    /**
     * The target curve's total cost of levels before targetLevel, summed one level at a time from
     * requirement.
     */
    private static long cumulative(int targetLevel, int cap, boolean player,
                                   BalanceParameters.Snapshot target) {
        long total = 0L;
        for (int level = 1; level < targetLevel; level++) {
            total = SaturatingMath.add(total, requirement(level, cap, player, target));
        }
        return total;
    }

    /**
     * Applies the same formulas as playerRequirement and masteryRequirementTenths, using the
     * target snapshot's parameters or, when target is null, the OLD_ constants' values.
     */
    private static long requirement(int level, int cap, boolean player,
                                    BalanceParameters.Snapshot target) {
        if (player) {
            double coefficient = target == null
                    ? 90.0 : target.playerCoefficient;
            double exponent = target == null ? 1.5 : target.playerExponent;
            int rounding = target == null ? 25 : target.playerRounding;
            return ProgressionCurves.roundTo(coefficient * Math.pow(Math.max(1, level), exponent), rounding);
        }
        double coefficient = target == null ? 150.0 : target.masteryCoefficient;
        double exponent = target == null ? 1.6 : target.masteryExponent;
        int rounding = target == null ? 10 : target.masteryRounding;
        double scale = 29.0 / (cap - 1);
        double normalized = 29.0 * level / (cap - 1);
        long whole = Math.max(rounding, Math.round(coefficient * scale * Math.pow(normalized, exponent) / rounding) * rounding);
        return SaturatingMath.multiply(whole, 10L);
    }

    /**
     * Rescales progress by its fraction of the old level cost: 50 of an old cost of 200, moved
     * into a cost of 400, gives ratio 0.25 and 100. The result is capped at newRequirement - 1, so
     * migrated XP never completes the level by itself.
     */
    private static long scaledProgress(long within, long oldRequirement, long newRequirement) {
        // There is nothing to scale when progress is absent or either cost is non-positive.
        if (within <= 0L || oldRequirement <= 0L || newRequirement <= 0L) return 0L;
        double ratio = Math.min(1.0, (double) within / oldRequirement);
        return Math.min(newRequirement - 1L, Math.max(0L, Math.round(ratio * newRequirement)));
    }
}
