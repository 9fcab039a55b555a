/*
 * Holds one player's saved progression state behind methods synchronized on the instance: player
 * and mastery experience, aptitude entitlement and allocation, passive choices and toggles,
 * cooldown timestamps, recent-progress histories and anti-farming counters. Setters clamp their
 * input to fixed ranges. The clearAndLoad methods rebuild a collection from saved data by clearing
 * it and re-adding entries subject to size caps and, for most collections, per-entry checks.
 * Collections are handed out as unmodifiable snapshot copies, while getAllocation, limitBreaker
 * and tokenBucket return the stored objects themselves. The recent history, notification set,
 * field study map, token buckets and mining counters each evict or fold entries to stay within
 * their limits.
 */
package com.pelnera.levelingsystem.core.data;

import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.AptitudePassiveRules;
import com.pelnera.levelingsystem.core.passive.FieldStudyKnowledge;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.progression.ProgressionCurves;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The saved state for one player. */
public final class PlayerProgressData {
    /**
     * setSchemaVersion clamps into 1..CURRENT_SCHEMA, so a higher saved schema cannot be stored
     * here and is recorded through quarantineFutureSchema instead.
     */
    public static final int CURRENT_SCHEMA = 10;
    public static final int MAX_RECENT = 12;
    public static final int MAX_NOTIFICATION_HISTORY = 128;
    public static final int MAX_BUCKETS = 512;
    public static final int MAX_FIELD_STUDY_TYPES = 64;
    /**
     * Measured in tenths of a point, so the default of 100 allows ten whole points per one-hour
     * mining window; callers may raise it up to MAX_MINING_HOURLY_CAP_TENTHS.
     */
    public static final long DEFAULT_MINING_HOURLY_CAP_TENTHS = 100L;
    public static final long MAX_MINING_HOURLY_CAP_TENTHS = 100_000L;
    /**
     * Ceiling for revision: setRevision clamps to it, and incrementRevision wraps back to 0 once
     * the counter has reached it.
     */
    public static final long MAX_SAFE_REVISION = 9_223_372_036_853_775_807L;

    private int schemaVersion = CURRENT_SCHEMA;
    private long revision;
    private long playerExperience;
    private int earnedEntitlement;
    private int entitlementRulesOffset;
    private int observedPlayerCap;
    private int observedAptitudeCap;
    private int observedAptitudeBudget;
    private AptitudeAllocation allocation = AptitudeAllocation.empty();
    /**
     * Keyed by every id in MasteryIds.ALL from construction on; setMasteryExperienceTenths ignores
     * any other id, so the key set never grows.
     */
    private final Map<String, Long> masteryExperienceTenths = new LinkedHashMap<>();
    private long survivalStreakSeconds;
    private long survivalEligibleSeconds;
    private long lastActivityEpochMillis;
    private long lastDangerEpochMillis;
    private long lastCombatEpochMillis;
    private long lastPaidRespecEpochMillis;
    /**
     * Newest entry sits at the head; appendBounded drops from the tail so at most MAX_RECENT
     * entries remain.
     */
    private final Deque<RecentProgress> recentPlayer = new ArrayDeque<>();
    private final Deque<RecentProgress> recentMastery = new ArrayDeque<>();
    /**
     * Insertion order matters: once MAX_NOTIFICATION_HISTORY ids are held, markPassiveNotified
     * evicts the one added earliest.
     */
    private final Set<String> notifiedPassives = new LinkedHashSet<>();
    /**
     * Only explicit false values are stored here; a missing key reads as enabled in
     * isMasteryPassiveEnabled.
     */
    private final Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
    /**
     * Key is the mastery id, "#", and the row index; the value is the passive id chosen for that
     * row.
     */
    private final Map<String, String> masteryRowChoices = new LinkedHashMap<>();
    /**
     * Holds only levels above zero; setAptitudePassiveLevel removes the key when the level drops
     * to zero.
     */
    private final Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
    /**
     * Present only for passives that have a level; a missing key reads as enabled.
     */
    private final Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
    /**
     * Fraction of a bonus point carried between applyScholarBonus calls, in millionths, always
     * below 1_000_000 after each call.
     */
    private long scholarExperienceRemainderMillionths;
    private long lastReservesNextAvailableEpochMillis;
    private boolean lastReservesArmed = true;
    private long luckyRecoveryNextAvailableEpochMillis;
    private long turningPointNextAvailableEpochMillis;
    private long overconfidenceActiveUntilEpochMillis;
    private long overconfidenceNextAvailableEpochMillis;
    /**
     * The three memory fields are written together by recordMemoryDeath and zeroed together by
     * clearMemoryDeath; dropped never exceeds total.
     */
    private int memoryPendingTotalExperience;
    private int memoryPendingDroppedExperience;
    private int memoryPendingPassiveLevel;
    private final LimitBreakerSavedState limitBreaker = new LimitBreakerSavedState();
    private final Map<String, FieldStudyKnowledge> fieldStudyKnowledge = new LinkedHashMap<>();
    /**
     * At most MAX_BUCKETS entries, with the last slot kept for the shared
     * "solslevelingsystem:other" bucket once per-type slots run out.
     */
    private final Map<String, KillTokenBucket> tokenBuckets = new LinkedHashMap<>();
    /**
     * Zero means no window has started, which forces consumeMiningExperienceCredit to open a fresh
     * window on its next call.
     */
    private long miningWindowStartMillis;
    private long miningWindowAwardTenths;
    private final Map<String, Integer> miningTypeCounts = new LinkedHashMap<>();
    /**
     * Zero means nothing is quarantined; any value above CURRENT_SCHEMA marks the record as
     * quarantined.
     */
    private int quarantinedFutureSchema;
    /**
     * Empty arrays stand in for "no backup" so the copy methods can always clone without a null
     * check.
     */
    private byte[] quarantinedBackup = new byte[0];
    private byte[] migrationBackup = new byte[0];

