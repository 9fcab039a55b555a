/*
 * Converts between a player's experience fields and a single experience total, so amounts can be
 * measured, deducted and added as plain integers. available sums totalAtLevel of field_71068_ca
 * and the rounded product of field_71106_cc and func_71050_bK(). stateForTotal goes the other way:
 * levelForTotal finds the level, and the remainder becomes a progress fraction. deduct and
 * addDirect write the rebuilt State into the three player fields. All arithmetic saturates at
 * Integer.MAX_VALUE instead of wrapping.
 */
package com.pelnera.levelingsystem.forge1165.progression;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class VanillaExperience {
    private VanillaExperience() {
    }

    public static int available(ServerPlayerEntity player) {
        int level = Math.max(0, player.field_71068_ca);
        long total = (long) totalAtLevel(level)
                + Math.max(0, Math.round(player.field_71106_cc * player.func_71050_bK()));
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    public static boolean deduct(ServerPlayerEntity player, int cost) {
        int bounded = Math.max(0, cost);
        int before = available(player);
        // A cost of zero or below is clamped to 0 and succeeds without touching the player.
        if (before < bounded) {
            return false;
        }
        if (bounded == 0) {
            return true;
        }
        int target = before - bounded;
        int oldLevel = player.field_71068_ca;
        float oldProgress = player.field_71106_cc;
        int oldTotal = player.field_71067_cb;
        State reconstructed = stateForTotal(target);
        player.field_71068_ca = reconstructed.level;
        player.field_71106_cc = reconstructed.progress;
        player.field_71067_cb = reconstructed.total;
        // available scales progress by func_71050_bK() while stateForTotal divides by
        // experienceRequiredForNextLevel, so the rebuilt fields are read back. If rounding misses
        // target, the three old values are restored and false is returned.
        if (available(player) == target) {
            return true;
        }
        player.field_71068_ca = oldLevel;
        player.field_71106_cc = oldProgress;
        player.field_71067_cb = oldTotal;
        return false;
    }

    public static void addDirect(ServerPlayerEntity player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        long target = (long) available(player) + amount;
        // Sums in long and saturates at Integer.MAX_VALUE before rebuilding the state.
        State reconstructed = stateForTotal(target >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) target);
        player.field_71068_ca = reconstructed.level;
        player.field_71106_cc = reconstructed.progress;
        player.field_71067_cb = reconstructed.total;
    }

    static State stateForTotal(int total) {
        int target = Math.max(0, total);
        int level = levelForTotal(target);
        int base = totalAtLevel(level);
        int within = Math.max(0, target - base);
        int required = experienceRequiredForNextLevel(level);
        // 0.99999994F is the largest float below 1, so progress never reads as a full level.
        // Example: total 400 gives level 17, base 394, within 6, required 47, progress about
        // 0.128.
        float progress = required <= 0 ? 0.0F : Math.max(0.0F, Math.min(0.99999994F, (float) within / required));
        return new State(level, progress, target);
    }

    static int representedTotal(State state) {
        if (state == null) {
            return 0;
        }
        long result = (long) totalAtLevel(state.level)
                + Math.max(0, Math.round(state.progress * experienceRequiredForNextLevel(state.level)));
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    static int levelForTotal(int total) {
        int target = Math.max(0, total);
        int low = 0;
        int high = 1;
        // Doubles high while its total still fits the target, capped below 1<<20, then bisects to
        // the largest level whose total is at most target. For 400 the doubling stops at 32
        // (1628), and bisection narrows 16..32 down to 17 (394).
        while (high < 1 << 20 && totalAtLevel(high) <= target) {
            low = high;
            high <<= 1;
        }
        while (low + 1 < high) {
            int middle = low + (high - low) / 2;
            if (totalAtLevel(middle) <= target) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    static int experienceRequiredForNextLevel(int level) {
        int bounded = Math.max(0, level);
        // Per-level cost: 7 at level 0 rising by 2, 37 at 15 rising by 5, 112 at 30 rising by 9.
        long required = bounded >= 30 ? 112L + ((long) bounded - 30L) * 9L
                : bounded >= 15 ? 37L + ((long) bounded - 15L) * 5L
                : 7L + (long) bounded * 2L;
        return required >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) required;
    }

    public static int totalAtLevel(int level) {
        int l = Math.max(0, level);
        double result;
        if (l <= 16) {
            // The three pieces agree with experienceRequiredForNextLevel: level 16 gives 352 and
            // level 17 gives 394 = 352 + 42; level 31 gives 1507 and level 32 gives 1628 = 1507 +
            // 121.
            result = l * l + 6.0D * l;
        } else if (l <= 31) {
            result = 2.5D * l * l - 40.5D * l + 360.0D;
        } else {
            result = 4.5D * l * l - 162.5D * l + 2220.0D;
        }
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(result);
    }

    /**
     * Immutable triple passed from stateForTotal to the writers and to representedTotal.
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
