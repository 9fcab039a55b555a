/*
 * Converts a player's aptitude ranks into attribute bonuses using per-rank rates from the balance
 * snapshot. calculate reads the snapshot once and multiplies each rank by its rate. It stores the
 * results in an immutable instance that exposes them through getters. Health uses three rates
 * across rank bands, and the luck state chance feeds adjustedStateChance.
 */
package com.pelnera.levelingsystem.core.stats;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.BalanceParameters;

/** Calculates every aptitude attribute modifier. */
public final class AptitudeEffects {
  private final double maxHealth;
  private final double armor;
  private final double toughness;
  private final double movementSpeed;
  private final double attackSpeed;
  private final double scholarExperience;
  private final double luckAttribute;
  private final double luckStateChance;

  private AptitudeEffects(double maxHealth, double armor, double toughness,
                          double movementSpeed, double attackSpeed,
                          double scholarExperience, double luckAttribute,
                          double luckStateChance) {
    this.maxHealth = maxHealth;
    this.armor = armor;
    this.toughness = toughness;
    this.movementSpeed = movementSpeed;
    this.attackSpeed = attackSpeed;
    this.scholarExperience = scholarExperience;
    this.luckAttribute = luckAttribute;
    this.luckStateChance = luckStateChance;
  }

  public static AptitudeEffects calculate(AptitudeAllocation allocation) {
    int hp = allocation.hp();
    BalanceParameters.Snapshot balance = BalanceParameters.get();
    double health = maxHealthForRank(hp, balance);
    int defense = allocation.defense();
    // The same dex rank drives movement speed here and attack speed below, each at its own rate.
    double movement =
        allocation.rank("solslevelingsystem:dex") *
        balance.aptitude("dex_movement_speed_per_rank");
    return new AptitudeEffects(
        health, defense * balance.aptitude("def_armor_per_rank"),
        defense * balance.aptitude("def_toughness_per_rank"), movement,
        allocation.rank("solslevelingsystem:dex") *
            balance.aptitude("dex_attack_speed_per_rank"),
        allocation.rank("solslevelingsystem:int/scholar") *
            balance.aptitude("int_scholar_vanilla_xp_per_rank"),
        allocation.rank("solslevelingsystem:luck") *
            balance.aptitude("luck_attribute_per_rank"),
        allocation.rank("solslevelingsystem:luck") *
            balance.aptitude("luck_state_chance_per_rank"));
  }
  /**
   * Reads a fresh snapshot, so it can differ from a calculate result taken before a balance
   * change.
   */
  public static double maxHealthForRank(int rank) {
    return maxHealthForRank(rank, BalanceParameters.get());
  }
  private static double maxHealthForRank(int rank,
                                         BalanceParameters.Snapshot balance) {
    int safe = Math.max(0, rank);
    // Ranks 1–8 use the first rate, 9–30 the middle rate and ranks above 30 the final rate. Rank
    // 35 counts 8 first, 22 middle and 5 final steps, and a negative rank counts as 0.
    return Math.min(safe, 8) * balance.aptitude("hp_first_per_rank") +
           Math.max(0, Math.min(safe, 30) - 8) *
               balance.aptitude("hp_middle_per_rank") +
           Math.max(0, safe - 30) * balance.aptitude("hp_final_per_rank");
  }
  public double getMaxHealth() { return maxHealth; }
  public double getArmor() { return armor; }
  public double getToughness() { return toughness; }
  public double getMovementSpeed() { return movementSpeed; }
  public double getAttackSpeed() { return attackSpeed; }
  public double getScholarExperience() { return scholarExperience; }
  public double getLuckAttribute() { return luckAttribute; }
  public double getLuckStateChance() { return luckStateChance; }
  /**
   * Moves the chance toward 1 by the luck share of the remaining gap: base 0.2 with luck chance
   * 0.25 gives 0.2 + 0.8 × 0.25 = 0.4.
   */
  public double adjustedStateChance(double baseChance) {
    double base = Math.max(0.0, Math.min(1.0, baseChance));
    // A chance of 0 or 1 after clamping is returned unchanged.
    if (base <= 0.0 || base >= 1.0)
      return base;
    // The min caps the result at 1 when the luck chance exceeds 1.
    return Math.min(1.0, base + (1.0 - base) * luckStateChance);
  }
}
