/*
 * Starts from 1.0, or 2.0 for a pinnacle encounter, and adds four non-negative terms that grow
 * only past fixed thresholds. The sum is then clamped to 1.0..3.0.
 */
package com.pelnera.levelingsystem.core.progression;

/** Turns declared mob attributes into a bounded combat-risk multiplier. */
public final class MobEncounterDifficulty {
    private static final double MAXIMUM = 3.0;

    private MobEncounterDifficulty() {
    }

    public static double multiplier(boolean pinnacleEncounter, double health, double armor,
                                    double toughness, double attackDamage,
                                    double declaredExperience) {
        double result = pinnacleEncounter ? 2.0 : 1.0;
        // Square-root terms grow slowly with large values; every input is clamped
        // before use.
        result += positive(Math.sqrt(clamp(health, 0.0, 1_000_000.0)) - 10.0) / 40.0;
        // Health adds only past 100, where its square root passes 10, so 900 health adds 0.5;
        // damage adds 1/40 per point above 8.
        result += positive(clamp(attackDamage, 0.0, 10_000.0) - 8.0) / 40.0;
        // Armor plus half the toughness counts past 20, at 1/100 per point.
        result += positive(clamp(armor, 0.0, 10_000.0)
                + clamp(toughness, 0.0, 10_000.0) * 0.5 - 20.0) / 100.0;
        result += positive(Math.sqrt(clamp(declaredExperience, 0.0, 10_000.0))
                - Math.sqrt(50.0)) / 30.0;
        return Math.min(MAXIMUM, Math.max(1.0, result));
    }

    private static double positive(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN and infinities map to the minimum, so a bad attribute adds nothing by itself.
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum;
    }
}
