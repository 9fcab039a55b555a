/*
 * Tracks one combatant's defensive timing state: a recharge clock for the Guarded effect and a
 * small, ordered set of Adaptation damage categories, each with its own stack count, expiry, stack
 * cooldown and immunity window. Callers pass the current time in milliseconds to every time-based
 * method, and negative times are treated as zero. recordAdaptationDetailed drives most of the
 * Adaptation state by expiring stale categories, reordering or evicting slots, computing the
 * reduction from stacks held before the hit, then adding a stack and possibly arming immunity. A
 * per-category immunity cooldown map lives outside the slots, so it outlasts slot expiry until
 * clearAdaptation. All public methods synchronize on the instance.
 */
package com.pelnera.levelingsystem.core.passive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Guarded recharge timing plus Adaptation category stacks and immunity-surge state.
 */
public final class DefenseCombatState {
    /**
     * Immutable snapshot of one Adaptation hit; stacks is the count after the hit, while reduction
     * was computed from the count before it.
     */
    public static final class AdaptationHitResult {
        private final double reduction;
        private final boolean immune;
        private final int stacks;
        private final int maxStacks;
        private final String category;
        private final boolean stackIncreased;

        public AdaptationHitResult(double reduction, boolean immune, int stacks, int maxStacks,
                String category, boolean stackIncreased) {
            this.reduction = reduction;
            this.immune = immune;
            this.stacks = stacks;
            this.maxStacks = maxStacks;
            this.category = category == null ? "" : category;
            this.stackIncreased = stackIncreased;
        }

        public double getReduction() { return reduction; }
        public boolean isImmune() { return immune; }
        public int getStacks() { return stacks; }
        public int getMaxStacks() { return maxStacks; }
        public String getCategory() { return category; }
        public boolean isStackIncreased() { return stackIncreased; }
    }

    /**
     * Mutable per-category Adaptation state, owned only by the enclosing list; a lastStackMillis
     * of zero is read as never having stacked.
     */
    private static final class CategorySlot {
        final String category;
        int stacks;
        long lastStackMillis;
        long expiresAtMillis;
        long immunityWindowUntilMillis;

        CategorySlot(String category) {
            this.category = category;
        }
    }

    private long lastGuardedValidHitMillis;
    /** Most-recent category is stored last. */
    private final List<CategorySlot> slots = new ArrayList<CategorySlot>(2);
    /**
     * Keyed by category and never pruned by expire, so a category's surge cooldown persists even
     * after its slot times out.
     */
    private final Map<String, Long> immunityCooldownUntil = new HashMap<String, Long>();

    /**
     * Starting the Guarded clock at construction time means a hit arriving within one recharge
     * period of creation is not ready.
     */
    public DefenseCombatState(long nowMillis) {
        this.lastGuardedValidHitMillis = Math.max(0L, nowMillis);
    }

    /**
     * Every call resets the clock to now, whether or not Guarded was ready, so repeated hits
     * inside the recharge keep pushing readiness back. With a recharge of 10000, hits at 0 and
     * 4000 give false for the second, and the next ready hit is at 14000 or later. A time earlier
     * than the stored one yields false and rewinds the clock.
     */
    public synchronized boolean consumeGuarded(long nowMillis, long rechargeMillis) {
        long now = Math.max(0L, nowMillis);
        boolean ready = now >= lastGuardedValidHitMillis
                && now - lastGuardedValidHitMillis >= Math.max(0L, rechargeMillis);
        lastGuardedValidHitMillis = now;
        return ready;
    }

    /**
     * Single-category form with no immunity surge, returning only the reduction fraction.
     */
    public synchronized double recordAdaptation(String category, long nowMillis, double resistancePerStack,
            int maximumStacks, long durationMillis, long stackCooldownMillis) {
        return recordAdaptationDetailed(category, nowMillis, resistancePerStack, maximumStacks, durationMillis,
                stackCooldownMillis, 1, false, 0L, 0L).getReduction();
    }

