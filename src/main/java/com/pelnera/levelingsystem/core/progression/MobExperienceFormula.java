/*
 * Turns a mob's health, defenses, offense and declared XP into a whole-number experience award.
 * calculate sets any non-finite Input field to zero and clamps it, then builds three factors: a
 * health root, a defense factor and a threat factor. It multiplies them by five clamped
 * multipliers to get raw, then rounds raw and limits it to the award cap. Limits holds the health
 * ceiling and the two bonus caps, and Result returns every intermediate value.
 */
package com.pelnera.levelingsystem.core.progression;

/** Pure mob-award equation with saturating arithmetic and hard input caps. */
public final class MobExperienceFormula {
 /**
  * By default health counts up to 4096, so the health root is at most 64, with defense bonus at
  * most +0.5 and threat bonus at most +2.0.
  */
 public static final Limits DEFAULT_LIMITS =
   new Limits(4096.0D, 0.50D, 2.00D);

 public static final class Limits {
  public final double baseHealthMaximum;
  public final double defenseCap;
  public final double threatCap;

  /**
   * Out-of-range or non-finite bounds throw IllegalArgumentException, so no Limits instance can
   * hold one.
   */
  public Limits(double baseHealthMaximum, double defenseCap, double threatCap) {
   this.baseHealthMaximum = requireFinite(baseHealthMaximum, 1.0D, 1_000_000.0D,
                                          "base health maximum");
   this.defenseCap = requireFinite(defenseCap, 0.0D, 10.0D, "defense cap");
   this.threatCap = requireFinite(threatCap, 0.0D, 10.0D, "threat cap");
  }
 }

 /**
  * The multipliers default to 1, so leaving one unset does not change raw.
  */
 public static final class Input {
  public double baseHealth;
  public double armor;
  public double toughness;
  public double attackDamage;
  public double movementSpeed;
  public double declaredExperience;
  public double bossMultiplier = 1.0D;
  public double encounterMultiplier = 1.0D;
  public double categoryMultiplier = 1.0D;
  public double originMultiplier = 1.0D;
  public double repetitionMultiplier = 1.0D;
  public int awardCap = 1_000;
 }

 public static final class Result {
  public final double healthRoot;
  public final double defense;
  public final double threat;
  public final double bossMultiplier;
  public final double encounterMultiplier;
  public final double categoryMultiplier;
  public final double originMultiplier;
  public final double repetitionMultiplier;
  public final double raw;
  public final int award;

  Result(double healthRoot, double defense, double threat, double bossMultiplier,
         double encounterMultiplier, double categoryMultiplier,
         double originMultiplier, double repetitionMultiplier, double raw,
         int award) {
   this.healthRoot = healthRoot;
   this.defense = defense;
   this.threat = threat;
   this.bossMultiplier = bossMultiplier;
   this.encounterMultiplier = encounterMultiplier;
   this.categoryMultiplier = categoryMultiplier;
   this.originMultiplier = originMultiplier;
   this.repetitionMultiplier = repetitionMultiplier;
   this.raw = raw;
   this.award = award;
  }
 }

 private MobExperienceFormula() {}

 public static Result calculate(Input input) {
  return calculate(input, DEFAULT_LIMITS);
 }

 public static Result calculate(Input input, Limits limits) {
  // A null input yields a zero award instead of throwing.
  if (input == null)
   return new Result(1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0);
  Limits active = limits == null ? DEFAULT_LIMITS : limits;
  // Health is clamped to at least 1, so the root is never below 1; 20 health gives about 4.47.
  double healthRoot = Math.sqrt(
    clamp(finite(input.baseHealth), 1.0D,
          active.baseHealthMaximum));
  // Each armor point adds 1/40 and each toughness point 1/80, so 4 armor and 0 toughness gives
  // 1.1.
  double defense =
    1.0D + Math.min(active.defenseCap,
                    Math.max(0.0D, finite(input.armor)) / 40.0D +
                      Math.max(0.0D, finite(input.toughness)) / 80.0D);
  // Attack damage above 2 adds 1/10 per point and speed above 0.25 adds one for one. With 3
  // damage, 0.25 speed and 5 declared XP, threat is 1.1, so 20 health and 4 armor give raw of
  // about 5.41 and an award of 5.
  double threat = 1.0D +
                  Math.min(active.threatCap,
                           Math.max(0.0D, finite(input.attackDamage) - 2.0D) /
                             10.0D +
                             Math.max(0.0D, finite(input.movementSpeed) -
                                              0.250D) +
                             declaredExperienceThreat(
                               input.declaredExperience));
  // Multipliers are held to 0..10, and a NaN or infinite multiplier becomes 0, which zeroes the
  // award.
  double bossMultiplier = clampMultiplier(input.bossMultiplier);
  double encounterMultiplier = clampMultiplier(input.encounterMultiplier);
  double categoryMultiplier = clampMultiplier(input.categoryMultiplier);
  double originMultiplier = clampMultiplier(input.originMultiplier);
  double repetitionMultiplier = clampMultiplier(input.repetitionMultiplier);
  double raw =
    healthRoot * defense * threat * bossMultiplier * encounterMultiplier *
    categoryMultiplier * originMultiplier * repetitionMultiplier;
  // A negative award cap counts as zero.
  int cap = Math.max(0, input.awardCap);
  // If Limits raise the health maximum toward 1,000,000, raw can pass the int range, and this
  // branch returns the cap instead of an overflowing cast.
  int award =
    raw >= Integer.MAX_VALUE ? cap : Math.min(cap, Math.max(0, (int)Math.round(raw)));
  return new Result(healthRoot, defense, threat, bossMultiplier,
                    encounterMultiplier, categoryMultiplier, originMultiplier,
                    repetitionMultiplier, raw, award);
 }

 private static double finite(double value) {
  return Double.isFinite(value) ? value : 0.0D;
 }

 private static double clampMultiplier(double value) {
  return clamp(finite(value), 0.0D, 10.0D);
 }

 /**
  * Declared XP adds threat only above five XP and grows with its square root;
  * the declared value is bounded at 10,000 XP.
  */
 private static double declaredExperienceThreat(double declared) {
  // 20 declared XP gives (4.472 - 2.236) / 5, about 0.447 threat, while 5 or less gives 0.
  double bounded =
    clamp(finite(declared), 0.0D, 10_000.0D);
  return Math.max(0.0D, Math.sqrt(bounded) - Math.sqrt(5.0D)) / 5.0D;
 }

 private static double clamp(double value, double minimum, double maximum) {
  return Math.max(minimum, Math.min(maximum, value));
 }

 private static double requireFinite(double value, double minimum,
                                     double maximum, String label) {
  if (!Double.isFinite(value) || value < minimum || value > maximum)
   throw new IllegalArgumentException(label + " outside safe range");
  return value;
 }
}
