/*
 * Converts a PlayerProgressData to and from an NBT CompoundTag stamped as schema 9, and clamps,
 * validates and caps whatever it loads. write stores every field under fixed keys. read parses
 * them back, migrates experience, aptitude ids and passive ids from schemas below 9, and keeps a
 * serialized copy of the pre-migration tag. A tag with a schema above 9 is not parsed: read stores
 * its bytes as a quarantine backup, and write then returns that decoded tag instead of current
 * state, so the newer save is written back unchanged. Shared helpers floor numbers, check
 * resource-location ids, bound timestamps against the current clock and limit list lengths.
 */
package com.pelnera.levelingsystem.neoforge1211.capability;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.data.MasteryIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.data.RecentProgress;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.AptitudePassiveRules;
import com.pelnera.levelingsystem.core.passive.FieldStudyKnowledge;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.progression.LegacyProgressionMigration;
import com.pelnera.levelingsystem.core.progression.ProgressionCurves;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Versioned NBT serialization of player progress. Saves written by a newer
 * schema are quarantined and written back unchanged.
 */
public final class ProgressNbtCodec {
    /**
     * Length limit applied by validId to notified passives, recent-progress sources, field study
     * entity types and mining block ids; a longer string is dropped.
     */
    private static final int MAX_ID_LENGTH = 128;
    /**
     * Bucket keys may be up to twice as long as other ids, and only validBucketId uses this limit.
     */
    private static final int MAX_BUCKET_ID_LENGTH = 256;
    /**
     * Highest level used to derive the hard ceilings on loaded player and mastery experience and
     * on aptitude allocation levels.
     */
    private static final int MAX_SUPPORTED_LEVEL_CAP = 1_000;
    /**
     * Size limit applied to serialized backups: on encode, on a persisted schema-9 backup, on
     * write, and on decode as the NbtAccounter budget.
     */
    private static final int MAX_BACKUP_BYTES = 1_048_576;

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private ProgressNbtCodec() {
    }