    public synchronized AdaptationHitResult recordAdaptationDetailed(String category, long nowMillis,
            double resistancePerStack, int maximumStacks, long durationMillis, long stackCooldownMillis,
            int maxCategorySlots, boolean immunitySurgeEnabled, long immunityWindowMillis, long immunityCooldownMillis) {
        // Empty or null categories and non-positive stack caps record nothing and leave all state
        // untouched.
        if (category == null || category.isEmpty() || maximumStacks <= 0) {
            return new AdaptationHitResult(0.0D, false, 0, Math.max(0, maximumStacks), "", false);
        }
        long now = Math.max(0L, nowMillis);
        expire(now);
        // Slot count is clamped to 1 or 2 regardless of the requested value.
        int allowedSlots = Math.max(1, Math.min(2, maxCategorySlots));
        CategorySlot slot = findSlot(category);
        if (slot == null) {
            // A new category evicts the oldest slots from the front of the list until one position
            // is free.
            while (slots.size() >= allowedSlots) {
                slots.remove(0);
            }
            slot = new CategorySlot(category);
            slots.add(slot);
        } else {
            // Moving an existing slot to the end marks it as the most recent without changing its
            // stacks.
            slots.remove(slot);
            slots.add(slot);
        }
        // Trims extra slots when the allowed count has dropped since earlier calls, for example
        // from 2 to 1.
        while (slots.size() > allowedSlots) {
            slots.remove(0);
        }
        boolean immune = false;
        // A hit landing inside an armed window is fully negated, consumes the window and starts
        // the category's surge cooldown.
        if (immunitySurgeEnabled && slot.immunityWindowUntilMillis > now) {
            immune = true;
            slot.immunityWindowUntilMillis = 0L;
            immunityCooldownUntil.put(category, Long.valueOf(now + Math.max(0L, immunityCooldownMillis)));
        }
        // The reduction uses the stacks held before this hit, so the first hit of a category gets
        // nothing. With 0.05 per stack and a cap of 3, hits spaced past the stack cooldown give 0,
        // 0.05, 0.10, 0.15, 0.15.
        int cappedExisting = Math.min(maximumStacks, slot.stacks);
        double reduction = immune ? 1.0D : Math.max(0.0D, resistancePerStack) * cappedExisting;
        // Every hit, even one inside the stack cooldown, refreshes the slot's expiry.
        slot.expiresAtMillis = now + Math.max(0L, durationMillis);
        int beforeStacks = slot.stacks;
        if (slot.lastStackMillis == 0L || now - slot.lastStackMillis >= Math.max(0L, stackCooldownMillis)) {
            slot.stacks = Math.min(maximumStacks, slot.stacks + 1);
            slot.lastStackMillis = now;
        }
        boolean increased = slot.stacks > beforeStacks;
        // Arming requires a non-immune hit at full stacks, no window already open and the
        // category's cooldown elapsed, so an immune hit cannot re-arm itself.
        if (!immune && immunitySurgeEnabled && slot.stacks >= maximumStacks && slot.immunityWindowUntilMillis <= now) {
            Long cooldownEnd = immunityCooldownUntil.get(category);
            if (cooldownEnd == null || now >= cooldownEnd.longValue()) {
                slot.immunityWindowUntilMillis = now + Math.max(0L, immunityWindowMillis);
            }
        }
        return new AdaptationHitResult(reduction, immune, slot.stacks, maximumStacks, category, increased);
    }

    private CategorySlot findSlot(String category) {
        for (CategorySlot slot : slots) {
            if (category.equals(slot.category)) return slot;
        }
        return null;
    }

    private CategorySlot latestSlot() {
        return slots.isEmpty() ? null : slots.get(slots.size() - 1);
    }

    /**
     * Removes slots whose expiry time has been reached, keeping the relative order of the rest.
     */
    public synchronized void expire(long nowMillis) {
        long now = Math.max(0L, nowMillis);
        Iterator<CategorySlot> iterator = slots.iterator();
        while (iterator.hasNext()) {
            CategorySlot slot = iterator.next();
            if (now >= slot.expiresAtMillis) iterator.remove();
        }
    }

    public synchronized void clearAdaptation() {
        slots.clear();
        immunityCooldownUntil.clear();
    }

    public synchronized int getAdaptationStacks() {
        CategorySlot latest = latestSlot();
        return latest == null ? 0 : latest.stacks;
    }

    public synchronized String getAdaptationCategory() {
        CategorySlot latest = latestSlot();
        return latest == null ? "" : latest.category;
    }

    public synchronized long getAdaptationExpiresAtMillis() {
        CategorySlot latest = latestSlot();
        return latest == null ? 0L : latest.expiresAtMillis;
    }

    public synchronized int getActiveCategoryCount() { return slots.size(); }

    public synchronized int getStacksForCategory(String category) {
        CategorySlot slot = findSlot(category);
        return slot == null ? 0 : slot.stacks;
    }

    public synchronized boolean isImmunityArmed(String category, long nowMillis) {
        CategorySlot slot = findSlot(category);
        return slot != null && slot.immunityWindowUntilMillis > Math.max(0L, nowMillis);
    }

    /**
     * Returns zero once the recharge has elapsed since the last Guarded hit of any kind.
     */
    public synchronized long guardedCooldownRemainingMillis(long nowMillis, long rechargeMillis) {
        long now = Math.max(0L, nowMillis);
        long readyAt = lastGuardedValidHitMillis + Math.max(0L, rechargeMillis);
        return Math.max(0L, readyAt - now);
    }

    /**
     * Reports the longest remaining surge cooldown across all categories, or zero when none is
     * still running.
     */
    public synchronized long maxImmunityCooldownRemainingMillis(long nowMillis) {
        long now = Math.max(0L, nowMillis);
        long maxRemaining = 0L;
        for (Long until : immunityCooldownUntil.values()) {
            if (until == null || until.longValue() <= now) continue;
            long remaining = until.longValue() - now;
            if (remaining > maxRemaining) maxRemaining = remaining;
        }
        return maxRemaining;
    }
}
