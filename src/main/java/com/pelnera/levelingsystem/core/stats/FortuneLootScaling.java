package com.pelnera.levelingsystem.core.stats;

/** Bounded loot-luck conversion into a bonus loot roll chance. */
public final class FortuneLootScaling {
 private static final double BONUS_CHANCE_PER_LOOT_LUCK = 0.10D;
 private static final double MAX_BONUS_CHANCE = 0.50D;

 private FortuneLootScaling() {}

 /** Returns the probability of one extra loot roll, capped at 50%. */
 public static double bonusRollChance(double lootLuck) {
  // NaN, infinite, zero or negative luck gives no bonus.
  if (!Double.isFinite(lootLuck) || lootLuck <= 0.0D)
   return 0.0D;
  // Example: luck 3 gives 0.30, and luck 5 or more reaches the 0.50 cap.
  return Math.min(MAX_BONUS_CHANCE, lootLuck * BONUS_CHANCE_PER_LOOT_LUCK);
 }

 /**
  * Same chance on a 0–50 percent scale.
  */
 public static double bonusRollPercent(double lootLuck) {
  return bonusRollChance(lootLuck) * 100.0D;
 }
}
