/*
 * Maps total player experience to levels and spreads an aptitude budget across levels.
 * playerRequirement reads the current BalanceParameters snapshot on each call. The other level
 * methods sum it level by level, so the thresholds follow any balance change.
 */
package com.pelnera.levelingsystem.core.progression;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.data.BalanceParameters;

/** Player level and aptitude pacing curves. */
public final class ProgressionCurves {
 public static final int DEFAULT_PLAYER_CAP = 50;
 public static final int DEFAULT_APTITUDE_BUDGET = 150;

 private ProgressionCurves() {}

 public static long playerRequirement(int currentLevel) {
  int level = Math.max(1, currentLevel);
  BalanceParameters.Snapshot balance = BalanceParameters.get();
  // Computes coefficient × level^exponent and rounds it to the nearest multiple of playerRounding.
  return roundTo(
      balance.playerCoefficient * Math.pow(level, balance.playerExponent),
      balance.playerRounding);
 }

 /**
  * Sums the requirements of the levels below the target, which is clamped to 1..cap, so level 1
  * costs 0.
  */
 public static long cumulativePlayerRequirement(int targetLevel, int cap) {
  int boundedTarget =
      SaturatingMath.clamp(targetLevel, 1, Math.max(1, cap));
  long result = 0L;
  for (int level = 1; level < boundedTarget; level++) {
   result = SaturatingMath.add(result, playerRequirement(level));
  }
  return result;
 }

 public static int playerLevel(long totalExperience, int cap) {
  int maximum = SaturatingMath.clamp(cap, 1, 1_000);
  long xp = Math.max(0L, totalExperience);
  int level = 1;
  long consumed = 0L;
  while (level < maximum) {
   long next = playerRequirement(level);
   // consumed never exceeds xp, so this difference stays nonnegative.
   if (xp - consumed < next) break;
   consumed = SaturatingMath.add(consumed, next);
   level++;
  }
  return level;
 }

 public static long experienceWithinLevel(long totalExperience, int level, int cap) {
  long before = cumulativePlayerRequirement(level, cap);
  return Math.max(0L, totalExperience - before);
 }

 /**
  * Aptitude grants are distributed uniformly from level 1 up to the cap.  Flooring
  * preserves the hard budget; residual unlocks occasionally throughout the run.
  */
 public static int aptitudeEntitlement(int level, int playerCap, int totalBudget) {
  int cap = Math.max(2, playerCap);
  int boundedLevel = SaturatingMath.clamp(level, 1, cap);
  int budget = SaturatingMath.clamp(totalBudget, 0, 100_000);
  // Level 26 with cap 50 and budget 150 gives 25 × 150 / 49 = 76; the long cast keeps the product
  // from overflowing int.
  return (int)((long)(boundedLevel - 1) * budget / (cap - 1));
 }

 public static long roundTo(double value, long quantum) {
  if (!Double.isFinite(value) || value >= Long.MAX_VALUE)
   return Long.MAX_VALUE;
  if (value <= 0.0D)
   return 0L;
  long q = Math.max(1L, quantum);
  // Rounds half up: 123.4 with quantum 10 gives floor(12.84) × 10 = 120.
  double rounded = Math.floor(value / q + 0.5D) * q;
  return rounded >= Long.MAX_VALUE ? Long.MAX_VALUE : (long)rounded;
 }
}
