/*
 * Holds an immutable rank for each aptitude branch in AptitudeIds.ALL. Every instance is built
 * through sanitized, which fills in missing ids as 0, ignores unknown keys, and clamps each rank
 * to the branch maximum from BalanceParameters. effective applies a category cap and then a total
 * budget to a stored allocation and returns a new object. refundedComparedTo measures how many
 * points that reduction removed.
 */
package com.pelnera.levelingsystem.core.data;

import com.pelnera.levelingsystem.core.SaturatingMath;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Bounded aptitude ranks plus deterministic budget reconciliation. */
public final class AptitudeAllocation {
    /**
     * The constructor is only reached through sanitized, so this map always has exactly the ALL
     * ids in ALL order.
     */
    private final Map<String, Integer> ranks;

    private AptitudeAllocation(Map<String, Integer> ranks) {
        this.ranks = Collections.unmodifiableMap(ranks);
    }

    public static AptitudeAllocation empty() {
        return sanitized(Collections.emptyMap(), 50);
    }

    public static AptitudeAllocation sanitized(Map<String, Integer> input, int categoryCap) {
        // The category cap is forced into 1 to 1000 before each branch's maximum is looked up.
        int cap = SaturatingMath.clamp(categoryCap, 1, 1000);
        Map<String, Integer> values = new LinkedHashMap<>();
        for (String id : AptitudeIds.ALL) {
            Integer supplied = input == null ? null : input.get(id);
            values.put(id, SaturatingMath.clamp(supplied == null ? 0 : supplied, 0, maximumRank(id, cap)));
        }
        return new AptitudeAllocation(values);
    }

    /** Applies the cap and budget without mutating the stored allocation; excess is removed from the last ids first. */
    public static AptitudeAllocation effective(AptitudeAllocation stored, int categoryCap, int totalBudget) {
        AptitudeAllocation capped = sanitized(stored == null ? null : stored.asMap(), categoryCap);
        // A negative budget counts as 0. For example, HP 5, DEF 3, DEX 4, INT 2 and LUCK 6 spend
        // 20, so a budget of 12 leaves an excess of 8.
        int excess = Math.max(0, capped.spent() - Math.max(0, totalBudget));
        if (excess == 0) return capped;
        Map<String, Integer> values = new LinkedHashMap<>(capped.asMap());
        // Continuing that example, LUCK drops from 6 to 0 and then INT drops from 2 to 0, which
        // clears the excess and leaves 12 spent.
        for (int index = AptitudeIds.ALL.size() - 1; index >= 0 && excess > 0; index--) {
            String id = AptitudeIds.ALL.get(index);
            int removed = Math.min(excess, values.get(id));
            values.put(id, values.get(id) - removed);
            excess -= removed;
        }
        // The trimmed values are passed through sanitized again to produce a fresh immutable
        // instance.
        return sanitized(values, categoryCap);
    }

    public static int maximumRank(String id, int categoryCap) {
        // The result depends on the current BalanceParameters, so the same arguments can give
        // different maximums after the parameters change.
        return BalanceParameters.get().branchCap(id, categoryCap);
    }

    public int rank(String id) {
        Integer value = ranks.get(id);
        return value == null ? 0 : value;
    }

    public int hp() { return rank(AptitudeIds.HP); }
    public int defense() { return rank(AptitudeIds.DEF); }
    public int dexterity() { return rank(AptitudeIds.DEX); }
    public int intelligence() { return rank(AptitudeIds.INT_SCHOLAR); }
    public int luck() { return rank(AptitudeIds.LUCK); }
    public int spent() { int total = 0; for (int value : ranks.values()) total += value; return total; }

    /** Total rank points removed by shrinking to target. */
    public int refundedComparedTo(AptitudeAllocation target) {
        int result = 0;
        // Only decreases are counted. Moving HP from 5 to 3 and DEF from 2 to 4 gives 2.
        for (String id : AptitudeIds.ALL) result += Math.max(0, rank(id) - target.rank(id));
        return result;
    }

    public Map<String, Integer> asMap() { return ranks; }

    @Override public boolean equals(Object other) {
        // Two allocations are equal when their rank maps are equal; map equality ignores key
        // order.
        return other instanceof AptitudeAllocation && ranks.equals(((AptitudeAllocation) other).ranks);
    }

    @Override public int hashCode() { return Objects.hash(ranks); }
}
