/*
 * Holds the mutable limit-breaker state behind one set of time gates (cooldown, crash, afterglow
 * and prompt lockout), a pending emergency offer, an active session against a target with its
 * damage, shield and mastery tallies, and a bounded table of PvP reward lockouts. The setters
 * clamp their input: stored times never go negative, damage and shield values stay finite within 0
 * to 1,000,000, and passive levels never exceed 10. begin starts a fresh session; loadActive
 * rebuilds one from stored values by calling begin first and then overwriting its tallies;
 * clearActive ends it. Lockout reads first prune expired entries against the caller's clock.
 */
package com.pelnera.levelingsystem.core.data;

import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LimitBreakerSavedState {
    /**
     * Upper bound on stored PvP reward lockouts: putPvpRewardLockout evicts the oldest-inserted
     * entries to stay under it, and loadPvpRewardLockouts stops reading once this many are kept.
     */
    public static final int MAX_PVP_LOCKOUTS = 32;
    private long cooldownUntilMillis;
    private long crashUntilMillis;
    private long afterglowUntilMillis;
    private long promptLockoutUntilMillis;
    /**
     * Starts armed; only setThresholdArmed changes it, and neither begin, clearActive nor
     * clearEmergency resets it.
     */
    private boolean thresholdArmed = true;
    private boolean emergencyPending;
    private long emergencyExpiresAtMillis;
    private UUID emergencyTargetId;
    private String emergencyTargetDimension = "";
    private LimitBreakerRules.TargetType emergencyTargetType;
    private int emergencyPassiveLevel;
    private int emergencyRemainingTicks;
    private UUID targetId;
    private String targetDimension = "";
    private LimitBreakerRules.TargetType targetType;
    private int passiveLevel;
    private int remainingTicks;
    private double damageDealt;
    private double damageReceived;
    private double totalTargetDamage;
    private double shield;
    private boolean finalBlow;
    /**
     * Mastery tallies in tenths, kept in insertion order; begin and clearActive empty the map, and
     * loadActive restores at most 8 entries.
     */
    private final Map<String, Long> masteryTenths = new LinkedHashMap<>();
    /**
     * Lockout expiry per target; LinkedHashMap insertion order makes the first key the
     * oldest-inserted one, which eviction in putPvpRewardLockout relies on.
     */
    private final Map<UUID, Long> pvpRewardLockouts = new LinkedHashMap<>();

    public long getCooldownUntilMillis() { return cooldownUntilMillis; }
    public long getCrashUntilMillis() { return crashUntilMillis; }
    public long getAfterglowUntilMillis() { return afterglowUntilMillis; }
    public long getPromptLockoutUntilMillis() { return promptLockoutUntilMillis; }
    public boolean isThresholdArmed() { return thresholdArmed; }
    public boolean isEmergencyPending() { return emergencyPending; }
    public long getEmergencyExpiresAtMillis() { return emergencyExpiresAtMillis; }
    public UUID getEmergencyTargetId() { return emergencyTargetId; }
    public String getEmergencyTargetDimension() { return emergencyTargetDimension; }
    public LimitBreakerRules.TargetType getEmergencyTargetType() { return emergencyTargetType; }
    public int getEmergencyPassiveLevel() { return emergencyPassiveLevel; }
    public int getEmergencyRemainingTicks() { return emergencyRemainingTicks; }
    public UUID getTargetId() { return targetId; }
    public String getTargetDimension() { return targetDimension; }
    public LimitBreakerRules.TargetType getTargetType() { return targetType; }
    public int getPassiveLevel() { return passiveLevel; }
    public int getRemainingTicks() { return remainingTicks; }
    public double getDamageDealt() { return damageDealt; }
    public double getDamageReceived() { return damageReceived; }
    public double getTotalTargetDamage() { return totalTargetDamage; }
    public double getShield() { return shield; }
    public boolean isFinalBlow() { return finalBlow; }
    /**
     * Both conditions are needed: tickActive counting down to 0 ends the session without clearing
     * the target or the tallies.
     */
    public boolean isActive() { return targetId != null && remainingTicks > 0; }

    /**
     * Negative times are stored as 0 by safeTime.
     */
    public void setCooldownUntilMillis(long value) { cooldownUntilMillis = safeTime(value); }
    public void setCrashUntilMillis(long value) { crashUntilMillis = safeTime(value); }
    public void setAfterglowUntilMillis(long value) { afterglowUntilMillis = safeTime(value); }
    public void setPromptLockoutUntilMillis(long value) { promptLockoutUntilMillis = safeTime(value); }
    public void setThresholdArmed(boolean value) { thresholdArmed = value; }

    public void beginEmergency(UUID target, String dimension, LimitBreakerRules.TargetType type,
                               int level, long expiresAtMillis) {
        // Pending only with a target, a type and a positive expiry; otherwise every emergency
        // field is reset to the values clearEmergency would leave.
        this.emergencyPending = target != null && type != null && expiresAtMillis > 0L;
        this.emergencyTargetId = emergencyPending ? target : null;
        this.emergencyTargetDimension = emergencyPending && dimension != null ? dimension : "";
        this.emergencyTargetType = emergencyPending ? type : null;
        // Level is clamped to 1..10, so 0 becomes 1 and 12 becomes 10.
        this.emergencyPassiveLevel = emergencyPending ? Math.max(1, Math.min(10, level)) : 0;
        // The stored expiry is clamped at 0, while the tick count below uses the raw value: an
        // expiry 120 ms ahead gives (120 + 49) / 50 = 3 ticks, one more than 5 s ahead caps at
        // 100, and a past expiry gives 0.
        this.emergencyExpiresAtMillis = emergencyPending ? safeTime(expiresAtMillis) : 0L;
        // Remaining time in 50 ms ticks, rounded up
        this.emergencyRemainingTicks = emergencyPending
                ? Math.max(0, Math.min(100, (int) ((expiresAtMillis - System.currentTimeMillis() + 49L) / 50L)))
                : 0;
    }

    /**
     * Freezes a pending emergency by keeping 1 to 100 ticks and zeroing the expiry, leaving the
     * tick count as its only timing value; it does nothing when no emergency is pending.
     */
    public void pauseEmergency(int remainingTicks) {
        if (!emergencyPending) return;
        this.emergencyRemainingTicks = Math.max(1, Math.min(100, remainingTicks));
        this.emergencyExpiresAtMillis = 0L;
    }

    public void clearEmergency() {
        emergencyPending = false;
        emergencyExpiresAtMillis = 0L;
        emergencyTargetId = null;
        emergencyTargetDimension = "";
        emergencyTargetType = null;
        emergencyPassiveLevel = 0;
        emergencyRemainingTicks = 0;
    }

    /**
     * Unlike begin, this allows level 0.
     */
    public void setPassiveLevel(int value) { passiveLevel = Math.max(0, Math.min(10, value)); }

    /**
     * Starts a fresh session: all tallies and mastery are reset, the level is clamped to 1..10 and
     * the ticks to 0..10000; a null target or 0 ticks leaves a state that isActive reports as
     * inactive.
     */
    public void begin(UUID target, String dimension, LimitBreakerRules.TargetType type,
                      int level, int ticks, double initialShield) {
        targetId = target;
        targetDimension = dimension == null ? "" : dimension;
        targetType = type;
        passiveLevel = Math.max(1, Math.min(10, level));
        remainingTicks = Math.max(0, Math.min(10000, ticks));
        damageDealt = 0.0D;
        damageReceived = 0.0D;
        totalTargetDamage = 0.0D;
        shield = finite(initialShield);
        finalBlow = false;
        masteryTenths.clear();
    }

    /**
     * Restores a session from stored values; a missing target or type, or no remaining ticks,
     * clears the session instead. begin runs first so its resets happen before the stored tallies
     * overwrite them.
     */
    public void loadActive(UUID target, String dimension, LimitBreakerRules.TargetType type,
                           int level, int ticks, double dealt, double received, double total,
                           double shieldValue, boolean landedFinal, Map<String, Long> mastery) {
        if (target == null || type == null || ticks <= 0) { clearActive(); return; }
        begin(target, dimension, type, level, ticks, shieldValue);
        damageDealt = finite(dealt);
        damageReceived = finite(received);
        totalTargetDamage = finite(total);
        finalBlow = landedFinal;
        // Keeps at most 8 entries, in the source map's iteration order, with non-null keys of up
        // to 128 characters and positive values; skipped entries do not take up a slot.
        if (mastery != null) for (Map.Entry<String, Long> entry : mastery.entrySet()) {
            if (masteryTenths.size() >= 8) break;
            if (entry.getKey() != null && entry.getKey().length() <= 128
                    && entry.getValue() != null && entry.getValue() > 0L)
                masteryTenths.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Ends only the session: passiveLevel, the time gates, the emergency and the lockouts are left
     * as they are.
     */
    public void clearActive() {
        targetId = null;
        targetDimension = "";
        targetType = null;
        remainingTicks = 0;
        shield = 0.0D;
        totalTargetDamage = 0.0D;
        damageReceived = 0.0D;
        damageDealt = 0.0D;
        finalBlow = false;
        masteryTenths.clear();
    }

    /**
     * Counts down and stops at 0.
     */
    public void tickActive() { if (remainingTicks > 0) remainingTicks--; }
    /**
     * Each addend is clamped to 0..1,000,000 before adding, so negative values add nothing; the
     * running total itself is not clamped.
     */
    public void addDamageDealt(double value) { damageDealt += finite(value); }
    public void addDamageReceived(double value) { damageReceived += finite(value); }
    public void addTotalTargetDamage(double value) { totalTargetDamage += finite(value); }
    public void setFinalBlow(boolean value) { finalBlow = value; }
    public void setShield(double value) { shield = finite(value); }

    /**
     * Ignores null ids, ids over 128 characters and non-positive amounts; the sum saturates at
     * Long.MAX_VALUE, because when before exceeds Long.MAX_VALUE minus amount the addition would
     * overflow.
     */
    public void addMasteryTenths(String id, long amount) {
        if (id == null || id.length() > 128 || amount <= 0L) return;
        long before = masteryTenths.containsKey(id) ? masteryTenths.get(id) : 0L;
        masteryTenths.put(id, before > Long.MAX_VALUE - amount ? Long.MAX_VALUE : before + amount);
    }

    /**
     * Returns a read-only snapshot, so later changes to this state do not show in it.
     */
    public Map<String, Long> copyMasteryTenths() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(masteryTenths));
    }

    /**
     * Removing the target first keeps a re-put from counting against the cap and moves it to the
     * newest position; the loop then drops the oldest entries until there is room, so the map
     * holds at most 32 entries after the put. The time is not compared with the current time, so a
     * past time stays stored until the next prune.
     */
    public void putPvpRewardLockout(UUID target, long untilMillis) {
        if (target == null) return;
        pvpRewardLockouts.remove(target);
        while (pvpRewardLockouts.size() >= MAX_PVP_LOCKOUTS) {
            Iterator<UUID> iterator = pvpRewardLockouts.keySet().iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        pvpRewardLockouts.put(target, safeTime(untilMillis));
    }

    /**
     * Prunes every expired entry before the lookup, so this read also changes the map; a target
     * without an entry gives 0.
     */
    public long pvpRewardLockout(UUID target, long nowMillis) {
        prunePvp(nowMillis);
        Long value = pvpRewardLockouts.get(target);
        return value == null ? 0L : value;
    }

    public Map<UUID, Long> copyPvpRewardLockouts(long nowMillis) {
        prunePvp(nowMillis);
        return Collections.unmodifiableMap(new LinkedHashMap<>(pvpRewardLockouts));
    }

    /**
     * Replaces the whole table, keeping in iteration order only entries with non-null keys and
     * values that expire after nowMillis, up to 32 of them.
     */
    public void loadPvpRewardLockouts(Map<UUID, Long> values, long nowMillis) {
        pvpRewardLockouts.clear();
        if (values == null) return;
        for (Map.Entry<UUID, Long> entry : values.entrySet()) {
            if (pvpRewardLockouts.size() >= MAX_PVP_LOCKOUTS) break;
            if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > nowMillis)
                pvpRewardLockouts.put(entry.getKey(), safeTime(entry.getValue()));
        }
    }

    /**
     * An entry expiring exactly at nowMillis counts as expired.
     */
    private void prunePvp(long nowMillis) {
        pvpRewardLockouts.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
    }

    private static long safeTime(long value) { return Math.max(0L, value); }

    /**
     * NaN and infinities become 0; other values are clamped to 0..1,000,000, so -5 becomes 0 and
     * 2,000,000 becomes 1,000,000.
     */
    private static double finite(double value) {
        return Double.isFinite(value)
                ? Math.max(0.0D, Math.min(1.0E6D, value)) : 0.0D;
    }
}