    /**
     * Seeds every known mastery with zero experience so copyMasteryExperienceTenths lists each
     * mastery even before any is earned.
     */
    public PlayerProgressData() {
        for (String id : MasteryIds.ALL) {
            masteryExperienceTenths.put(id, 0L);
        }
    }

    /**
     * Every accessor locks the instance, so a read never sees a half-applied update from another
     * synchronized method.
     */
    public synchronized int getSchemaVersion() { return schemaVersion; }
    public synchronized long getRevision() { return revision; }
    public synchronized long getPlayerExperience() { return playerExperience; }
    public synchronized int getEarnedEntitlement() { return earnedEntitlement; }
    public synchronized int getEntitlementRulesOffset() { return entitlementRulesOffset; }
    public synchronized int getObservedPlayerCap() { return observedPlayerCap; }
    public synchronized int getObservedAptitudeCap() { return observedAptitudeCap; }
    public synchronized int getObservedAptitudeBudget() { return observedAptitudeBudget; }
    /**
     * Returns the stored allocation object itself rather than a copy.
     */
    public synchronized AptitudeAllocation getAllocation() { return allocation; }
    public synchronized long getSurvivalStreakSeconds() { return survivalStreakSeconds; }
    public synchronized long getSurvivalEligibleSeconds() { return survivalEligibleSeconds; }
    public synchronized long getLastActivityEpochMillis() { return lastActivityEpochMillis; }
    public synchronized long getLastDangerEpochMillis() { return lastDangerEpochMillis; }
    public synchronized long getLastCombatEpochMillis() { return lastCombatEpochMillis; }
    public synchronized long getLastPaidRespecEpochMillis() { return lastPaidRespecEpochMillis; }

    /**
     * Unknown ids read as zero rather than failing, matching the seeded map for known ids.
     */
    public synchronized long getMasteryExperienceTenths(String id) {
        Long value = masteryExperienceTenths.get(id);
        return value == null ? 0L : value;
    }

