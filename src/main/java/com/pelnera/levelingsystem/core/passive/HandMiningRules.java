/*
 * Works out how long hand-mining an ore of tier 1 to 3 should take, and the destroy speed that
 * produces that time. expectedTicks divides a per-tier base tick count by a balance multiplier,
 * optionally raised by a capped titan-pick factor; targetDestroySpeed and expectedSeconds both
 * build on it, and invalid input yields zero.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.data.BalanceParameters;

public final class HandMiningRules {
    public static final int COMMON_ORE_BASE_TICKS = 20;
    public static final int PRECIOUS_ORE_BASE_TICKS = 17;
    public static final int ANCIENT_ORE_BASE_TICKS = 120;

    private HandMiningRules() {
    }

    public static int expectedTicks(
            int tier,
            boolean holdingTitanPick,
            BalanceParameters.Snapshot balance) {
        // An out-of-range tier or a missing snapshot gives 0, which both callers pass on as no
        // result.
        if (tier < 1 || tier > 3 || balance == null) {
            return 0;
        }
        double multiplier = balance.passive(switch (tier) {
            case 1 -> "hand_mining_tier_i_speed";
            case 2 -> "hand_mining_tier_ii_speed";
            default -> "hand_mining_tier_iii_speed";
        });
        if (holdingTitanPick) {
            double titanMultiplier = balance.passive("hand_mining_titan_speed");
            // Caps the titan boost per tier; for example, a titan value of 2.0 on tier 2
            // contributes only 1.25.
            double tierCap = tier == 1 ? 1.4D : tier == 2 ? 1.25D : 1.15D;
            multiplier *= Math.min(titanMultiplier, tierCap);
        }
        // Guards the division below against a zero, negative or non-finite multiplier.
        if (!Double.isFinite(multiplier) || multiplier <= 0D) {
            return 0;
        }
        int baseTicks = tier == 1
                ? COMMON_ORE_BASE_TICKS
                : tier == 2 ? PRECIOUS_ORE_BASE_TICKS : ANCIENT_ORE_BASE_TICKS;
        // Example: tier 1 with multiplier 1.5 gives ceil(20 / 1.5) = 14 ticks; the max keeps at
        // least one tick.
        return Math.max(1, (int) Math.ceil(baseTicks / multiplier));
    }

    public static float targetDestroySpeed(
            int tier,
            boolean holdingTitanPick,
            float blockDestroySpeed,
            float efficiencyMultiplier,
            BalanceParameters.Snapshot balance) {
        int expectedTicks = expectedTicks(tier, holdingTitanPick, balance);
        if (expectedTicks <= 0
                || !Float.isFinite(blockDestroySpeed)
                || blockDestroySpeed <= 0F
                || !Float.isFinite(efficiencyMultiplier)
                || efficiencyMultiplier <= 0F) {
            return 0F;
        }
        // Speed at which a block of this hardness breaks in the expected number of ticks.
        double corrected = blockDestroySpeed * 30D / expectedTicks * efficiencyMultiplier;
        // Clamping before the cast stops a huge value from becoming float infinity.
        return Double.isFinite(corrected) && corrected > 0D
                ? (float)Math.min(Float.MAX_VALUE, corrected)
                : 0F;
    }

    public static double expectedSeconds(
            int tier,
            boolean holdingTitanPick,
            BalanceParameters.Snapshot balance) {
        // Dividing by 20 gives seconds, so 14 ticks is 0.7 s and invalid input gives 0.
        return expectedTicks(tier, holdingTitanPick, balance) / 20D;
    }
}