    /**
     * Builds the save tag for one player. A quarantined player yields either the stored newer tag
     * or a small marker, and never the in-memory fields. Any other player yields the full schema 9
     * layout that read parses.
     */
    public static CompoundTag write(PlayerProgressData data) {
        if (data.isFutureSchemaQuarantined()) {
            CompoundTag preserved = decodeBackup(data.copyQuarantinedBackup());
            // decodeBackup returns null when the backup is empty, too large or unreadable, and
            // only then is the marker written.
            if (preserved != null) return preserved;

            // The marker keeps the newer schema number, so reading this tag again quarantines it
            // again instead of loading it as a fresh save.
            CompoundTag quarantineMarker = new CompoundTag();
            quarantineMarker.putInt("schema_version", data.getQuarantinedFutureSchema());
            quarantineMarker.putBoolean("quarantined_backup_omitted", true);
            return quarantineMarker;
        }

        CompoundTag root = new CompoundTag();
        // Must match the version that read treats as current. If one changed without the other,
        // read would quarantine or re-migrate saves written here.
        root.putInt("schema_version", 9);
        root.putLong("revision", data.getRevision());
        root.putLong("player_experience", data.getPlayerExperience());
        root.putInt("earned_entitlement", data.getEarnedEntitlement());
        root.putInt("entitlement_rules_offset", data.getEntitlementRulesOffset());
        root.putInt("observed_player_cap", data.getObservedPlayerCap());
        root.putInt("observed_aptitude_cap", data.getObservedAptitudeCap());
        root.putInt("observed_aptitude_budget", data.getObservedAptitudeBudget());
        byte[] migrationBackup = data.copyMigrationBackup();
        // An empty or oversized backup is left out. When read sees a schema 9 tag without this
        // key, it resets the backup to empty.
        if (migrationBackup.length > 0 && migrationBackup.length <= MAX_BACKUP_BYTES) {
            root.putByteArray("schema_migration_backup", migrationBackup);
        }

        CompoundTag aptitudes = new CompoundTag();
        // Keys are aptitude ids. For schema 2 and later, read reads back only the ids in
        // AptitudeIds.ALL.
        for (Map.Entry<String, Integer> entry : data.getAllocation().asMap().entrySet()) aptitudes.putInt(entry.getKey(), entry.getValue());
        root.put("aptitudes", aptitudes);

        CompoundTag masteries = new CompoundTag();
        for (Map.Entry<String, Long> entry : data.copyMasteryExperienceTenths().entrySet()) masteries.putLong(entry.getKey(), entry.getValue());
        root.put("masteries_tenths", masteries);

        root.putLong("survival_streak_seconds", data.getSurvivalStreakSeconds());
        root.putLong("survival_eligible_seconds", data.getSurvivalEligibleSeconds());
        root.putLong("last_activity_ms", data.getLastActivityEpochMillis());
        root.putLong("last_danger_ms", data.getLastDangerEpochMillis());
        root.putLong("last_combat_ms", data.getLastCombatEpochMillis());
        root.putLong("last_paid_respec_ms", data.getLastPaidRespecEpochMillis());

        root.put("recent_player", writeRecent(data.copyRecentPlayer()));
        root.put("recent_mastery", writeRecent(data.copyRecentMastery()));

        // Each id sits in its own compound, so read can check and skip entries one at a time and
        // cap how many it reads.
        ListTag notified = new ListTag();
        for (String id : data.copyNotifiedPassives()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", id);
            notified.add(entry);
        }
        root.put("notified_passives", notified);

        ListTag masteryToggles = new ListTag();
        for (Map.Entry<String, Boolean> source : data.copyMasteryPassiveEnabled().entrySet()) {
            // Only disabled mastery passives are stored. Read fills its toggle map only from
            // listed ids, so an enabled passive is simply absent from the loaded map.
            if (Boolean.FALSE.equals(source.getValue())) {
                CompoundTag entry = new CompoundTag();
                entry.putString("id", source.getKey());
                entry.putBoolean("enabled", false);
                masteryToggles.add(entry);
            }
        }
        root.put("mastery_passive_toggles", masteryToggles);

        CompoundTag rowChoices = new CompoundTag();
        for (Map.Entry<String, String> entry : data.copyMasteryRowChoices().entrySet()) rowChoices.putString(entry.getKey(), entry.getValue());
        root.put("mastery_row_choices", rowChoices);

        ListTag aptitudePassives = new ListTag();
        Map<String, Boolean> passiveToggles = data.copyAptitudePassiveEnabled();
        for (Map.Entry<String, Integer> source : data.copyAptitudePassiveLevels().entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", source.getKey());
            entry.putInt("level", source.getValue());
            // The level map decides which entries exist. A passive with no toggle is written as
            // enabled, which matches read treating a missing "enabled" byte as true.
            entry.putBoolean("enabled", passiveToggles.getOrDefault(source.getKey(), Boolean.TRUE));
            aptitudePassives.add(entry);
        }
        root.put("aptitude_passives", aptitudePassives);

        root.putLong("scholar_xp_remainder_millionths", data.getScholarExperienceRemainderMillionths());
        root.putLong("last_reserves_next_available_ms", data.getLastReservesNextAvailableEpochMillis());
        root.putBoolean("last_reserves_armed", data.isLastReservesArmed());
        root.putLong("lucky_recovery_next_available_ms", data.getLuckyRecoveryNextAvailableEpochMillis());
        root.putLong("turning_point_next_available_ms", data.getTurningPointNextAvailableEpochMillis());
        root.putLong("overconfidence_active_until_ms", data.getOverconfidenceActiveUntilEpochMillis());
        root.putLong("overconfidence_next_available_ms", data.getOverconfidenceNextAvailableEpochMillis());

        CompoundTag memory = new CompoundTag();
        memory.putInt("total_experience", data.getMemoryPendingTotalExperience());
        memory.putInt("dropped_experience", data.getMemoryPendingDroppedExperience());
        memory.putInt("passive_level", data.getMemoryPendingPassiveLevel());
        root.put("memory_pending_death", memory);

        // The level goes into "last_level" in every case. The active-only block below is written
        // only while active, and read uses the presence of the "target" UUID to choose loadActive
        // or clearActive.
        LimitBreakerSavedState limit = data.limitBreaker();
        CompoundTag limitNbt = new CompoundTag();
        limitNbt.putLong("cooldown_until_ms", limit.getCooldownUntilMillis());
        limitNbt.putLong("crash_until_ms", limit.getCrashUntilMillis());
        limitNbt.putLong("afterglow_until_ms", limit.getAfterglowUntilMillis());
        limitNbt.putLong("prompt_lockout_until_ms", limit.getPromptLockoutUntilMillis());
        limitNbt.putBoolean("threshold_armed", limit.isThresholdArmed());
        limitNbt.putInt("last_level", limit.getPassiveLevel());
        if (limit.isActive()) {
            limitNbt.putUUID("target", limit.getTargetId());
            limitNbt.putString("dimension", limit.getTargetDimension());
            limitNbt.putString("target_type", limit.getTargetType().name());
            limitNbt.putInt("level", limit.getPassiveLevel());
            limitNbt.putInt("remaining_ticks", limit.getRemainingTicks());
            limitNbt.putDouble("damage_dealt", limit.getDamageDealt());
            limitNbt.putDouble("damage_received", limit.getDamageReceived());
            limitNbt.putDouble("target_damage_total", limit.getTotalTargetDamage());
            limitNbt.putDouble("shield", limit.getShield());
            limitNbt.putBoolean("final_blow", limit.isFinalBlow());
            CompoundTag mastery = new CompoundTag();
            for (Map.Entry<String, Long> entry : limit.copyMasteryTenths().entrySet()) mastery.putLong(entry.getKey(), entry.getValue());
            limitNbt.put("mastery_tenths", mastery);
        }
        ListTag pvpLocks = new ListTag();
        // The copy is taken against the current clock, and read keeps only lockouts whose time is
        // still after its own load time.
        for (Map.Entry<java.util.UUID, Long> entry : limit.copyPvpRewardLockouts(System.currentTimeMillis()).entrySet()) {
            CompoundTag lock = new CompoundTag();
            lock.putUUID("target", entry.getKey());
            lock.putLong("until_ms", entry.getValue());
            pvpLocks.add(lock);
        }
        limitNbt.put("pvp_reward_lockouts", pvpLocks);
        root.put("limit_breaker", limitNbt);

        ListTag fieldStudy = new ListTag();
        // Field study entries carry their expiry, and read drops any entry that has already
        // expired when it loads.
        for (Map.Entry<String, FieldStudyKnowledge> source : data.copyFieldStudyKnowledge(System.currentTimeMillis()).entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("entity_type", source.getKey());
            entry.putInt("progress_units", source.getValue().getProgressUnits());
            entry.putLong("expires_at_ms", source.getValue().getExpiresAtEpochMillis());
            fieldStudy.add(entry);
        }
        root.put("field_study_knowledge", fieldStudy);

        ListTag buckets = new ListTag();
        // Each kill bucket stores its token count in thousandths plus the last refill time. read
        // clamps that refill time to the load time.
        for (Map.Entry<String, KillTokenBucket> source : data.copyTokenBuckets().entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("entity_type", source.getKey());
            entry.putLong("tokens_milli", source.getValue().getTokensMilli());
            entry.putLong("last_refill_ms", source.getValue().getLastRefillMillis());
            buckets.add(entry);
        }
        root.put("kill_buckets", buckets);

        // Mining state is one compound: the window start, the tenths awarded in that window, and a
        // per-block count list.
        CompoundTag mining = new CompoundTag();
        mining.putLong("window_start_ms", data.getMiningWindowStartMillis());
        mining.putLong("awarded_tenths", data.getMiningWindowAwardTenths());
        ListTag miningTypes = new ListTag();
        for (Map.Entry<String, Integer> source : data.copyMiningTypeCounts().entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("block", source.getKey());
            entry.putInt("count", source.getValue());
            miningTypes.add(entry);
        }
        mining.put("types", miningTypes);
        root.put("mining_anti_farm", mining);
        return root;
    }

