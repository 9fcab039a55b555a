/*
 * Converts between a player's vanilla experience fields and a single integer point total, so that
 * costs and rewards can be charged as plain numbers. available reads f_36078_ and f_36080_ to get
 * the total. deduct and addDirect compute a new total and write all three fields back through
 * stateForTotal, which searches totalAtLevel for the level and turns the leftover points into a
 * fraction of experienceRequiredForNextLevel. Sums are widened to long and clamped at
 * Integer.MAX_VALUE.
 */
package com.pelnera.levelingsystem.forge1201.progression;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reads and writes a player's vanilla experience as a single point total.
 * The total is derived from the current level plus the rounded progress
 * fraction; writes rebuild level, progress and total from the target points.
 */
public final class VanillaExperience {
    private VanillaExperience() {}

    public static int available(ServerPlayer player) {
        int level = Math.max(0, player.f_36078_);
        int base = totalAtLevel(level);
        // The fraction is scaled by m_36323_() and rounded, so a progress of 0.5 with a product of
        // 27 gives 14.
        int within = Math.max(0, Math.round(player.f_36080_ * player.m_36323_()));
        long total = (long) base + within;
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    public static boolean deduct(ServerPlayer player, int cost) {
        int bounded = Math.max(0, cost);
        int before = available(player);
        // Negative costs count as zero and succeed without writing anything, while a cost above
        // the total fails before any field changes.
        if (before < bounded) return false;
        if (bounded == 0) return true;

        int target = before - bounded;
        int oldLevel = player.f_36078_;
        float oldProgress = player.f_36080_;
        int oldTotal = player.f_36079_;
        State reconstructed = stateForTotal(target);
        player.f_36078_ = reconstructed.level;
        player.f_36080_ = reconstructed.progress;
        player.f_36079_ = reconstructed.total;
        // available rounds the stored fraction, so float precision can make the rebuilt fields
        // read back off by a point, and only an exact match is kept.
        if (available(player) == target) return true;

        // Restore the previous state if the rebuilt state does not read back as the target.
        player.f_36078_ = oldLevel;
        player.f_36080_ = oldProgress;
        player.f_36079_ = oldTotal;
        return false;
    }

    public static void addDirect(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) return;
        long target = (long) available(player) + amount;
        // An addition past Integer.MAX_VALUE saturates there instead of wrapping to a negative
        // value.
        State reconstructed = stateForTotal(target >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) target);
        player.f_36078_ = reconstructed.level;
        player.f_36080_ = reconstructed.progress;
        player.f_36079_ = reconstructed.total;
    }

    static State stateForTotal(int total) {
        int target = Math.max(0, total);
        // For example, 170 points gives level 10 (base 160), which leaves 10 of the 27 points
        // needed, so progress is about 0.37.
        int level = levelForTotal(target);
        int base = totalAtLevel(level);
        int within = Math.max(0, target - base);
        int required = experienceRequiredForNextLevel(level);
        // Progress is capped at the largest float below 1, so the stored fraction never counts as
        // a full level.
        float progress = required <= 0 ? 0.0f
                : Math.max(0.0f, Math.min(0.99999994f, (float) within / (float) required));
        return new State(level, progress, target);
    }

    /**
     * Rebuilds the point count that a State stands for, using the same rounding as available; a
     * null State counts as 0.
     */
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
        // Doubles high until its total passes the target or reaches 2^20, while keeping
        // totalAtLevel(low) <= target. The binary search then narrows to the highest such level:
        // 170 stops with low 8 and high 16, then ends at 10.
        while (high < (1 << 20) && totalAtLevel(high) <= target) {
            low = high;
            high <<= 1;
        }
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (totalAtLevel(middle) <= target) low = middle;
            else high = middle;
        }
        return low;
    }

    static int experienceRequiredForNextLevel(int level) {
        int bounded = Math.max(0, level);
        long required;
        // These are the points needed to reach the next level; level 10 needs 7 + 2·10 = 27.
        if (bounded >= 30) required = 112L + (bounded - 30L) * 9L;
        else if (bounded >= 15) required = 37L + (bounded - 15L) * 5L;
        else required = 7L + bounded * 2L;
        return required >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) required;
    }

    public static int totalAtLevel(int level) {
        int l = Math.max(0, level);
        double result;
        // The three quadratic pieces meet at the boundaries: level 16 gives 352 from either of the
        // first two pieces.
        if (l <= 16) result = (double) l * l + 6.0 * l;
        else if (l <= 31) result = 2.5 * l * l - 40.5 * l + 360.0;
        else result = 4.5 * l * l - 162.5 * l + 2220.0;
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(result);
    }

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
