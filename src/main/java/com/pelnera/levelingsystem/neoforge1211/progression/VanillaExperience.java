/*
 * Converts between one XP total and a player's three XP fields (level, progress within the level,
 * total), using the piecewise level-cost formulas below. available reads a total back from level
 * and progress, and stateForTotal rebuilds all three fields from a total through levelForTotal's
 * search. deduct and addDirect compute a target total and write the rebuilt fields together.
 */
package com.pelnera.levelingsystem.neoforge1211.progression;

import net.minecraft.server.level.ServerPlayer;

/**
 * Applies absolute XP through every vanilla XP storage field
 * (level, partial progress, total).
 */
public final class VanillaExperience {
    private VanillaExperience() {}

    /** Current total vanilla XP represented by the player's level and progress. */
    public static int available(ServerPlayer player) {
        int level = Math.max(0, player.experienceLevel);
        int base = totalAtLevel(level);
        // Partial progress becomes points by multiplying it by the XP needed for the next level
        // and rounding, floored at zero.
        int within = Math.max(0, Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
        long total = (long) base + within;
        // The sum is taken as a long so a huge level cannot overflow, and the result saturates at
        // Integer.MAX_VALUE.
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Deducts the represented total XP. If the fields cannot faithfully
     * represent the new total, the player's XP is restored and false is returned.
     */
    public static boolean deduct(ServerPlayer player, int cost) {
        int bounded = Math.max(0, cost);
        int before = available(player);
        // Negative costs count as zero, and a cost above the available total leaves the fields
        // untouched.
        if (before < bounded) return false;
        if (bounded == 0) return true;

        int target = before - bounded;
        int oldLevel = player.experienceLevel;
        float oldProgress = player.experienceProgress;
        int oldTotal = player.totalExperience;
        State reconstructed = stateForTotal(target);
        player.experienceLevel = reconstructed.level;
        player.experienceProgress = reconstructed.progress;
        player.totalExperience = reconstructed.total;
        // Float rounding of progress can make the written fields read back as a different total;
        // in that case the saved fields are put back, so a failed deduction leaves XP unchanged.
        if (available(player) == target) return true;

        player.experienceLevel = oldLevel;
        player.experienceProgress = oldProgress;
        player.totalExperience = oldTotal;
        return false;
    }

    /**
     * Adds XP by writing the XP fields directly, capped at Integer.MAX_VALUE.
     */
    public static void addDirect(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) return;
        long target = (long) available(player) + amount;
        State reconstructed = stateForTotal(target >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) target);
        player.experienceLevel = reconstructed.level;
        player.experienceProgress = reconstructed.progress;
        player.totalExperience = reconstructed.total;
    }

    /**
     * Example: a total of 60 gives level 5 (base 55), with 5 points within the level and 17
     * needed, so progress is 5/17.
     */
    static State stateForTotal(int total) {
        int target = Math.max(0, total);
        int level = levelForTotal(target);
        int base = totalAtLevel(level);
        int within = Math.max(0, target - base);
        int required = experienceRequiredForNextLevel(level);
        // Progress is capped at the largest float below 1.0, and is 0 when the level requires no
        // XP.
        float progress = required <= 0 ? 0.0f : Math.max(0.0f, Math.min(0.99999994f, (float) within / required));
        return new State(level, progress, target);
    }

    /** Total XP represented by the level and progress of the given state. */
    static int representedTotal(State state) {
        if (state == null) return 0;
        long result = (long) totalAtLevel(state.level)
                + Math.max(0, Math.round(state.progress * experienceRequiredForNextLevel(state.level)));
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    static int levelForTotal(int total) {
        int target = Math.max(0, total);
        int low = 0;
        int high = 1;
        // Doubles high until its total exceeds the target or high reaches 2^20, keeping
        // totalAtLevel(low) <= target.
        while (high < (1 << 20) && totalAtLevel(high) <= target) {
            low = high;
            high <<= 1;
        }
        // Binary search narrows to the highest level whose total does not exceed the target.
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (totalAtLevel(middle) <= target) low = middle;
            else high = middle;
        }
        return low;
    }

    static int experienceRequiredForNextLevel(int level) {
        int bounded = Math.max(0, level);
        // The cost of the next level grows by 2, 5 or 9 points per level across the three bands;
        // level 5 costs 7 + 10 = 17.
        long required = bounded >= 30 ? 112L + ((long) bounded - 30L) * 9L
                : bounded >= 15 ? 37L + ((long) bounded - 15L) * 5L
                : 7L + (long) bounded * 2L;
        return required >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) required;
    }

    /**
     * Total XP needed to reach a level:
     * levels 0-16: L^2+6L; 17-31: 2.5L^2-40.5L+360;
     * 32+: 4.5L^2-162.5L+2220.
     */
    public static int totalAtLevel(int level) {
        int l = Math.max(0, level);
        double result;
        if (l <= 16) result = (double) l * l + 6.0 * l;
        else if (l <= 31) result = 2.5 * l * l - 40.5 * l + 360.0;
        else result = 4.5 * l * l - 162.5 * l + 2220.0;
        // The fractional coefficients are evaluated as a double and floored; level 5 gives 25 + 30
        // = 55.
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(result);
    }

    /**
     * Immutable triple from stateForTotal; total is the clamped target, not recomputed from level
     * and progress.
     */
    static final class State {
        final int level;
        final float progress;
        final int total;
        State(int level, float progress, int total) {
            this.level = level;
            this.progress = progress;
            this.total = total;
        }
    }
}
