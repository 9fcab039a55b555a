/*
 * Converts a player's progression state between PlayerProgressData and a compound NBT tree stamped
 * as schema version 9, so write and read must stay in step key by key. write either builds a full
 * schema-9 tree or, for data quarantined from a newer schema, returns the preserved original tree.
 * read quarantines trees above version 9 as a byte backup and returns. For older trees it keeps a
 * backup before migrating experience and legacy ids. It then bounds what it loads: list lengths
 * are capped, ids are checked as resource locations, negative longs become zero and timestamps too
 * far ahead are reset. The class holds no mutable state; its limits are the static constants.
 */
package com.pelnera.levelingsystem.forge1201.capability;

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
import net.minecraft.resources.ResourceLocation;

public final class ProgressNbtCodec {
    /**
     * Longest accepted id string for notified passives, recent sources, field-study entries and
     * mining blocks; kill-bucket ids use the longer MAX_BUCKET_ID_LENGTH instead.
     */
    private static final int MAX_ID_LENGTH = 128;
    private static final int MAX_BUCKET_ID_LENGTH = 256;
    /**
     * Level used to compute the ceiling for loaded player and mastery experience, and the aptitude
     * load cap whenever observed entitlement rules are present.
     */
    private static final int MAX_SUPPORTED_LEVEL_CAP = 1000;
    /**
     * Largest schema backup kept, 1,048,576 bytes; it is checked when encoding, when decoding and
     * when a persisted backup is carried forward.
     */
    private static final int MAX_BACKUP_BYTES = 1024 * 1024;

    private ProgressNbtCodec() {
    }