    /**
     * Passes 50 as playerCap and 30 as masteryCap, which are used when migrating saves older than
     * schema 9; masteryCap also bounds the mastery experience that loads.
     */
    public static void read(PlayerProgressData data, CompoundTag root, int aptitudeCap) {
        // Delegates to the full overload with the fixed player and mastery caps described above.
        read(
            data,
            root,
            aptitudeCap,
            50,
            30
        );
    }

    /**
     * Loads root into data in place. The schema is checked first, so a newer tag returns before
     * any other field is touched. Each later section replaces its part of data through a setter or
     * a clearAndLoad call, so a missing key becomes a default rather than keeping an old value.
     * playerCap and masteryCap matter only for migration and for the mastery ceiling.
     */
    public static void read(
        PlayerProgressData data,
        CompoundTag root,
        int aptitudeCap,
        int playerCap,
        int masteryCap
    ) {
        // A null tag leaves data exactly as it was.
        if (root == null) return;
        // A save without a version is treated as schema 1 and takes the oldest migration path.
        // readInt does not floor negatives, so the next line raises anything below 1.
        int rawSchema = readInt(root, "schema_version", 1);
        if (rawSchema < 1) rawSchema = 1;
        if (rawSchema > 9) {
            // The whole tag is kept as bytes; encodeBackup yields an empty array if it exceeds
            // MAX_BACKUP_BYTES. Returning here leaves every other field of data untouched.
            data.quarantineFutureSchema(rawSchema, encodeBackup(root));
            return;
        }
        if (rawSchema < 9) {
            // A migrating save keeps its serialized pre-migration tag, and write persists it under
            // "schema_migration_backup".
            data.setMigrationBackup(encodeBackup(root));
        } else if (root.contains("schema_migration_backup", Tag.TAG_BYTE_ARRAY)) {
            byte[] persistedBackup = root.getByteArray("schema_migration_backup");
            data.setMigrationBackup(
                persistedBackup.length <= MAX_BACKUP_BYTES ? persistedBackup : new byte[0]
            );
        } else {
            data.setMigrationBackup(new byte[0]);
        }
        // From here on, data counts as schema 9, so the next write emits the current layout with
        // no further migration.
        data.setSchemaVersion(9);
        data.setRevision(readLong(root, "revision", 0L));

        // Ceiling on player experience: the cumulative requirement to reach level
        // MAX_SUPPORTED_LEVEL_CAP under that same cap.
        long playerMaximum =
            com.pelnera.levelingsystem.core.progression.ProgressionCurves
                .cumulativePlayerRequirement(MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP);
        long playerExperience = readLong(root, "player_experience", 0L);
        // Schemas 1 to 6 and schemas 7 to 8 use different conversions, both given playerCap and
        // the current BalanceParameters. Schema 9 values are taken as stored, and every result is
        // clamped to playerMaximum.
        if (rawSchema < 7) {
            playerExperience =
                com.pelnera.levelingsystem.core.progression.LegacyProgressionMigration
                    .playerExperience(
                        playerExperience,
                        playerCap,
                        com.pelnera.levelingsystem.core.data.BalanceParameters.get()
                    );
        } else if (rawSchema < 9) {
            playerExperience =
                com.pelnera.levelingsystem.core.progression.LegacyProgressionMigration
                    .playerExperienceFromPrevious(
                        playerExperience,
                        playerCap,
                        com.pelnera.levelingsystem.core.data.BalanceParameters.get()
                    );
        }
        data.setPlayerExperience(Math.min(playerMaximum, playerExperience));
        data.setEarnedEntitlement(readInt(root, "earned_entitlement", 0));
        data.setEntitlementRulesOffset(readInt(root, "entitlement_rules_offset", 0));
        // Kept separately because a positive observed aptitude cap also changes the load cap for
        // the allocation below.
        int observedAptitudeCap = readInt(root, "observed_aptitude_cap", 0);
        data.setObservedEntitlementRules(
            readInt(root, "observed_player_cap", 0),
            observedAptitudeCap,
            readInt(root, "observed_aptitude_budget", 0)
        );

        Map<String, Integer> allocation = new LinkedHashMap<>();
        CompoundTag aptitudes = root.getCompound("aptitudes");
        // Schema 1 layout. hp and def copy over. The three dex sub-ids sum into dex, for example
        // agility 3, acrobatics 2 and leaping 5 give dex 10. The two int sub-ids sum into
        // int/scholar, and luck starts at 0.
        if (rawSchema < 2) {
            allocation.put("solslevelingsystem:hp", readInt(aptitudes, "solslevelingsystem:hp", 0));
            allocation.put("solslevelingsystem:def", readInt(aptitudes, "solslevelingsystem:def", 0));
            allocation.put(
                "solslevelingsystem:dex",
                saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:dex/agility", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/acrobatics", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/leaping", 0)
                )
            );
            allocation.put(
                "solslevelingsystem:int/scholar",
                saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:int/potion_mastery", 0),
                    readInt(aptitudes, "solslevelingsystem:int/resolve", 0)
                )
            );
            allocation.put("solslevelingsystem:luck", 0);
        } else {
            // Ids outside AptitudeIds.ALL are ignored, and a missing id loads as 0.
            for (String id : AptitudeIds.ALL) allocation.put(id, readInt(aptitudes, id, 0));
        }
        // Examples: any positive observed cap gives 1000. With no observed cap, aptitudeCap 40
        // gives 40, aptitudeCap 0 gives 1, and aptitudeCap 5000 gives 1000.
        int allocationLoadCap = observedAptitudeCap > 0
            ? MAX_SUPPORTED_LEVEL_CAP
            : Math.max(1, Math.min(MAX_SUPPORTED_LEVEL_CAP, aptitudeCap));
        data.setAllocation(
            com.pelnera.levelingsystem.core.data.AptitudeAllocation.sanitized(allocation, allocationLoadCap),
            allocationLoadCap
        );

        CompoundTag masteries = root.getCompound("masteries_tenths");
        // The mastery curve is stretched to the cap and rounded per level, so a smaller cap can need
        // more in total: the maximum is also at least what the current cap needs for its top level.
        long masteryMaximum = Math.max(
            com.pelnera.levelingsystem.core.mastery.MasteryRules
                .cumulativeRequirementTenths(MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP),
            com.pelnera.levelingsystem.core.mastery.MasteryRules
                .cumulativeRequirementTenths(masteryCap, masteryCap));
        // Mastery follows the same migration split as player experience, and only ids in
        // MasteryIds.ALL are loaded.
        for (String id : MasteryIds.ALL) {
            // readLong turns a missing or negative value into 0 before migration.
            long masteryExperience = readLong(masteries, id, 0L);
            if (rawSchema < 7) {
                masteryExperience =
                    com.pelnera.levelingsystem.core.progression.LegacyProgressionMigration
                        .masteryExperienceTenths(
                            masteryExperience,
                            masteryCap,
                            com.pelnera.levelingsystem.core.data.BalanceParameters.get()
                        );
            } else if (rawSchema < 9) {
                masteryExperience =
                    com.pelnera.levelingsystem.core.progression.LegacyProgressionMigration
                        .masteryExperienceTenthsFromPrevious(
                            masteryExperience,
                            masteryCap,
                            com.pelnera.levelingsystem.core.data.BalanceParameters.get()
                        );
            }
            // Every id in MasteryIds.ALL is set, even at 0, so stale in-memory mastery for those
            // ids is overwritten.
            data.setMasteryExperienceTenths(
                id,
                Math.min(masteryMaximum, masteryExperience)
            );
        }
        data.setSurvivalStreakSeconds(readLong(root, "survival_streak_seconds", 0L));
        data.setSurvivalEligibleSeconds(readLong(root, "survival_eligible_seconds", 0L));
        // One clock reading is shared by every timestamp check below, so all of them judge against
        // the same instant.
        long now = System.currentTimeMillis();
        // Last-event times may be at most a minute in the future. A larger value becomes 0, and a
        // smaller one is clamped to now.
        data.setLastActivityEpochMillis(pastTimestamp(root, "last_activity_ms", now));
        data.setLastDangerEpochMillis(pastTimestamp(root, "last_danger_ms", now));
        data.setLastCombatEpochMillis(pastTimestamp(root, "last_combat_ms", now));
        data.setLastPaidRespecEpochMillis(pastTimestamp(root, "last_paid_respec_ms", now));

        // Each recent list keeps at most 12 valid entries; see readRecent.
        data.clearAndLoadRecentPlayer(readRecent(root, "recent_player"));
        data.clearAndLoadRecentMastery(readRecent(root, "recent_mastery"));

        Set<String> notified = new LinkedHashSet<>();
        ListTag notifiedNbt = root.getList("notified_passives", Tag.TAG_COMPOUND);
        // Only the first 128 entries are read. Renamed legacy ids map to their current ids, and
        // the set merges duplicates, so braced_stance and last_bastion together give one
        // last_bastion entry.
        for (int i = 0; i < Math.min(notifiedNbt.size(), 128); i++) {
            String id = notifiedNbt.getCompound(i).getString("id");
            if (validId(id)) {
                if ("solslevelingsystem:vitality/steadfast".equals(id)) {
                    notified.add("solslevelingsystem:def/steadfast");
                } else if ("solslevelingsystem:def/braced_stance".equals(id)) {
                    notified.add("solslevelingsystem:def/last_bastion");
                } else if (
                    "solslevelingsystem:dex/reflexive_step".equals(id)
                    || "solslevelingsystem:luck/turning_point".equals(id)
                ) {
                    notified.add("solslevelingsystem:dex/turning_point");
                } else {
                    notified.add(id);
                }
            }
        }
        data.clearAndLoadNotifiedPassives(notified);

        Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
        ListTag masteryToggleNbt = root.getList("mastery_passive_toggles", Tag.TAG_COMPOUND);
        // Only the first 64 entries are read, and only ids that PassiveCatalog.byId resolves. A
        // later duplicate id overwrites an earlier one.
        for (int i = 0; i < Math.min(masteryToggleNbt.size(), 64); i++) {
            CompoundTag entry = masteryToggleNbt.getCompound(i);
            String id = entry.getString("id");
            if (PassiveCatalog.byId(id) != null) masteryPassiveEnabled.put(id, entry.getBoolean("enabled"));
        }
        data.clearAndLoadMasteryPassiveEnabled(masteryPassiveEnabled);

        // Only catalog rows are read; a missing row or an option of another row is dropped.
        CompoundTag rowChoiceNbt = root.getCompound("mastery_row_choices");
        Map<String, String> rowChoices = new LinkedHashMap<>();
        for (String rowKey : PassiveCatalog.allRowKeys()) rowChoices.put(rowKey, rowChoiceNbt.getString(rowKey));
        data.clearAndLoadMasteryRowChoices(rowChoices);

        Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
        Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
        Set<String> currentPassiveIds = new LinkedHashSet<>();
        ListTag aptitudePassiveNbt = root.getList("aptitude_passives", Tag.TAG_COMPOUND);
        // Only the first 32 entries are read. A known id always stores its own level and toggle
        // and overwrites an earlier legacy mapping. A legacy steadfast or braced_stance maps only
        // if its current id is not loaded yet.
        for (int i = 0; i < Math.min(aptitudePassiveNbt.size(), 32); i++) {
            CompoundTag entry = aptitudePassiveNbt.getCompound(i);
            String id = entry.getString("id");
            if (AptitudePassiveRules.isKnown(id)) {
                currentPassiveIds.add(id);
                aptitudePassiveLevels.put(id, readInt(entry, "level", 0));
                aptitudePassiveEnabled.put(
                    id,
                    !entry.contains("enabled", Tag.TAG_BYTE) || entry.getBoolean("enabled")
                );
            } else if ("solslevelingsystem:vitality/steadfast".equals(id)
                && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/steadfast")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/steadfast", readInt(entry, "level", 0));
                aptitudePassiveEnabled.put(
                    "solslevelingsystem:def/steadfast",
                    !entry.contains("enabled", Tag.TAG_BYTE) || entry.getBoolean("enabled")
                );
            } else if ("solslevelingsystem:def/braced_stance".equals(id)
                && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/last_bastion")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/last_bastion", readInt(entry, "level", 0));
                aptitudePassiveEnabled.put(
                    "solslevelingsystem:def/last_bastion",
                    !entry.contains("enabled", Tag.TAG_BYTE) || entry.getBoolean("enabled")
                );
            } else if (("solslevelingsystem:dex/reflexive_step".equals(id)
                || "solslevelingsystem:luck/turning_point".equals(id))
                && !currentPassiveIds.contains("solslevelingsystem:dex/turning_point")) {
                String migrated = "solslevelingsystem:dex/turning_point";
                int incoming = readInt(entry, "level", 0);
                int existing = aptitudePassiveLevels.containsKey(migrated)
                    ? aptitudePassiveLevels.get(migrated)
                    : 0;
                aptitudePassiveLevels.put(migrated, Math.max(existing, incoming));
                boolean incomingEnabled =
                    !entry.contains("enabled", Tag.TAG_BYTE) || entry.getBoolean("enabled");
                aptitudePassiveEnabled.put(
                    migrated,
                    aptitudePassiveEnabled.getOrDefault(migrated, Boolean.FALSE) || incomingEnabled
                );
            }
        }
        data.clearAndLoadAptitudePassives(aptitudePassiveLevels, aptitudePassiveEnabled);
        data.setScholarExperienceRemainderMillionths(readLong(root, "scholar_xp_remainder_millionths", 0L));
        // Cooldown ends may lie ahead by up to seven days (604,800,000 ms). A value beyond that
        // becomes 0, and readLong already turns negatives into 0.
        data.setLastReservesNextAvailableEpochMillis(pastOrFutureTimestamp(root, "last_reserves_next_available_ms", now));
        // A save without this byte loads as armed.
        data.setLastReservesArmed(!root.contains("last_reserves_armed", Tag.TAG_BYTE) || root.getBoolean("last_reserves_armed"));
        data.setLuckyRecoveryNextAvailableEpochMillis(pastOrFutureTimestamp(root, "lucky_recovery_next_available_ms", now));
        data.setTurningPointNextAvailableEpochMillis(pastOrFutureTimestamp(root, "turning_point_next_available_ms", now));
        data.setOverconfidenceActiveUntilEpochMillis(pastOrFutureTimestamp(root, "overconfidence_active_until_ms", now));
        data.setOverconfidenceNextAvailableEpochMillis(pastOrFutureTimestamp(root, "overconfidence_next_available_ms", now));

        CompoundTag memory = root.getCompound("memory_pending_death");
        // Missing values reach recordMemoryDeath as 0.
        data.recordMemoryDeath(
            readInt(memory, "total_experience", 0),
            readInt(memory, "dropped_experience", 0),
            readInt(memory, "passive_level", 0)
        );

        CompoundTag limitNbt = root.getCompound("limit_breaker");
        LimitBreakerSavedState limit = data.limitBreaker();
        limit.setCooldownUntilMillis(pastOrFutureTimestamp(limitNbt, "cooldown_until_ms", now));
        limit.setCrashUntilMillis(pastOrFutureTimestamp(limitNbt, "crash_until_ms", now));
        limit.setAfterglowUntilMillis(pastOrFutureTimestamp(limitNbt, "afterglow_until_ms", now));
        limit.setPromptLockoutUntilMillis(pastOrFutureTimestamp(limitNbt, "prompt_lockout_until_ms", now));
        limit.setThresholdArmed(!limitNbt.contains("threshold_armed", Tag.TAG_BYTE) || limitNbt.getBoolean("threshold_armed"));
        // "last_level" is read rather than the active-only "level", because write stores it in
        // both states.
        limit.setPassiveLevel(readInt(limitNbt, "last_level", 0));
        // Emergency state is never written, so each load clears it.
        limit.clearEmergency();
        Map<String, Long> limitMastery = new LinkedHashMap<>();
        CompoundTag limitMasteryNbt = limitNbt.getCompound("mastery_tenths");
        // Only positive amounts for ids in MasteryIds.ALL are kept. They are used only if an
        // active target is loaded below.
        for (String id : MasteryIds.ALL) {
            long amount = readLong(limitMasteryNbt, id, 0L);
            if (amount > 0) limitMastery.put(id, amount);
        }
        if (limitNbt.hasUUID("target")) {
            LimitBreakerRules.TargetType type = null;
            try {
                // valueOf throws IllegalArgumentException for an empty or unrecognised name, and
                // the catch leaves type null.
                type = LimitBreakerRules.TargetType.valueOf(limitNbt.getString("target_type"));
            } catch (IllegalArgumentException ignored) {
                // An unknown or missing target type is loaded as null.
            }
            limit.loadActive(
                limitNbt.getUUID("target"),
                limitNbt.getString("dimension"),
                type,
                readInt(limitNbt, "level", 0),
                readInt(limitNbt, "remaining_ticks", 0),
                limitNbt.getDouble("damage_dealt"),
                limitNbt.getDouble("damage_received"),
                limitNbt.getDouble("target_damage_total"),
                limitNbt.getDouble("shield"),
                limitNbt.getBoolean("final_blow"),
                limitMastery
            );
        } else {
            // Without a target UUID, any active state already in memory is cleared, so it cannot
            // survive a load.
            limit.clearActive();
        }

        Map<java.util.UUID, Long> pvpLocks = new LinkedHashMap<>();
        ListTag pvpLockNbt = limitNbt.getList("pvp_reward_lockouts", Tag.TAG_COMPOUND);
        // Only the first 32 entries are read. A lock whose time is not after now is dropped,
        // including one more than seven days out, which pastOrFutureTimestamp has turned into 0.
        for (int index = 0; index < Math.min(pvpLockNbt.size(), 32); index++) {
            CompoundTag lock = pvpLockNbt.getCompound(index);
            if (lock.hasUUID("target")) {
                long until = pastOrFutureTimestamp(lock, "until_ms", now);
                if (until > now) pvpLocks.put(lock.getUUID("target"), until);
            }
        }
        limit.loadPvpRewardLockouts(pvpLocks, now);

        Map<String, FieldStudyKnowledge> fieldStudy = new LinkedHashMap<>();
        ListTag fieldStudyNbt = root.getList("field_study_knowledge", Tag.TAG_COMPOUND);
        // Only the first 64 entries are read. An entry is dropped if its id is invalid or its
        // expiry is not after now.
        for (int i = 0; i < Math.min(fieldStudyNbt.size(), 64); i++) {
            CompoundTag entry = fieldStudyNbt.getCompound(i);
            String id = entry.getString("entity_type");
            long expires = pastOrFutureTimestamp(entry, "expires_at_ms", now);
            if (validId(id) && expires > now) {
                fieldStudy.put(
                    id,
                    new FieldStudyKnowledge(readInt(entry, "progress_units", 0), expires)
                );
            }
        }
        data.clearAndLoadFieldStudyKnowledge(fieldStudy, now);

        Map<String, KillTokenBucket> buckets = new LinkedHashMap<>();
        ListTag bucketNbt = root.getList("kill_buckets", Tag.TAG_COMPOUND);
        // Up to 512 buckets are read. A missing token count defaults to 20_000 thousandths, and a
        // refill time in the future is pulled back to now.
        for (int i = 0; i < Math.min(bucketNbt.size(), 512); i++) {
            CompoundTag entry = bucketNbt.getCompound(i);
            String id = entry.getString("entity_type");
            if (validBucketId(id)) {
                buckets.put(id, new KillTokenBucket(
                    readLong(entry, "tokens_milli", 20_000L),
                    Math.min(now, readLong(entry, "last_refill_ms", 0L))
                ));
            }
        }
        data.clearAndLoadTokenBuckets(buckets);

        CompoundTag mining = root.getCompound("mining_anti_farm");
        Map<String, Integer> miningTypes = new LinkedHashMap<>();
        ListTag typesNbt = mining.getList("types", Tag.TAG_COMPOUND);
        // Only the first 64 block entries are read, and a later duplicate block id overwrites an
        // earlier one.
        for (int i = 0; i < Math.min(64, typesNbt.size()); i++) {
            CompoundTag entry = typesNbt.getCompound(i);
            String id = entry.getString("block");
            if (validId(id)) miningTypes.put(id, readInt(entry, "count", 0));
        }
        data.loadMiningWindow(
            pastTimestamp(mining, "window_start_ms", now),
            readLong(mining, "awarded_tenths", 0L),
            miningTypes
        );
    }

    /**
     * Each entry stores the source id, the amount in tenths and the time, which readRecent
     * validates on the way back.
     */
    private static ListTag writeRecent(java.util.List<RecentProgress> recent) {
        ListTag list = new ListTag();
        for (RecentProgress source : recent) {
            CompoundTag entry = new CompoundTag();
            entry.putString("source", source.getSourceId());
            entry.putLong("amount_tenths", source.getAmountTenths());
            entry.putLong("time_ms", source.getEpochMillis());
            list.add(entry);
        }
        return list;
    }

    /**
     * Reads at most 12 entries and skips any with an invalid source id. A timestamp later than the
     * current clock is stored as 0.
     */
    private static java.util.List<RecentProgress> readRecent(CompoundTag root, String key) {
        java.util.List<RecentProgress> result = new java.util.ArrayList<>();
        ListTag list = root.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(list.size(), 12); i++) {
            CompoundTag entry = list.getCompound(i);
            String source = entry.getString("source");
            if (validId(source)) {
                long time = readLong(entry, "time_ms", 0L);
                result.add(new RecentProgress(source, readLong(entry, "amount_tenths", 0L), time > System.currentTimeMillis() ? 0L : time));
            }
        }
        return result;
    }

    /**
     * Accepts any numeric tag type and floors negatives to 0, so -5 loads as 0. The fallback is
     * used only when the key is missing or not numeric.
     */
    private static long readLong(CompoundTag nbt, String key, long fallback) {
        return nbt.contains(key, Tag.TAG_ANY_NUMERIC) ? Math.max(0L, nbt.getLong(key)) : fallback;
    }

    /**
     * Reads the value as a long and saturates it to int range, so 3_000_000_000 becomes
     * Integer.MAX_VALUE. Unlike readLong, it keeps negative values.
     */
    private static int readInt(CompoundTag nbt, String key, int fallback) {
        if (!nbt.contains(key, Tag.TAG_ANY_NUMERIC)) return fallback;
        long raw = nbt.getLong(key);
        return raw > Integer.MAX_VALUE ? Integer.MAX_VALUE : raw < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) raw;
    }

    /**
     * An id must be non-empty, at most MAX_ID_LENGTH characters, and accepted by
     * ResourceLocation.tryParse.
     */
    private static boolean validId(String id) {
        return id != null
            && !id.isEmpty()
            && id.length() <= MAX_ID_LENGTH
            && ResourceLocation.tryParse(id) != null;
    }

    /**
     * Same checks as validId, but with the longer MAX_BUCKET_ID_LENGTH limit.
     */
    private static boolean validBucketId(String id) {
        return id != null
            && !id.isEmpty()
            && id.length() <= MAX_BUCKET_ID_LENGTH
            && ResourceLocation.tryParse(id) != null;
    }

    /**
     * Example with now = 1_000_000: 1_030_000 clamps to 1_000_000, 1_070_000 becomes 0, and
     * 400_000 stays as stored.
     */
    private static long pastTimestamp(CompoundTag nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 60_000L ? 0L : Math.min(value, now);
    }

    /**
     * Future values are kept up to seven days ahead of now; beyond that they become 0. Past values
     * stay as stored.
     */
    private static long pastOrFutureTimestamp(CompoundTag nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 7L * 24L * 60L * 60L * 1_000L ? 0L : value;
    }

    /**
     * Negative inputs count as 0, and the sum stops at Integer.MAX_VALUE, so 2_000_000_000 plus
     * 500_000_000 gives Integer.MAX_VALUE.
     */
    private static int saturatedSum(int... values) {
        long sum = 0L;
        for (int value : values) {
            sum += Math.max(0, value);
            if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) sum;
    }

    /**
     * Writes the tag uncompressed. An oversized result or an IOException gives an empty array,
     * which callers treat as no backup.
     */
    private static byte[] encodeBackup(CompoundTag root) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            NbtIo.write(root, output);
            // Closing flushes the data stream, so toByteArray sees every byte written.
            output.close();
            byte[] result = bytes.toByteArray();
            return result.length <= MAX_BACKUP_BYTES ? result : new byte[0];
        } catch (IOException ignored) {
            return new byte[0];
        }
    }

    /**
     * Returns null for an empty, oversized or unreadable backup. The NbtAccounter limits how much
     * the read may take in, and runtime errors from malformed bytes are caught as well.
     */
    private static CompoundTag decodeBackup(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BACKUP_BYTES) {
            return null;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            CompoundTag result = NbtIo.read(
                input,
                net.minecraft.nbt.NbtAccounter.create(MAX_BACKUP_BYTES)
            );
            input.close();
            return result;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
