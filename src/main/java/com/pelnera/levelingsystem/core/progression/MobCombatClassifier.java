/*
 * Ranks caller-supplied combat facts into an XP multiplier, testing them in a fixed order in which
 * the first match decides.
 */
package com.pelnera.levelingsystem.core.progression;

/** Caller-extracted facts keep mob progression independent of Minecraft classes. */
public final class MobCombatClassifier {
    public static final double PASSIVE = 0.10;
    public static final double NEUTRAL = 0.75;
    public static final double HOSTILE = 1.0;

    /**
     * Plain mutable facts filled in by the caller; a fresh Input, with every flag false and zero
     * damage, scores 0.0.
     */
    public static final class Input {
        public boolean boss;
        public boolean aggressiveNeutral;
        public boolean vanillaHostile;
        public boolean monsterCategory;
        public boolean targetsPlayer;
        public boolean harmedPlayer;
        public boolean rangedCombat;
        public boolean animalOrGolem;
        public boolean mob;
        public boolean explicitlyValid;
        public double attackDamage;
    }

    private MobCombatClassifier() {}

    /**
     * A null input scores 0.0. Order matters here: a boss always scores 1.0, and an aggressive
     * neutral scores 0.75 even when it is also flagged as a monster.
     */
    public static double multiplier(Input input) {
        if (input == null) return 0.0;
        if (input.boss) return HOSTILE;
        if (input.aggressiveNeutral) return NEUTRAL;
        if (input.vanillaHostile || input.monsterCategory) return HOSTILE;
        if (input.targetsPlayer || input.harmedPlayer) return HOSTILE;
        if (input.rangedCombat && !input.animalOrGolem) return HOSTILE;
        // A mob with attack damage 1.5 fails this threat test and falls to the neutral rule below,
        // scoring 0.75.
        if (input.mob && !input.animalOrGolem && finiteThreat(input.attackDamage)) return HOSTILE;
        // Remaining ranged or armed creatures count as neutral.
        if (input.rangedCombat || finitePositive(input.attackDamage)) return NEUTRAL;
        // Reached only with no ranged combat, no positive damage and no hostile signal.
        if (input.explicitlyValid) return 0.50;
        if (input.animalOrGolem || input.mob) return PASSIVE;
        return 0.0;
    }

    private static boolean finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static boolean finiteThreat(double value) {
        // Only attack damage above 2.0 counts as a real threat.
        return Double.isFinite(value) && value > 2.0;
    }
}