    /**
     * Builds the tree that read expects; every key written here has a matching reader in read, so
     * adding or renaming one requires changing both.
     */
    public static CompoundTag write(PlayerProgressData data) {
        // Data loaded from a newer schema is not re-encoded, so fields this version cannot model
        // are not lost: the saved original tree is returned as is.
        if (data.isFutureSchemaQuarantined()) {
            CompoundTag preserved = decodeBackup(data.copyQuarantinedBackup());
            if (preserved != null) {
                return preserved;
            }
            // The backup was empty, oversized or unreadable, so only the schema number is kept.
            // That number is still above 9, so the next read quarantines again instead of loading
            // defaults.
            CompoundTag quarantineMarker = new CompoundTag();
            quarantineMarker.m_128405_("schema_version", data.getQuarantinedFutureSchema());
            quarantineMarker.m_128379_("quarantined_backup_omitted", true);
            return quarantineMarker;
        }
        CompoundTag root = new CompoundTag();
        // read treats 9 as the current version; trees below it are migrated and trees above it are
        // quarantined.
        root.m_128405_("schema_version", 9);
        root.m_128356_("revision", data.getRevision());
        root.m_128356_("player_experience", data.getPlayerExperience());
        root.m_128405_("earned_entitlement", data.getEarnedEntitlement());
        root.m_128405_("entitlement_rules_offset", data.getEntitlementRulesOffset());
        root.m_128405_("observed_player_cap", data.getObservedPlayerCap());
        root.m_128405_("observed_aptitude_cap", data.getObservedAptitudeCap());
        root.m_128405_("observed_aptitude_budget", data.getObservedAptitudeBudget());
        // Empty backups and ones over the size limit are dropped, so the key is absent and read
        // then stores an empty backup.
        byte[] migrationBackup = data.copyMigrationBackup();
        if (migrationBackup.length > 0 && migrationBackup.length <= MAX_BACKUP_BYTES) {
            root.m_128382_("schema_migration_backup", migrationBackup);
        }
        CompoundTag aptitudes = new CompoundTag();
        // Aptitude ids are written as compound keys; read only looks up the ids in
        // AptitudeIds.ALL, so any other key written here is ignored on load.
        for (Map.Entry<String, Integer> allocation : data.getAllocation().asMap().entrySet()) {
            aptitudes.m_128405_(allocation.getKey(), allocation.getValue());
        }
        root.m_128365_("aptitudes", aptitudes);
        CompoundTag masteries = new CompoundTag();
        for (Map.Entry<String, Long> entry : data.copyMasteryExperienceTenths().entrySet()) {
            masteries.m_128356_(entry.getKey(), entry.getValue());
        }
        root.m_128365_("masteries_tenths", masteries);
        root.m_128356_("survival_streak_seconds", data.getSurvivalStreakSeconds());
        root.m_128356_("survival_eligible_seconds", data.getSurvivalEligibleSeconds());
        root.m_128356_("last_activity_ms", data.getLastActivityEpochMillis());
        root.m_128356_("last_danger_ms", data.getLastDangerEpochMillis());
        root.m_128356_("last_combat_ms", data.getLastCombatEpochMillis());
        root.m_128356_("last_paid_respec_ms", data.getLastPaidRespecEpochMillis());
        root.m_128365_("recent_player", writeRecent(data.copyRecentPlayer()));
        root.m_128365_("recent_mastery", writeRecent(data.copyRecentMastery()));
        ListTag notified = new ListTag();
        for (String id : data.copyNotifiedPassives()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", id);
            notified.add(entry);
        }
        root.m_128365_("notified_passives", notified);
        // Only entries whose value is exactly FALSE are saved; true and null values are skipped.
        ListTag masteryToggles = new ListTag();
        for (Map.Entry<String, Boolean> toggle : data.copyMasteryPassiveEnabled().entrySet()) {
            if (!Boolean.FALSE.equals(toggle.getValue())) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", toggle.getKey());
            entry.m_128379_("enabled", false);
            masteryToggles.add(entry);
        }
        root.m_128365_("mastery_passive_toggles", masteryToggles);
        // Each aptitude passive level is saved together with its toggle. A passive with no toggle
        // entry is written as enabled.
        ListTag aptitudePassives = new ListTag();
        Map<String, Boolean> passiveToggles = data.copyAptitudePassiveEnabled();
        for (Map.Entry<String, Integer> passive : data.copyAptitudePassiveLevels().entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", passive.getKey());
            entry.m_128405_("level", passive.getValue());
            entry.m_128379_("enabled",
                    passiveToggles.getOrDefault(passive.getKey(), Boolean.TRUE));
            aptitudePassives.add(entry);
        }
        root.m_128365_("aptitude_passives", aptitudePassives);
        root.m_128356_("scholar_xp_remainder_millionths",
                data.getScholarExperienceRemainderMillionths());
        root.m_128356_("last_reserves_next_available_ms",
                data.getLastReservesNextAvailableEpochMillis());
        root.m_128379_("last_reserves_armed", data.isLastReservesArmed());
        root.m_128356_("lucky_recovery_next_available_ms",
                data.getLuckyRecoveryNextAvailableEpochMillis());
        root.m_128356_("turning_point_next_available_ms",
                data.getTurningPointNextAvailableEpochMillis());
        root.m_128356_("overconfidence_active_until_ms",
                data.getOverconfidenceActiveUntilEpochMillis());
        root.m_128356_("overconfidence_next_available_ms",
                data.getOverconfidenceNextAvailableEpochMillis());
        CompoundTag memory = new CompoundTag();
        memory.m_128405_("total_experience", data.getMemoryPendingTotalExperience());
        memory.m_128405_("dropped_experience", data.getMemoryPendingDroppedExperience());
        memory.m_128405_("passive_level", data.getMemoryPendingPassiveLevel());
        root.m_128365_("memory_pending_death", memory);
        // The cooldown, crash, afterglow, prompt and threshold fields are always saved. The
        // emergency target block is added only while the state is active, and read uses the
        // presence of "target" to decide which branch to take.
        LimitBreakerSavedState limit = data.limitBreaker();
        CompoundTag limitNbt = new CompoundTag();
        limitNbt.m_128356_("cooldown_until_ms", limit.getCooldownUntilMillis());
        limitNbt.m_128356_("crash_until_ms", limit.getCrashUntilMillis());
        limitNbt.m_128356_("afterglow_until_ms", limit.getAfterglowUntilMillis());
        limitNbt.m_128356_("prompt_lockout_until_ms", limit.getPromptLockoutUntilMillis());
        limitNbt.m_128379_("threshold_armed", limit.isThresholdArmed());
        // "last_level" is always written, so the passive level survives even when the active
        // block, with its own "level", is absent.
        limitNbt.m_128405_("last_level", limit.getPassiveLevel());
        if (limit.isActive()) {
            limitNbt.m_128362_("target", limit.getTargetId());
            limitNbt.m_128359_("dimension", limit.getTargetDimension());
            limitNbt.m_128359_("target_type", limit.getTargetType().name());
            limitNbt.m_128405_("level", limit.getPassiveLevel());
            limitNbt.m_128405_("remaining_ticks", limit.getRemainingTicks());
            limitNbt.m_128347_("damage_dealt", limit.getDamageDealt());
            limitNbt.m_128347_("damage_received", limit.getDamageReceived());
            limitNbt.m_128347_("target_damage_total", limit.getTotalTargetDamage());
            limitNbt.m_128347_("shield", limit.getShield());
            limitNbt.m_128379_("final_blow", limit.isFinalBlow());
            CompoundTag mastery = new CompoundTag();
            for (Map.Entry<String, Long> entry : limit.copyMasteryTenths().entrySet()) {
                mastery.m_128356_(entry.getKey(), entry.getValue());
            }
            limitNbt.m_128365_("mastery_tenths", mastery);
        }
        ListTag pvpLocks = new ListTag();
        // The current time is passed to the copy, so the result depends on the moment of saving;
        // read also drops lockouts whose end time has passed.
        for (Map.Entry<UUID, Long> entry : limit.copyPvpRewardLockouts(System.currentTimeMillis())
                .entrySet()) {
            CompoundTag lock = new CompoundTag();
            lock.m_128362_("target", entry.getKey());
            lock.m_128356_("until_ms", entry.getValue());
            pvpLocks.add(lock);
        }
        limitNbt.m_128365_("pvp_reward_lockouts", pvpLocks);
        root.m_128365_("limit_breaker", limitNbt);
        ListTag fieldStudy = new ListTag();
        // The current time is passed in here as well, matching read, which keeps only entries that
        // expire after the load time.
        for (Map.Entry<String, FieldStudyKnowledge> entry : data
                .copyFieldStudyKnowledge(System.currentTimeMillis()).entrySet()) {
            CompoundTag knowledge = new CompoundTag();
            knowledge.m_128359_("entity_type", entry.getKey());
            knowledge.m_128405_("progress_units", entry.getValue().getProgressUnits());
            knowledge.m_128356_("expires_at_ms", entry.getValue().getExpiresAtEpochMillis());
            fieldStudy.add(knowledge);
        }
        root.m_128365_("field_study_knowledge", fieldStudy);
        // Token counts are in thousandths; read defaults a missing count to 20,000, that is 20
        // whole tokens.
        ListTag buckets = new ListTag();
        for (Map.Entry<String, KillTokenBucket> entry : data.copyTokenBuckets().entrySet()) {
            CompoundTag bucket = new CompoundTag();
            bucket.m_128359_("entity_type", entry.getKey());
            bucket.m_128356_("tokens_milli", entry.getValue().getTokensMilli());
            bucket.m_128356_("last_refill_ms", entry.getValue().getLastRefillMillis());
            buckets.add(bucket);
        }
        root.m_128365_("kill_buckets", buckets);
        // The mining window start, awarded tenths and per-block counts are nested under one
        // compound; read restores all three through a single loadMiningWindow call.
        CompoundTag mining = new CompoundTag();
        mining.m_128356_("window_start_ms", data.getMiningWindowStartMillis());
        mining.m_128356_("awarded_tenths", data.getMiningWindowAwardTenths());
        ListTag miningTypes = new ListTag();
        for (Map.Entry<String, Integer> entry : data.copyMiningTypeCounts().entrySet()) {
            CompoundTag type = new CompoundTag();
            type.m_128359_("block", entry.getKey());
            type.m_128405_("count", entry.getValue());
            miningTypes.add(type);
        }
        mining.m_128365_("types", miningTypes);
        root.m_128365_("mining_anti_farm", mining);
        return root;
    }

