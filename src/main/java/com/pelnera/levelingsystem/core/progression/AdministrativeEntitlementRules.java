/*
 * Recomputes a rule-based aptitude entitlement from ProgressionCurves when a level is set,
 * carrying extra earned entitlement over on level increases.
 */
package com.pelnera.levelingsystem.core.progression;

import com.pelnera.levelingsystem.core.SaturatingMath;

public final class AdministrativeEntitlementRules {
    private AdministrativeEntitlementRules() {}

    public static int afterSet(int oldLevel, int newLevel, int oldEarned, int playerCap, int totalBudget) {
        int oldRules = ProgressionCurves.aptitudeEntitlement(oldLevel, playerCap, totalBudget);
        // Earned amount above the old rules survives only a raise: with rules 40 and earned 55, a
        // raised level keeps a bonus of 15.
        int explicitBonus = newLevel > oldLevel
                ? Math.max(0, oldEarned - oldRules)
                : 0;
        int newRules = ProgressionCurves.aptitudeEntitlement(newLevel, playerCap, totalBudget);
        return (int) SaturatingMath.clamp((long) newRules + explicitBonus, 0L, 100_000L);
    }
}