    /**
     * Returns a snapshot; later changes to this record do not show through, and the returned map
     * cannot be modified.
     */
    public synchronized Map<String, Long> copyMasteryExperienceTenths() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(masteryExperienceTenths));
    }

    public synchronized List<RecentProgress> copyRecentPlayer() {
        return Collections.unmodifiableList(new ArrayList<>(recentPlayer));
    }

    public synchronized List<RecentProgress> copyRecentMastery() {
        return Collections.unmodifiableList(new ArrayList<>(recentMastery));
    }

    public synchronized Set<String> copyNotifiedPassives() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(notifiedPassives));
    }

    /**
     * Sparse storage keeps the large default passive set cheap: absence means enabled, while only
     * explicit false values are persisted.
     */
    public synchronized Map<String, Boolean> copyMasteryPassiveEnabled() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(masteryPassiveEnabled));
    }

    /**
     * Absence means enabled, so only a stored Boolean.FALSE turns a passive off.
     */
    public synchronized boolean isMasteryPassiveEnabled(String id) {
        Boolean enabled = masteryPassiveEnabled.get(id);
        return enabled == null || enabled;
    }

    public synchronized Map<String, String> copyMasteryRowChoices() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(masteryRowChoices));
    }

    /**
     * A stored choice that PassiveCatalog no longer accepts for its row reads as "", so a stale
     * entry behaves as if the row were unchosen.
     */
    public synchronized String selectedMasteryOption(String rowKey) {
        String stored = masteryRowChoices.get(rowKey);
        if (stored == null || !PassiveCatalog.isValidRowChoice(rowKey, stored)) {
            return "";
        }
        return stored;
    }

    /**
     * Goes through selectedMasteryOption, so invalid stored choices do not count as made.
     */
    public synchronized boolean hasMasteryRowChoice(String rowKey) {
        return !selectedMasteryOption(rowKey).isEmpty();
    }

    /**
     * The "#" in the prefix keeps mastery "a" from matching keys of a mastery such as "ab", and
     * only choices that still pass catalog validation are counted.
     */
    public synchronized int countMasteryRowChoices(String masteryId) {
        if (masteryId == null || masteryId.isEmpty()) {
            return 0;
        }
        String prefix = masteryId + "#";
        int count = 0;
        for (Map.Entry<String, String> entry : masteryRowChoices.entrySet()) {
            if (entry.getKey().startsWith(prefix)
                    && PassiveCatalog.isValidRowChoice(entry.getKey(), entry.getValue())) {
                count++;
            }
        }
        return count;
    }

    public synchronized boolean hasMasteryRowChoice(String masteryId, int row) {
        return hasMasteryRowChoice(masteryId + "#" + row);
    }

    /**
     * Scans rows 0 through 4 in order and returns the first without a valid choice, or -1 when all
     * five are chosen; for example, choices in rows 0 and 1 give 2.
     */
    public synchronized int nextSelectableMasteryRow(String masteryId) {
        for (int row = 0; row < 5; row++) {
            if (!hasMasteryRowChoice(masteryId, row)) {
                return row;
            }
        }
        return -1;
    }

    public synchronized boolean allMasteryRowsChosen(String masteryId) {
        return nextSelectableMasteryRow(masteryId) < 0;
    }

    /**
     * Passives that are not part of a choice row always count as selected; choice passives count
     * only when their id is the one stored for their row.
     */
    public synchronized boolean isMasteryOptionSelected(PassiveDefinition definition) {
        if (definition == null) {
            return false;
        }
        if (!definition.isChoice()) {
            return true;
        }
        return definition.getId().equals(selectedMasteryOption(definition.rowKey()));
    }

    public synchronized Map<String, Integer> copyAptitudePassiveLevels() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(aptitudePassiveLevels));
    }

    public synchronized Map<String, Boolean> copyAptitudePassiveEnabled() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(aptitudePassiveEnabled));
    }

    /**
     * Missing ids read as level zero, consistent with levels only being stored above zero.
     */
    public synchronized int getAptitudePassiveLevel(String id) {
        Integer level = aptitudePassiveLevels.get(id);
        return level == null ? 0 : level;
    }

    public synchronized boolean isAptitudePassiveEnabled(String id) {
        Boolean enabled = aptitudePassiveEnabled.get(id);
        return enabled == null || enabled;
    }

    public synchronized long getScholarExperienceRemainderMillionths() {
        return scholarExperienceRemainderMillionths;
    }

    public synchronized long getLastReservesNextAvailableEpochMillis() {
        return lastReservesNextAvailableEpochMillis;
    }

    public synchronized boolean isLastReservesArmed() { return lastReservesArmed; }

    public synchronized long getLuckyRecoveryNextAvailableEpochMillis() {
        return luckyRecoveryNextAvailableEpochMillis;
    }

    public synchronized long getTurningPointNextAvailableEpochMillis() {
        return turningPointNextAvailableEpochMillis;
    }

    public synchronized long getOverconfidenceActiveUntilEpochMillis() {
        return overconfidenceActiveUntilEpochMillis;
    }

    public synchronized long getOverconfidenceNextAvailableEpochMillis() {
        return overconfidenceNextAvailableEpochMillis;
    }

    public synchronized int getMemoryPendingTotalExperience() {
        return memoryPendingTotalExperience;
    }

    public synchronized int getMemoryPendingDroppedExperience() {
        return memoryPendingDroppedExperience;
    }

    public synchronized int getMemoryPendingPassiveLevel() {
        return memoryPendingPassiveLevel;
    }

    /**
     * Hands out the stored object itself, so changes made through it change this record directly.
     */
    public synchronized LimitBreakerSavedState limitBreaker() { return limitBreaker; }

    /** Returns only still-valid knowledge. Expired rows are pruned before the caller sees them. */
    public synchronized Map<String, FieldStudyKnowledge> copyFieldStudyKnowledge(long nowMillis) {
        removeExpiredFieldStudyKnowledge(Math.max(0L, nowMillis));
        return Collections.unmodifiableMap(new LinkedHashMap<>(fieldStudyKnowledge));
    }

    /**
     * Reading can also delete: an expired entry found here is removed before zero is returned.
     */
    public synchronized int getFieldStudyStacks(String entityTypeId, long nowMillis) {
        FieldStudyKnowledge knowledge = fieldStudyKnowledge.get(entityTypeId);
        if (knowledge == null) {
            return 0;
        }
        if (!knowledge.isActive(Math.max(0L, nowMillis))) {
            fieldStudyKnowledge.remove(entityTypeId);
            return 0;
        }
        return knowledge.getStacks();
    }

    /**
     * Adds credit for an entity type and refreshes its expiry. Expired knowledge is pruned first,
     * and when the number of tracked types is full the entry expiring soonest is evicted.
     */
    public synchronized int awardFieldStudyKnowledge(String entityTypeId, int creditUnits, long nowMillis,
                                                     long durationMillis) {
        // Rejects null, empty or overlong ids and non-positive credit without touching stored
        // state, returning zero stacks.
        if (entityTypeId == null || entityTypeId.isEmpty() || entityTypeId.length() > 128
                || creditUnits <= 0) {
            return 0;
        }
        long now = Math.max(0L, nowMillis);
        // Pruning first frees slots held by expired entries, so eviction below only happens when
        // all 64 tracked types are still active.
        removeExpiredFieldStudyKnowledge(now);
        FieldStudyKnowledge previous = fieldStudyKnowledge.get(entityTypeId);
        // Only a brand-new type can trigger eviction; the loop keeps the entry with the smallest
        // expiry, and ties keep the one met first in insertion order.
        if (previous == null && fieldStudyKnowledge.size() >= MAX_FIELD_STUDY_TYPES) {
            String oldestId = null;
            long oldestExpiry = Long.MAX_VALUE;
            for (Map.Entry<String, FieldStudyKnowledge> entry : fieldStudyKnowledge.entrySet()) {
                if (entry.getValue().getExpiresAtEpochMillis() < oldestExpiry) {
                    oldestExpiry = entry.getValue().getExpiresAtEpochMillis();
                    oldestId = entry.getKey();
                }
            }
            if (oldestId != null) {
                fieldStudyKnowledge.remove(oldestId);
            }
        }
        // Credit accumulates on top of existing progress and is capped at the field study maximum,
        // so repeated awards stop adding once that maximum is reached.
        int units = Math.min(IntellectPassiveRules.fieldStudyMaximumUnits(),
                (previous == null ? 0 : previous.getProgressUnits()) + creditUnits);
        // A duration below 1 becomes 1 so the new entry is still active right after it is stored.
        long duration = Math.max(1L, durationMillis);
        // Saturates instead of overflowing: with now at 1_000 and duration 600_000 the expiry is
        // 601_000, but a sum past Long.MAX_VALUE becomes Long.MAX_VALUE.
        long expires = now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration;
        FieldStudyKnowledge updated = new FieldStudyKnowledge(units, expires);
        // Replacing the entry refreshes its expiry as well as its progress, so each award restarts
        // the full duration.
        fieldStudyKnowledge.put(entityTypeId, updated);
        return updated.getStacks();
    }

    /**
     * Clears first, so a null map leaves no knowledge at all.
     */
    public synchronized void clearAndLoadFieldStudyKnowledge(Map<String, FieldStudyKnowledge> values,
                                                             long nowMillis) {
        fieldStudyKnowledge.clear();
        if (values == null) {
            return;
        }
        long now = Math.max(0L, nowMillis);
        for (Map.Entry<String, FieldStudyKnowledge> entry : values.entrySet()) {
            // Stops once 64 entries are kept, so only the earliest valid, active entries in the
            // given map's iteration order survive.
            if (fieldStudyKnowledge.size() >= MAX_FIELD_STUDY_TYPES) {
                break;
            }
            String id = entry.getKey();
            FieldStudyKnowledge value = entry.getValue();
            if (id != null && !id.isEmpty() && id.length() <= 128 && value != null
                    && value.isActive(now)) {
                fieldStudyKnowledge.put(id, value);
            }
        }
    }

    public synchronized void clearFieldStudyKnowledge() {
        fieldStudyKnowledge.clear();
    }

    /**
     * Each bucket is rebuilt from its token count and refill time, so callers get separate objects
     * and cannot change the stored buckets through the result.
     */
    public synchronized Map<String, KillTokenBucket> copyTokenBuckets() {
        Map<String, KillTokenBucket> result = new LinkedHashMap<>();
        for (Map.Entry<String, KillTokenBucket> entry : tokenBuckets.entrySet()) {
            KillTokenBucket bucket = entry.getValue();
            result.put(entry.getKey(), new KillTokenBucket(bucket.getTokensMilli(), bucket.getLastRefillMillis()));
        }
        return Collections.unmodifiableMap(result);
    }

    public synchronized long getMiningWindowStartMillis() { return miningWindowStartMillis; }
    public synchronized long getMiningWindowAwardTenths() { return miningWindowAwardTenths; }
    public synchronized Map<String, Integer> copyMiningTypeCounts() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(miningTypeCounts));
    }

    /** Same as the three-argument form, using the default hourly cap. */
    public synchronized boolean consumeMiningExperienceCredit(String blockId, long nowMillis) {
        return consumeMiningExperienceCredit(blockId, nowMillis, DEFAULT_MINING_HOURLY_CAP_TENTHS);
    }

    /**
     * Counts one mined block in the current one-hour window. A positive return permits one tenth
     * of one point; the first 20 blocks of a type award, and after that only every fifth one.
     */
    public synchronized boolean consumeMiningExperienceCredit(String blockId, long nowMillis,
                                                              long hourlyCapTenths) {
        // Negative times are treated as zero, and the cap is clamped into
        // 0..MAX_MINING_HOURLY_CAP_TENTHS; a cap of zero makes every call return false.
        long now = Math.max(0L, nowMillis);
        long cap = SaturatingMath.clamp(hourlyCapTenths, 0L, MAX_MINING_HOURLY_CAP_TENTHS);
        // The window restarts when none exists, when a full hour (3_600_000 ms) has passed, or
        // when the clock has moved behind the window start; restarting clears both the award total
        // and the per-type counts.
        if (miningWindowStartMillis <= 0L || now - miningWindowStartMillis >= 3_600_000L
                || now < miningWindowStartMillis) {
            miningWindowStartMillis = now;
            miningWindowAwardTenths = 0L;
            miningTypeCounts.clear();
        }
        // Once the cap is reached, further blocks return false without being counted for their
        // type.
        if (miningWindowAwardTenths >= cap) {
            return false;
        }
        String id = blockId == null ? "minecraft:unknown" : blockId;
        int count = miningTypeCounts.getOrDefault(id, 0) + 1;
        // After 64 distinct types are tracked, any further new type is counted under the shared
        // "solslevelingsystem:other" key instead of its own.
        if (!miningTypeCounts.containsKey(id) && miningTypeCounts.size() >= 64) {
            id = "solslevelingsystem:other";
            count = miningTypeCounts.getOrDefault(id, 0) + 1;
        }
        // The stored count is capped at 1_000_000, but the unclamped count decides the award
        // below.
        miningTypeCounts.put(id, Math.min(1_000_000, count));
        // Counts 1 to 20 award; after that only multiples of five do, so block 21 returns false
        // and block 25 returns true.
        if (count > 20 && count % 5 != 0) {
            return false;
        }
        miningWindowAwardTenths++;
        return true;
    }

    /**
     * Restores a saved window with values clamped into the same ranges consume uses; counts are
     * kept for the first 64 types in iteration order.
     */
    public synchronized void loadMiningWindow(long startMillis, long awardedTenths,
                                              Map<String, Integer> typeCounts) {
        miningWindowStartMillis = Math.max(0L, startMillis);
        miningWindowAwardTenths = SaturatingMath.clamp(awardedTenths, 0L,
                MAX_MINING_HOURLY_CAP_TENTHS);
        miningTypeCounts.clear();
        if (typeCounts != null) {
            for (Map.Entry<String, Integer> entry : typeCounts.entrySet()) {
                if (miningTypeCounts.size() >= 64) {
                    break;
                }
                miningTypeCounts.put(entry.getKey(),
                        SaturatingMath.clamp(entry.getValue(), 0, 1_000_000));
            }
        }
    }

    public synchronized int playerLevel(int cap) {
        return ProgressionCurves.playerLevel(playerExperience, cap);
    }

    public synchronized int masteryLevel(String id, int cap) {
        return MasteryRules.levelForTenths(getMasteryExperienceTenths(id), cap);
    }

    /**
     * Never negative: if the allocation has spent more than was earned, zero points are available.
     */
    public synchronized int availableAptitudePoints() {
        return Math.max(0, earnedEntitlement - allocation.spent());
    }

    public synchronized void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = SaturatingMath.clamp(schemaVersion, 1, CURRENT_SCHEMA);
    }

    public synchronized void setRevision(long revision) {
        this.revision = SaturatingMath.clamp(revision, 0L, MAX_SAFE_REVISION);
    }

    /**
     * Wraps to 0 once the counter has reached MAX_SAFE_REVISION, and returns the new value.
     */
    public synchronized long incrementRevision() {
        revision = revision >= MAX_SAFE_REVISION ? 0L : revision + 1L;
        return revision;
    }

    public synchronized void setPlayerExperience(long experience) {
        playerExperience = Math.max(0L, experience);
    }

    public synchronized void setEarnedEntitlement(int entitlement) {
        earnedEntitlement = SaturatingMath.clamp(entitlement, 0, 100_000);
    }

    public synchronized void setEntitlementRulesOffset(int offset) {
        entitlementRulesOffset = SaturatingMath.clamp(offset, -100_000, 100_000);
    }

    /** Records the entitlement rule values last observed, clamped to sane bounds. */
    public synchronized void setObservedEntitlementRules(int playerCap, int aptitudeCap, int budget) {
        observedPlayerCap = SaturatingMath.clamp(playerCap, 0, 1000);
        observedAptitudeCap = SaturatingMath.clamp(aptitudeCap, 0, 1000);
        observedAptitudeBudget = SaturatingMath.clamp(budget, 0, 100_000);
    }

    /**
     * Keeps the currently stored aptitude cap and updates only the player cap and budget.
     */
    public synchronized void setObservedEntitlementRules(int playerCap, int budget) {
        setObservedEntitlementRules(playerCap, observedAptitudeCap, budget);
    }

    /**
     * True only after quarantineFutureSchema has stored a schema newer than CURRENT_SCHEMA.
     */
    public synchronized boolean isFutureSchemaQuarantined() {
        return quarantinedFutureSchema > CURRENT_SCHEMA;
    }

    public synchronized int getQuarantinedFutureSchema() { return quarantinedFutureSchema; }

    /**
     * Forces the stored schema above CURRENT_SCHEMA so isFutureSchemaQuarantined reports true even
     * when a lower number is passed; the backup bytes are cloned so later changes to the caller's
     * array do not reach this record.
     */
    public synchronized void quarantineFutureSchema(int schema, byte[] backup) {
        quarantinedFutureSchema = Math.max(CURRENT_SCHEMA + 1, schema);
        quarantinedBackup = backup == null ? new byte[0] : backup.clone();
    }

    /**
     * Returns a clone, so callers cannot alter the stored backup bytes.
     */
    public synchronized byte[] copyQuarantinedBackup() { return quarantinedBackup.clone(); }
    public synchronized void setMigrationBackup(byte[] backup) {
        migrationBackup = backup == null ? new byte[0] : backup.clone();
    }
    public synchronized byte[] copyMigrationBackup() { return migrationBackup.clone(); }

    /**
     * Rebuilds the allocation through AptitudeAllocation.sanitized with the given cap instead of
     * storing the argument as passed; a null allocation is not accepted.
     */
    public synchronized void setAllocation(AptitudeAllocation allocation, int cap) {
        this.allocation = AptitudeAllocation.sanitized(allocation.asMap(), cap);
    }

    /**
     * Ids outside MasteryIds.ALL are ignored, keeping the key set fixed; negative experience
     * becomes zero.
     */
    public synchronized void setMasteryExperienceTenths(String id, long experience) {
        if (MasteryIds.ALL.contains(id)) {
            masteryExperienceTenths.put(id, Math.max(0L, experience));
        }
    }

    public synchronized void setSurvivalStreakSeconds(long seconds) {
        // Streak is clamped to at most 31_536_000 seconds, one 365-day year.
        survivalStreakSeconds = SaturatingMath.clamp(seconds, 0L, 31_536_000L);
    }

    public synchronized void setSurvivalEligibleSeconds(long seconds) {
        // Eligible seconds are held between 0 and 300.
        survivalEligibleSeconds = SaturatingMath.clamp(seconds, 0L, 300L);
    }

    public synchronized void setLastActivityEpochMillis(long value) {
        lastActivityEpochMillis = Math.max(0L, value);
    }

    public synchronized void setLastDangerEpochMillis(long value) {
        lastDangerEpochMillis = Math.max(0L, value);
    }

    public synchronized void setLastCombatEpochMillis(long value) {
        lastCombatEpochMillis = Math.max(0L, value);
    }

    public synchronized void setLastPaidRespecEpochMillis(long value) {
        lastPaidRespecEpochMillis = Math.max(0L, value);
    }

    /**
     * Unknown ids are ignored and the level is clamped to the passive's maximum; dropping to zero
     * removes both level and toggle, while a positive level keeps any existing toggle and
     * otherwise starts enabled.
     */
    public synchronized void setAptitudePassiveLevel(String id, int level) {
        if (!AptitudePassiveRules.isKnown(id)) {
            return;
        }
        int safe = SaturatingMath.clamp(level, 0, AptitudePassiveRules.maxLevel(id));
        if (safe == 0) {
            aptitudePassiveLevels.remove(id);
            aptitudePassiveEnabled.remove(id);
        } else {
            aptitudePassiveLevels.put(id, safe);
            if (!aptitudePassiveEnabled.containsKey(id)) {
                aptitudePassiveEnabled.put(id, Boolean.TRUE);
            }
        }
    }

    /**
     * Ids absent from the catalog are ignored; enabling removes the key rather than storing true,
     * keeping the map sparse.
     */
    public synchronized void setMasteryPassiveEnabled(String id, boolean enabled) {
        if (PassiveCatalog.byId(id) == null) {
            return;
        }
        if (enabled) {
            masteryPassiveEnabled.remove(id);
        } else {
            masteryPassiveEnabled.put(id, Boolean.FALSE);
        }
    }

    /**
     * Walks the catalog rather than the input, so only known passives are kept and only explicit
     * false values are stored.
     */
    public synchronized void clearAndLoadMasteryPassiveEnabled(Map<String, Boolean> enabled) {
        masteryPassiveEnabled.clear();
        if (enabled == null) {
            return;
        }
        for (PassiveDefinition passive : PassiveCatalog.all()) {
            if (Boolean.FALSE.equals(enabled.get(passive.getId()))) {
                masteryPassiveEnabled.put(passive.getId(), Boolean.FALSE);
            }
        }
    }

    /**
     * Succeeds only for a catalog passive that belongs to a choice row, when that row has no valid
     * choice yet and, for rows after 0, the previous row already has one; rows therefore fill in
     * order from 0.
     */
    public synchronized boolean selectMasteryOption(String passiveId) {
        PassiveDefinition definition = PassiveCatalog.byId(passiveId);
        if (definition == null || !definition.isChoice()) {
            return false;
        }
        String rowKey = definition.rowKey();
        if (hasMasteryRowChoice(rowKey)) {
            return false;
        }
        if (definition.getRow() > 0
                && !hasMasteryRowChoice(definition.getMasteryId(), definition.getRow() - 1)) {
            return false;
        }
        masteryRowChoices.put(rowKey, definition.getId());
        return true;
    }
    /**
     * Removes every stored choice under this mastery, valid or not, and returns how many were
     * removed.
     */
    public synchronized int resetMasteryRowChoices(String masteryId) {
        if (masteryId == null || masteryId.isEmpty()) {
            return 0;
        }
        String prefix = masteryId + "#";
        int removed = 0;
        Iterator<Map.Entry<String, String>> iterator = masteryRowChoices.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getKey().startsWith(prefix)) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Keeps only pairs PassiveCatalog accepts as row choices; the row-order rule of
     * selectMasteryOption is not applied here.
     */
    public synchronized void clearAndLoadMasteryRowChoices(Map<String, String> choices) {
        masteryRowChoices.clear();
        if (choices == null) {
            return;
        }
        for (Map.Entry<String, String> entry : choices.entrySet()) {
            if (PassiveCatalog.isValidRowChoice(entry.getKey(), entry.getValue())) {
                masteryRowChoices.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Only a passive that has a level and is toggleable can be switched; other calls change
     * nothing.
     */
    public synchronized void setAptitudePassiveEnabled(String id, boolean enabled) {
        if (getAptitudePassiveLevel(id) <= 0 || !AptitudePassiveRules.isToggleable(id)) {
            return;
        }
        aptitudePassiveEnabled.put(id, enabled);
    }

    /**
     * Walks AptitudePassiveRules.ALL, so ids outside it are dropped; the level is set before the
     * toggle because setAptitudePassiveEnabled ignores passives without a level.
     */
    public synchronized void clearAndLoadAptitudePassives(Map<String, Integer> levels,
                                                          Map<String, Boolean> enabled) {
        aptitudePassiveLevels.clear();
        aptitudePassiveEnabled.clear();
        if (levels == null) {
            return;
        }
        for (String id : AptitudePassiveRules.ALL) {
            Integer level = levels.get(id);
            if (level != null && level > 0) {
                setAptitudePassiveLevel(id, level);
                Boolean toggle = enabled == null ? null : enabled.get(id);
                if (toggle != null) {
                    setAptitudePassiveEnabled(id, toggle);
                }
            }
        }
    }

    /**
     * Returns the whole bonus experience for the given vanilla experience. The fractional
     * remainder is retained so small amounts are not rounded away.
     */
    public synchronized int applyScholarBonus(int vanillaXp, int rateMillionths) {
        if (vanillaXp <= 0 || rateMillionths <= 0) {
            return 0;
        }
        long product = SaturatingMath.multiply(Math.min(1_000_000, vanillaXp),
                Math.min(1_000_000, rateMillionths));
        long units = SaturatingMath.add(product, scholarExperienceRemainderMillionths);
        int bonus = (int) Math.min(Integer.MAX_VALUE, units / 1_000_000L);
        scholarExperienceRemainderMillionths = units % 1_000_000L;
        return bonus;
    }

    /**
     * Clamped below one whole point so a loaded remainder cannot yield more than one extra point
     * on the next call.
     */
    public synchronized void setScholarExperienceRemainderMillionths(long value) {
        scholarExperienceRemainderMillionths = SaturatingMath.clamp(value, 0L, 999_999L);
    }

    public synchronized void setLastReservesNextAvailableEpochMillis(long value) {
        lastReservesNextAvailableEpochMillis = Math.max(0L, value);
    }

    public synchronized void setLastReservesArmed(boolean value) { lastReservesArmed = value; }

    public synchronized void setLuckyRecoveryNextAvailableEpochMillis(long value) {
        luckyRecoveryNextAvailableEpochMillis = Math.max(0L, value);
    }

    public synchronized void setTurningPointNextAvailableEpochMillis(long value) {
        turningPointNextAvailableEpochMillis = Math.max(0L, value);
    }

    public synchronized void setOverconfidenceActiveUntilEpochMillis(long value) {
        overconfidenceActiveUntilEpochMillis = Math.max(0L, value);
    }

    public synchronized void setOverconfidenceNextAvailableEpochMillis(long value) {
        overconfidenceNextAvailableEpochMillis = Math.max(0L, value);
    }

    /**
     * Dropped experience is clamped into 0..total and the passive level into 0..5.
     */
    public synchronized void recordMemoryDeath(int totalExperience, int droppedExperience,
                                               int passiveLevel) {
        memoryPendingTotalExperience = Math.max(0, totalExperience);
        memoryPendingDroppedExperience = Math.max(0, Math.min(memoryPendingTotalExperience,
                droppedExperience));
        memoryPendingPassiveLevel = Math.max(0, Math.min(5, passiveLevel));
    }

    /**
     * Clamps against the pending total, so recordMemoryDeath has to run first or the value is
     * forced to zero.
     */
    public synchronized void setMemoryPendingDroppedExperience(int value) {
        memoryPendingDroppedExperience = Math.max(0, Math.min(memoryPendingTotalExperience, value));
    }

    public synchronized void clearMemoryDeath() {
        memoryPendingTotalExperience = 0;
        memoryPendingDroppedExperience = 0;
        memoryPendingPassiveLevel = 0;
    }

    /**
     * Caller must hold the instance lock; removal goes through the iterator so the map is not
     * modified during its own iteration.
     */
    private void removeExpiredFieldStudyKnowledge(long nowMillis) {
        Iterator<Map.Entry<String, FieldStudyKnowledge>> iterator =
                fieldStudyKnowledge.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getValue().isActive(nowMillis)) {
                iterator.remove();
            }
        }
    }

    public synchronized void addRecentPlayer(RecentProgress progress) {
        appendBounded(recentPlayer, progress);
    }

    public synchronized void addRecentMastery(RecentProgress progress) {
        appendBounded(recentMastery, progress);
    }

    /**
     * Walks the list from its end, and each entry is pushed to the front, so the saved order is
     * kept with the first element at the head: [a, b, c] loads back as [a, b, c].
     */
    public synchronized void clearAndLoadRecentPlayer(List<RecentProgress> values) {
        recentPlayer.clear();
        if (values != null) {
            for (int index = values.size() - 1; index >= 0; index--) {
                appendBounded(recentPlayer, values.get(index));
            }
        }
    }

    public synchronized void clearAndLoadRecentMastery(List<RecentProgress> values) {
        recentMastery.clear();
        if (values != null) {
            for (int index = values.size() - 1; index >= 0; index--) {
                appendBounded(recentMastery, values.get(index));
            }
        }
    }

    /**
     * Nulls are skipped; trimming the tail before pushing to the head keeps the deque at
     * MAX_RECENT entries or fewer.
     */
    private static void appendBounded(Deque<RecentProgress> deque, RecentProgress progress) {
        if (progress == null) {
            return;
        }
        while (deque.size() >= MAX_RECENT) {
            deque.removeLast();
        }
        deque.addFirst(progress);
    }

    /**
     * Null ids and ids over 128 characters are ignored; when the set is full, the earliest-added
     * id is evicted before the new one is added.
     */
    public synchronized void markPassiveNotified(String id) {
        if (id == null || id.length() > 128) {
            return;
        }
        while (notifiedPassives.size() >= MAX_NOTIFICATION_HISTORY) {
            String first = notifiedPassives.iterator().next();
            notifiedPassives.remove(first);
        }
        notifiedPassives.add(id);
    }

    /**
     * Reuses markPassiveNotified, so loaded ids face the same length rule and only the last
     * MAX_NOTIFICATION_HISTORY of them remain.
     */
    public synchronized void clearAndLoadNotifiedPassives(Set<String> values) {
        notifiedPassives.clear();
        if (values != null) {
            for (String value : values) {
                markPassiveNotified(value);
            }
        }
    }

    /**
     * Delegates with a capacity of 20 for any newly created bucket.
     */
    public synchronized KillTokenBucket tokenBucket(String entityTypeId, long nowMillis) {
        return tokenBucket(entityTypeId, nowMillis, 20);
    }

    /**
     * Returns the live stored bucket, creating a full one on first use; a null type shares the
     * "minecraft:unknown" bucket, and capacity only affects newly created buckets.
     */
    public synchronized KillTokenBucket tokenBucket(String entityTypeId, long nowMillis,
                                                    int capacity) {
        String id = entityTypeId == null ? "minecraft:unknown" : entityTypeId;
        KillTokenBucket bucket = tokenBuckets.get(id);
        if (bucket == null) {
            // Once MAX_BUCKETS - 1 per-type buckets exist, unseen types share one overflow bucket
            // instead of getting their own.
            if (tokenBuckets.size() >= MAX_BUCKETS - 1) {
                id = "solslevelingsystem:other";
                bucket = tokenBuckets.get(id);
                if (bucket == null) {
                    // With 511 buckets the loop does not run and adding the overflow bucket brings
                    // the total to 512; with more, the earliest-inserted buckets are dropped until
                    // there is room.
                    while (tokenBuckets.size() >= MAX_BUCKETS) {
                        Iterator<String> iterator = tokenBuckets.keySet().iterator();
                        if (!iterator.hasNext()) {
                            break;
                        }
                        iterator.next();
                        iterator.remove();
                    }
                    bucket = KillTokenBucket.full(nowMillis, capacity);
                    tokenBuckets.put(id, bucket);
                }
                return bucket;
            }
            bucket = KillTokenBucket.full(nowMillis, capacity);
            tokenBuckets.put(id, bucket);
        }
        return bucket;
    }

    /**
     * Loads at most MAX_BUCKETS - 1 per-type buckets and then puts the overflow bucket last, so it
     * always survives the size limit and is not counted against the per-type slots.
     */
    public synchronized void clearAndLoadTokenBuckets(Map<String, KillTokenBucket> buckets) {
        tokenBuckets.clear();
        if (buckets != null) {
            KillTokenBucket overflow = buckets.get("solslevelingsystem:other");
            for (Map.Entry<String, KillTokenBucket> entry : buckets.entrySet()) {
                if ("solslevelingsystem:other".equals(entry.getKey())) {
                    continue;
                }
                if (tokenBuckets.size() >= MAX_BUCKETS - 1) {
                    break;
                }
                tokenBuckets.put(entry.getKey(), entry.getValue());
            }
            if (overflow != null) {
                tokenBuckets.put("solslevelingsystem:other", overflow);
            }
        }
    }
}