    /**
     * Convenience overload that passes 50 and 30 as the configured player and mastery caps; these
     * two values only affect the legacy experience migration.
     */
    public static void read(PlayerProgressData data, CompoundTag root, int aptitudeCap) {
        read(data, root, aptitudeCap, 50, 30);
    }

    /**
     * Overwrites each section of data from root. The caps feed the legacy experience migration,
     * and aptitudeCap also bounds allocation when no observed aptitude cap was saved.
     */
    public static void read(PlayerProgressData data, CompoundTag root, int aptitudeCap,
            int configuredPlayerCap, int configuredMasteryCap) {
        // A null tree leaves data untouched; it is not reset.
        if (root == null) {
            return;
        }
        // A missing version counts as 1, the oldest layout, and negative or zero values are raised
        // to 1, so the rename and merge steps for schema 1 apply.
        int rawSchema = readInt(root, "schema_version", 1);
        if (rawSchema < 1) {
            rawSchema = 1;
        }
        // Returns before any field is set, so the rest of data keeps whatever it held; write later
        // returns this backup instead of a schema-9 tree.
        if (rawSchema > 9) {
            data.quarantineFutureSchema(rawSchema, encodeBackup(root));
            return;
        }
        // The backup is taken from the raw tree before any migration, so older data can be
        // recovered. At version 9 an existing backup is carried forward only if it is within the
        // size limit.
        if (rawSchema < 9) {
            data.setMigrationBackup(encodeBackup(root));
        } else if (root.m_128425_("schema_migration_backup", 7)) {
            byte[] persistedBackup = root.m_128463_("schema_migration_backup");
            data.setMigrationBackup(persistedBackup.length <= MAX_BACKUP_BYTES
                    ? persistedBackup : new byte[0]);
        } else {
            data.setMigrationBackup(new byte[0]);
        }
        // From here on the data counts as current, and the next write produces schema 9.
        data.setSchemaVersion(9);
        data.setRevision(readLong(root, "revision", 0L));
        // Ceiling on stored experience: the cumulative requirement at level 1000 with a cap of
        // 1000. Values above it are clamped after migration.
        long playerMaximum = ProgressionCurves.cumulativePlayerRequirement(
                MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP);
        long playerExperience = readLong(root, "player_experience", 0L);
        // Schemas 1 to 6 use the oldest curve conversion, 7 and 8 use the conversion from the
        // previous curve, and 9 is loaded unchanged.
        if (rawSchema < 7) {
            playerExperience = LegacyProgressionMigration.playerExperience(playerExperience,
                    configuredPlayerCap, BalanceParameters.get());
        } else if (rawSchema < 9) {
            playerExperience = LegacyProgressionMigration.playerExperienceFromPrevious(
                    playerExperience, configuredPlayerCap, BalanceParameters.get());
        }
        data.setPlayerExperience(Math.min(playerMaximum, playerExperience));
        data.setEarnedEntitlement(readInt(root, "earned_entitlement", 0));
        data.setEntitlementRulesOffset(readInt(root, "entitlement_rules_offset", 0));
        // The observed aptitude cap is kept in a local because it also decides the allocation load
        // cap below.
        int observedAptitudeCap = readInt(root, "observed_aptitude_cap", 0);
        data.setObservedEntitlementRules(readInt(root, "observed_player_cap", 0),
                observedAptitudeCap,
                readInt(root, "observed_aptitude_budget", 0));
        Map<String, Integer> allocation = new LinkedHashMap<>();
        CompoundTag aptitudes = root.m_128469_("aptitudes");
        // Schema 1 stored finer-grained aptitudes. Hp and def carry over, the three dex parts and
        // the two int parts are summed into single entries, and luck starts at zero.
        if (rawSchema < 2) {
            allocation.put("solslevelingsystem:hp", readInt(aptitudes, "solslevelingsystem:hp", 0));
            allocation.put("solslevelingsystem:def", readInt(aptitudes, "solslevelingsystem:def", 0));
            // Example: agility 3, acrobatics 4 and leaping 5 give dex 12; a negative part counts
            // as 0, and the sum stops at Integer.MAX_VALUE.
            allocation.put("solslevelingsystem:dex", saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:dex/agility", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/acrobatics", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/leaping", 0)));
            allocation.put("solslevelingsystem:int/scholar", saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:int/potion_mastery", 0),
                    readInt(aptitudes, "solslevelingsystem:int/resolve", 0)));
            allocation.put("solslevelingsystem:luck", 0);
        } else {
            // Only ids listed in AptitudeIds.ALL are read; a missing id loads as 0.
            for (String id : AptitudeIds.ALL) {
                allocation.put(id, readInt(aptitudes, id, 0));
            }
        }
        // With an observed aptitude cap the load cap is 1000. Otherwise aptitudeCap is clamped to
        // 1..1000: 0 gives 1, 40 stays 40 and 2000 gives 1000.
        int allocationLoadCap = observedAptitudeCap > 0 ? MAX_SUPPORTED_LEVEL_CAP
                : Math.max(1, Math.min(MAX_SUPPORTED_LEVEL_CAP, aptitudeCap));
        data.setAllocation(AptitudeAllocation.sanitized(allocation, allocationLoadCap),
                allocationLoadCap);
        CompoundTag masteries = root.m_128469_("masteries_tenths");
        long masteryMaximum = MasteryRules.cumulativeRequirementTenths(
                MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP);
        // Each known mastery is set, including ones absent from the tree, which load as 0; unknown
        // keys in the compound are ignored.
        for (String id : MasteryIds.ALL) {
            long masteryExperience = readLong(masteries, id, 0L);
            if (rawSchema < 7) {
                masteryExperience = LegacyProgressionMigration.masteryExperienceTenths(
                        masteryExperience, configuredMasteryCap, BalanceParameters.get());
            } else if (rawSchema < 9) {
                masteryExperience = LegacyProgressionMigration.masteryExperienceTenthsFromPrevious(
                        masteryExperience, configuredMasteryCap, BalanceParameters.get());
            }
            data.setMasteryExperienceTenths(id, Math.min(
                    masteryMaximum, masteryExperience));
        }
        data.setSurvivalStreakSeconds(readLong(root, "survival_streak_seconds", 0L));
        data.setSurvivalEligibleSeconds(readLong(root, "survival_eligible_seconds", 0L));
        // A single "now" is used for every time check below, so all sections are judged against
        // the same instant.
        long now = System.currentTimeMillis();
        // Past-only timestamps: a value more than a minute ahead becomes 0 and a smaller future
        // skew is pulled back to now.
        data.setLastActivityEpochMillis(pastTimestamp(root, "last_activity_ms", now));
        data.setLastDangerEpochMillis(pastTimestamp(root, "last_danger_ms", now));
        data.setLastCombatEpochMillis(pastTimestamp(root, "last_combat_ms", now));
        data.setLastPaidRespecEpochMillis(pastTimestamp(root, "last_paid_respec_ms", now));
        data.clearAndLoadRecentPlayer(readRecent(root, "recent_player"));
        data.clearAndLoadRecentMastery(readRecent(root, "recent_mastery"));
        // A set, so duplicate ids and legacy ids renamed to the same current id collapse into one;
        // at most 128 entries are examined.
        Set<String> notified = new LinkedHashSet<>();
        ListTag notifiedNbt = root.m_128437_("notified_passives", 10);
        for (int i = 0; i < Math.min(notifiedNbt.size(), 128); i++) {
            String id = notifiedNbt.m_128728_(i).m_128461_("id");
            if (validId(id)) {
                // Legacy passive ids are mapped to their current ids; both old dex and luck
                // turning-point ids become the dex one.
                if ("solslevelingsystem:vitality/steadfast".equals(id)) {
                    notified.add("solslevelingsystem:def/steadfast");
                } else if ("solslevelingsystem:def/braced_stance".equals(id)) {
                    notified.add("solslevelingsystem:def/last_bastion");
                } else if ("solslevelingsystem:dex/reflexive_step".equals(id)
                        || "solslevelingsystem:luck/turning_point".equals(id)) {
                    notified.add("solslevelingsystem:dex/turning_point");
                } else {
                    notified.add(id);
                }
            }
        }
        data.clearAndLoadNotifiedPassives(notified);
        // Only ids found in PassiveCatalog are kept, from at most 64 entries; a later duplicate id
        // overwrites an earlier one.
        Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
        ListTag masteryToggleNbt = root.m_128437_("mastery_passive_toggles", 10);
        for (int i = 0; i < Math.min(masteryToggleNbt.size(), 64); i++) {
            CompoundTag entry = masteryToggleNbt.m_128728_(i);
            String id = entry.m_128461_("id");
            if (PassiveCatalog.byId(id) != null) {
                masteryPassiveEnabled.put(id, entry.m_128471_("enabled"));
            }
        }
        data.clearAndLoadMasteryPassiveEnabled(masteryPassiveEnabled);
        // currentPassiveIds records ids that appeared under their current name, so legacy entries
        // do not override them; at most 32 entries are read.
        Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
        Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
        Set<String> currentPassiveIds = new LinkedHashSet<>();
        ListTag aptitudePassiveNbt = root.m_128437_("aptitude_passives", 10);
        for (int i = 0; i < Math.min(aptitudePassiveNbt.size(), 32); i++) {
            CompoundTag entry = aptitudePassiveNbt.m_128728_(i);
            String id = entry.m_128461_("id");
            if (AptitudePassiveRules.isKnown(id)) {
                currentPassiveIds.add(id);
                aptitudePassiveLevels.put(id, readInt(entry, "level", 0));
                // A missing enabled flag loads as enabled, matching write's default for passives
                // without a toggle.
                aptitudePassiveEnabled.put(id, !entry.m_128425_("enabled", 1)
                        || entry.m_128471_("enabled"));
            } else if ("solslevelingsystem:vitality/steadfast".equals(id)
                    && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/steadfast")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/steadfast", readInt(entry, "level", 0));
                aptitudePassiveEnabled.put("solslevelingsystem:def/steadfast",
                        !entry.m_128425_("enabled", 1) || entry.m_128471_("enabled"));
            } else if ("solslevelingsystem:def/braced_stance".equals(id)
                    && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/last_bastion")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/last_bastion",
                        readInt(entry, "level", 0));
                aptitudePassiveEnabled.put("solslevelingsystem:def/last_bastion",
                        !entry.m_128425_("enabled", 1) || entry.m_128471_("enabled"));
            } else if (("solslevelingsystem:dex/reflexive_step".equals(id)
                    || "solslevelingsystem:luck/turning_point".equals(id))
                    && !currentPassiveIds.contains("solslevelingsystem:dex/turning_point")) {
                String migrated = "solslevelingsystem:dex/turning_point";
                int incoming = readInt(entry, "level", 0);
                int existing = aptitudePassiveLevels.containsKey(migrated)
                        ? aptitudePassiveLevels.get(migrated) : 0;
                aptitudePassiveLevels.put(migrated, Math.max(existing, incoming));
                boolean incomingEnabled = !entry.m_128425_("enabled", 1)
                        || entry.m_128471_("enabled");
                aptitudePassiveEnabled.put(migrated, aptitudePassiveEnabled.getOrDefault(
                        migrated, Boolean.FALSE) || incomingEnabled);
            }
        }
        data.clearAndLoadAptitudePassives(aptitudePassiveLevels, aptitudePassiveEnabled);
        data.setScholarExperienceRemainderMillionths(
                readLong(root, "scholar_xp_remainder_millionths", 0L));
        // These cooldown and active-until times may lie in the future. Only values more than seven
        // days ahead are reset to 0.
        data.setLastReservesNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "last_reserves_next_available_ms", now));
        // A missing flag loads as armed.
        data.setLastReservesArmed(!root.m_128425_("last_reserves_armed", 1)
                || root.m_128471_("last_reserves_armed"));
        data.setLuckyRecoveryNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "lucky_recovery_next_available_ms", now));
        data.setTurningPointNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "turning_point_next_available_ms", now));
        data.setOverconfidenceActiveUntilEpochMillis(
                pastOrFutureTimestamp(root, "overconfidence_active_until_ms", now));
        data.setOverconfidenceNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "overconfidence_next_available_ms", now));
        // A missing compound loads as zeros for all three pending death values.
        CompoundTag memory = root.m_128469_("memory_pending_death");
        data.recordMemoryDeath(readInt(memory, "total_experience", 0),
                readInt(memory, "dropped_experience", 0),
                readInt(memory, "passive_level", 0));
        CompoundTag limitNbt = root.m_128469_("limit_breaker");
        LimitBreakerSavedState limit = data.limitBreaker();
        // The limit breaker timers use the same seven-day rule, since cooldowns legitimately point
        // ahead of now.
        limit.setCooldownUntilMillis(pastOrFutureTimestamp(limitNbt, "cooldown_until_ms", now));
        limit.setCrashUntilMillis(pastOrFutureTimestamp(limitNbt, "crash_until_ms", now));
        limit.setAfterglowUntilMillis(pastOrFutureTimestamp(limitNbt, "afterglow_until_ms", now));
        limit.setPromptLockoutUntilMillis(
                pastOrFutureTimestamp(limitNbt, "prompt_lockout_until_ms", now));
        // A missing threshold flag loads as armed, as with the reserves flag above.
        limit.setThresholdArmed(!limitNbt.m_128425_("threshold_armed", 1)
                || limitNbt.m_128471_("threshold_armed"));
        limit.setPassiveLevel(readInt(limitNbt, "last_level", 0));
        // Emergency state is cleared on every load, and only the fields below are restored.
        limit.clearEmergency();
        // Only positive mastery amounts are passed to loadActive; zero and clamped negative values
        // are left out.
        Map<String, Long> limitMastery = new LinkedHashMap<>();
        CompoundTag limitMasteryNbt = limitNbt.m_128469_("mastery_tenths");
        for (String id : MasteryIds.ALL) {
            long amount = readLong(limitMasteryNbt, id, 0L);
            if (amount > 0L) {
                limitMastery.put(id, amount);
            }
        }
        // The presence of "target" marks a saved active state, since write adds it only then;
        // without it the active state is cleared.
        if (limitNbt.m_128403_("target")) {
            LimitBreakerRules.TargetType type = null;
            // An unknown or missing target type name leaves type null, and loadActive receives
            // that null.
            try {
                type = LimitBreakerRules.TargetType.valueOf(limitNbt.m_128461_("target_type"));
            } catch (IllegalArgumentException ignored) {
            }
            limit.loadActive(limitNbt.m_128342_("target"), limitNbt.m_128461_("dimension"), type,
                    readInt(limitNbt, "level", 0), readInt(limitNbt, "remaining_ticks", 0),
                    limitNbt.m_128459_("damage_dealt"), limitNbt.m_128459_("damage_received"),
                    limitNbt.m_128459_("target_damage_total"), limitNbt.m_128459_("shield"),
                    limitNbt.m_128471_("final_blow"), limitMastery);
        } else {
            limit.clearActive();
        }
        // At most 32 lockouts are read; entries without a target, with an end time already past,
        // or reset by the seven-day rule are skipped.
        Map<UUID, Long> pvpLocks = new LinkedHashMap<>();
        ListTag pvpLockNbt = limitNbt.m_128437_("pvp_reward_lockouts", 10);
        for (int index = 0; index < Math.min(pvpLockNbt.size(), 32); index++) {
            CompoundTag lock = pvpLockNbt.m_128728_(index);
            if (lock.m_128403_("target")) {
                long until = pastOrFutureTimestamp(lock, "until_ms", now);
                if (until > now) {
                    pvpLocks.put(lock.m_128342_("target"), until);
                }
            }
        }
        limit.loadPvpRewardLockouts(pvpLocks, now);
        // Only valid ids whose expiry is still after now are kept, from at most 64 entries.
        Map<String, FieldStudyKnowledge> fieldStudy = new LinkedHashMap<>();
        ListTag fieldStudyNbt = root.m_128437_("field_study_knowledge", 10);
        for (int i = 0; i < Math.min(fieldStudyNbt.size(), 64); i++) {
            CompoundTag entry = fieldStudyNbt.m_128728_(i);
            String id = entry.m_128461_("entity_type");
            long expires = pastOrFutureTimestamp(entry, "expires_at_ms", now);
            if (validId(id) && expires > now) {
                fieldStudy.put(id, new FieldStudyKnowledge(
                        readInt(entry, "progress_units", 0), expires));
            }
        }
        data.clearAndLoadFieldStudyKnowledge(fieldStudy, now);
        // Up to 512 buckets load. The refill time is clamped to now so refill never starts in the
        // future, and a missing token count starts at 20,000.
        Map<String, KillTokenBucket> buckets = new LinkedHashMap<>();
        ListTag bucketNbt = root.m_128437_("kill_buckets", 10);
        for (int i = 0; i < Math.min(bucketNbt.size(), 512); i++) {
            CompoundTag entry = bucketNbt.m_128728_(i);
            String id = entry.m_128461_("entity_type");
            if (validBucketId(id)) {
                buckets.put(id, new KillTokenBucket(
                        readLong(entry, "tokens_milli", 20_000L),
                        Math.min(now, readLong(entry, "last_refill_ms", 0L))));
            }
        }
        data.clearAndLoadTokenBuckets(buckets);
        // Block ids must be valid and at most 64 entries are read; the window start uses the
        // past-only timestamp rule.
        CompoundTag mining = root.m_128469_("mining_anti_farm");
        Map<String, Integer> miningTypes = new LinkedHashMap<>();
        ListTag typesNbt = mining.m_128437_("types", 10);
        for (int i = 0; i < Math.min(64, typesNbt.size()); i++) {
            CompoundTag entry = typesNbt.m_128728_(i);
            String id = entry.m_128461_("block");
            if (validId(id)) {
                miningTypes.put(id, readInt(entry, "count", 0));
            }
        }
        data.loadMiningWindow(pastTimestamp(mining, "window_start_ms", now),
                readLong(mining, "awarded_tenths", 0L), miningTypes);
    }

    /**
     * Each entry stores its source id, amount in tenths and time; readRecent reads these same
     * three keys back.
     */
    private static ListTag writeRecent(List<RecentProgress> recent) {
        ListTag list = new ListTag();
        for (RecentProgress source : recent) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("source", source.getSourceId());
            entry.m_128356_("amount_tenths", source.getAmountTenths());
            entry.m_128356_("time_ms", source.getEpochMillis());
            list.add(entry);
        }
        return list;
    }

    /**
     * Reads at most 12 entries and skips invalid source ids. A time later than the current clock
     * loads as 0.
     */
    private static List<RecentProgress> readRecent(CompoundTag root, String key) {
        List<RecentProgress> result = new ArrayList<>();
        ListTag list = root.m_128437_(key, 10);
        for (int i = 0; i < Math.min(list.size(), 12); i++) {
            CompoundTag entry = list.m_128728_(i);
            String source = entry.m_128461_("source");
            if (validId(source)) {
                long time = readLong(entry, "time_ms", 0L);
                result.add(new RecentProgress(source, readLong(entry, "amount_tenths", 0L),
                        time > System.currentTimeMillis() ? 0L : time));
            }
        }
        return result;
    }

    /**
     * Returns the fallback when the key check fails; otherwise it reads the value as a long and
     * clamps negatives to 0, so a stored -5 loads as 0.
     */
    private static long readLong(CompoundTag nbt, String key, long fallback) {
        return nbt.m_128425_(key, 99) ? Math.max(0L, nbt.m_128454_(key)) : fallback;
    }

    /**
     * Reads the value as a long and saturates it to the int range instead of truncating:
     * 3,000,000,000 becomes Integer.MAX_VALUE. Unlike readLong, negatives within int range are
     * kept.
     */
    private static int readInt(CompoundTag nbt, String key, int fallback) {
        if (!nbt.m_128425_(key, 99)) {
            return fallback;
        }
        long raw = nbt.m_128454_(key);
        return raw > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : raw < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) raw;
    }

    /**
     * An id must be non-null, non-empty, at most 128 characters and accepted by the
     * ResourceLocation parse check.
     */
    private static boolean validId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH
                && ResourceLocation.m_135820_(id) != null;
    }

    /**
     * Same checks as validId, but with the 256-character limit used for kill-bucket keys.
     */
    private static boolean validBucketId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_BUCKET_ID_LENGTH
                && ResourceLocation.m_135820_(id) != null;
    }

    /**
     * Example with now = 1,000,000: 1,030,000 becomes 1,000,000, 1,070,000 becomes 0 and 900,000
     * stays; negatives are already 0 from readLong.
     */
    private static long pastTimestamp(CompoundTag nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 60_000L ? 0L : Math.min(value, now);
    }

    /**
     * The limit is now plus 604,800,000 ms, seven days. Anything beyond becomes 0, while past
     * values and nearer future values are kept.
     */
    private static long pastOrFutureTimestamp(CompoundTag nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 7L * 24L * 60L * 60L * 1_000L ? 0L : value;
    }

    /**
     * Sums in a long with negatives treated as 0, returning Integer.MAX_VALUE as soon as the total
     * reaches it, so int overflow cannot happen.
     */
    private static int saturatedSum(int... values) {
        long sum = 0L;
        for (int value : values) {
            sum += Math.max(0, value);
            if (sum >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) sum;
    }

    /**
     * Serializes the whole tree to bytes. A result over the size limit or a write failure gives an
     * empty array, which write then treats as no backup.
     */
    private static byte[] encodeBackup(CompoundTag root) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            NbtIo.m_128941_(root, output);
            output.close();
            byte[] result = bytes.toByteArray();
            return result.length <= MAX_BACKUP_BYTES ? result : new byte[0];
        } catch (IOException exception) {
            return new byte[0];
        }
    }

    /**
     * Returns null for a null, empty, oversized or unreadable backup, so write falls back to the
     * quarantine marker.
     */
    private static CompoundTag decodeBackup(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BACKUP_BYTES) {
            return null;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            // The accounter is given the same byte limit, so reading the backup is also bounded by
            // MAX_BACKUP_BYTES.
            CompoundTag result = NbtIo.m_128934_(input, new NbtAccounter(MAX_BACKUP_BYTES));
            input.close();
            return result;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
