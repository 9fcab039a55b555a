/*
 * Converts a player's progress record to and from an NBT compound. write copies each field of
 * PlayerProgressData into named tags under schema 9. If the record holds a save from a newer
 * schema, write instead returns that saved compound, or a marker when it cannot be decoded. read
 * reverses this: it checks schema_version first, quarantines anything above 9, backs up and
 * converts saves below 9, then loads each section through helpers that bound list lengths, reject
 * malformed ids and drop implausible timestamps. encodeBackup and decodeBackup share one byte
 * limit, so a backup stored by read can be written back by write.
 */
package com.pelnera.levelingsystem.forge1165.capability;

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

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.Constants;

/**
 * 進捗データと CompoundNBT の変換。save format は unknown field をそのまま温存しない。
 * 負値・過大値・未知 aptitude は安全な形に丸め込み、永続負荷だけが急上昇しないようにする。
 */
public final class ProgressNbtCodec {
    /**
     * Length limit for ids checked by validId: recent-progress sources, notified passives, field
     * study entity types and mining block ids.
     */
    private static final int MAX_ID_LENGTH = 128;
    /**
     * Kill bucket ids get a wider limit than other ids; validBucketId is the only user.
     */
    private static final int MAX_BUCKET_ID_LENGTH = 256;
    /**
     * Level ceiling used to derive hard maxima for player and mastery experience. It is also the
     * aptitude load cap once an observed aptitude cap has been saved.
     */
    private static final int MAX_SUPPORTED_LEVEL_CAP = 1000;
    /**
     * 1024 * 1024 = 1,048,576 bytes. This bounds encoded backups, persisted backups read back, and
     * the NBTSizeTracker used when decoding.
     */
    private static final int MAX_BACKUP_BYTES = 1024 * 1024;

    private ProgressNbtCodec() { }

    /**
     * Builds a fresh compound on every call, so tags not produced here are never carried over from
     * an earlier load. The quarantine branch returns before any field of data is read.
     */
    public static CompoundNBT write(PlayerProgressData data) {
        if (data.isFutureSchemaQuarantined()) {
            // decodeBackup returns null for an empty, oversized or unparseable backup, and only
            // then is the marker used.
            CompoundNBT preserved = decodeBackup(data.copyQuarantinedBackup());
            if (preserved != null) return preserved;
            // The marker keeps the newer schema number, so reading it again takes the quarantine
            // branch of read rather than loading an almost empty record.
            CompoundNBT quarantineMarker = new CompoundNBT();
            quarantineMarker.func_74768_a("schema_version", data.getQuarantinedFutureSchema());
            quarantineMarker.func_74757_a("quarantined_backup_omitted", true);
            return quarantineMarker;
        }

        CompoundNBT root = new CompoundNBT();
        // Always 9, the one schema read loads without converting experience values.
        root.func_74768_a("schema_version", 9);
        root.func_74772_a("revision", data.getRevision());
        root.func_74772_a("player_experience", data.getPlayerExperience());
        root.func_74768_a("earned_entitlement", data.getEarnedEntitlement());
        root.func_74768_a("entitlement_rules_offset", data.getEntitlementRulesOffset());
        root.func_74768_a("observed_player_cap", data.getObservedPlayerCap());
        root.func_74768_a("observed_aptitude_cap", data.getObservedAptitudeCap());
        root.func_74768_a("observed_aptitude_budget", data.getObservedAptitudeBudget());
        byte[] migrationBackup = data.copyMigrationBackup();
        // An empty array means no backup, so no tag is written. Arrays over the limit are also
        // left out. read restores this tag only for schema 9 saves.
        if (migrationBackup.length > 0 && migrationBackup.length <= MAX_BACKUP_BYTES) {
            root.func_74773_a("schema_migration_backup", migrationBackup);
        }

        CompoundNBT aptitudes = new CompoundNBT();
        // Keyed by aptitude id. read only looks up the ids in AptitudeIds.ALL, so any other key
        // written here is not read back.
        for (Map.Entry<String, Integer> entry : data.getAllocation().asMap().entrySet()) {
            aptitudes.func_74768_a(entry.getKey(), entry.getValue());
        }
        root.func_218657_a("aptitudes", aptitudes);

        CompoundNBT masteries = new CompoundNBT();
        // Values are mastery experience in tenths. As with aptitudes, read only reads back ids
        // listed in MasteryIds.ALL.
        for (Map.Entry<String, Long> entry : data.copyMasteryExperienceTenths().entrySet()) {
            masteries.func_74772_a(entry.getKey(), entry.getValue());
        }
        root.func_218657_a("masteries_tenths", masteries);

        root.func_74772_a("survival_streak_seconds", data.getSurvivalStreakSeconds());
        root.func_74772_a("survival_eligible_seconds", data.getSurvivalEligibleSeconds());
        root.func_74772_a("last_activity_ms", data.getLastActivityEpochMillis());
        root.func_74772_a("last_danger_ms", data.getLastDangerEpochMillis());
        root.func_74772_a("last_combat_ms", data.getLastCombatEpochMillis());
        root.func_74772_a("last_paid_respec_ms", data.getLastPaidRespecEpochMillis());
        // read keeps at most the first 12 entries of each recent list.
        root.func_218657_a("recent_player", writeRecent(data.copyRecentPlayer()));
        root.func_218657_a("recent_mastery", writeRecent(data.copyRecentMastery()));

        // Each id is wrapped in its own compound, because read accepts only a list of compounds
        // and takes the id tag from each.
        ListNBT notified = new ListNBT();
        for (String id : data.copyNotifiedPassives()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("id", id);
            notified.add(entry);
        }
        root.func_218657_a("notified_passives", notified);
        ListNBT masteryToggles = new ListNBT();
        for (Map.Entry<String, Boolean> source : data.copyMasteryPassiveEnabled().entrySet()) {
            // Only disabled toggles are written; a true or null value produces no entry. After a
            // round trip, the loaded map therefore holds only ids with an explicit false.
            if (Boolean.FALSE.equals(source.getValue())) {
                CompoundNBT entry = new CompoundNBT();
                entry.func_74778_a("id", source.getKey());
                entry.func_74757_a("enabled", false);
                masteryToggles.add(entry);
            }
        }
        root.func_218657_a("mastery_passive_toggles", masteryToggles);
        ListNBT aptitudePassives = new ListNBT();
        Map<String, Boolean> passiveToggles = data.copyAptitudePassiveEnabled();
        // Iterates the level map, not the toggle map, so a toggle for an id without a level is not
        // saved. An id with a level but no toggle is saved as enabled.
        for (Map.Entry<String, Integer> source : data.copyAptitudePassiveLevels().entrySet()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("id", source.getKey());
            entry.func_74768_a("level", source.getValue());
            entry.func_74757_a("enabled", passiveToggles.getOrDefault(
                    source.getKey(), Boolean.TRUE));
            aptitudePassives.add(entry);
        }
        root.func_218657_a("aptitude_passives", aptitudePassives);
        root.func_74772_a("scholar_xp_remainder_millionths",
                data.getScholarExperienceRemainderMillionths());
        root.func_74772_a("last_reserves_next_available_ms",
                data.getLastReservesNextAvailableEpochMillis());
        root.func_74757_a("last_reserves_armed", data.isLastReservesArmed());
        root.func_74772_a("lucky_recovery_next_available_ms",
                data.getLuckyRecoveryNextAvailableEpochMillis());
        root.func_74772_a("turning_point_next_available_ms",
                data.getTurningPointNextAvailableEpochMillis());
        root.func_74772_a("overconfidence_active_until_ms",
                data.getOverconfidenceActiveUntilEpochMillis());
        root.func_74772_a("overconfidence_next_available_ms",
                data.getOverconfidenceNextAvailableEpochMillis());
        // read passes these three values back through recordMemoryDeath; when the compound is
        // absent each reads as 0.
        CompoundNBT memory = new CompoundNBT();
        memory.func_74768_a("total_experience", data.getMemoryPendingTotalExperience());
        memory.func_74768_a("dropped_experience", data.getMemoryPendingDroppedExperience());
        memory.func_74768_a("passive_level", data.getMemoryPendingPassiveLevel());
        root.func_218657_a("memory_pending_death", memory);
        LimitBreakerSavedState limit = data.limitBreaker();
        CompoundNBT limitNbt = new CompoundNBT();
        // The timers, threshold flag and last_level are written whether or not an emergency is
        // active.
        limitNbt.func_74772_a("cooldown_until_ms", limit.getCooldownUntilMillis());
        limitNbt.func_74772_a("crash_until_ms", limit.getCrashUntilMillis());
        limitNbt.func_74772_a("afterglow_until_ms", limit.getAfterglowUntilMillis());
        limitNbt.func_74772_a("prompt_lockout_until_ms", limit.getPromptLockoutUntilMillis());
        limitNbt.func_74757_a("threshold_armed", limit.isThresholdArmed());
        limitNbt.func_74768_a("last_level", limit.getPassiveLevel());
        // Active-emergency fields are written only while active. read uses the presence of the
        // target UUID to choose loadActive over clearActive.
        if (limit.isActive()) {
            limitNbt.func_186854_a("target", limit.getTargetId());
            limitNbt.func_74778_a("dimension", limit.getTargetDimension());
            // Stored by enum name; read parses it with valueOf and passes null when the name is
            // unknown.
            limitNbt.func_74778_a("target_type", limit.getTargetType().name());
            limitNbt.func_74768_a("level", limit.getPassiveLevel());
            limitNbt.func_74768_a("remaining_ticks", limit.getRemainingTicks());
            limitNbt.func_74780_a("damage_dealt", limit.getDamageDealt());
            limitNbt.func_74780_a("damage_received", limit.getDamageReceived());
            limitNbt.func_74780_a("target_damage_total", limit.getTotalTargetDamage());
            limitNbt.func_74780_a("shield", limit.getShield());
            limitNbt.func_74757_a("final_blow", limit.isFinalBlow());
            CompoundNBT mastery = new CompoundNBT();
            for (Map.Entry<String, Long> entry : limit.copyMasteryTenths().entrySet()) {
                mastery.func_74772_a(entry.getKey(), entry.getValue());
            }
            limitNbt.func_218657_a("mastery_tenths", mastery);
        }
        ListNBT pvpLocks = new ListNBT();
        // Lockouts are copied as of the current time. read keeps at most 32 and drops any whose
        // end time has already passed.
        for (Map.Entry<UUID, Long> entry : limit.copyPvpRewardLockouts(
                System.currentTimeMillis()).entrySet()) {
            CompoundNBT lock = new CompoundNBT();
            lock.func_186854_a("target", entry.getKey());
            lock.func_74772_a("until_ms", entry.getValue());
            pvpLocks.add(lock);
        }
        limitNbt.func_218657_a("pvp_reward_lockouts", pvpLocks);
        root.func_218657_a("limit_breaker", limitNbt);
        ListNBT fieldStudy = new ListNBT();
        // Copied as of the current time; read drops entries whose expiry is not after its own load
        // time.
        for (Map.Entry<String, FieldStudyKnowledge> source
                : data.copyFieldStudyKnowledge(System.currentTimeMillis()).entrySet()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("entity_type", source.getKey());
            entry.func_74768_a("progress_units", source.getValue().getProgressUnits());
            entry.func_74772_a("expires_at_ms", source.getValue().getExpiresAtEpochMillis());
            fieldStudy.add(entry);
        }
        root.func_218657_a("field_study_knowledge", fieldStudy);

        ListNBT buckets = new ListNBT();
        // read takes at most 512 buckets and substitutes 20000 milli-tokens when tokens_milli is
        // missing.
        for (Map.Entry<String, KillTokenBucket> source : data.copyTokenBuckets().entrySet()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("entity_type", source.getKey());
            entry.func_74772_a("tokens_milli", source.getValue().getTokensMilli());
            entry.func_74772_a("last_refill_ms", source.getValue().getLastRefillMillis());
            buckets.add(entry);
        }
        root.func_218657_a("kill_buckets", buckets);

        // Window start, awarded tenths and per-block counts go in one nested compound; read caps
        // the block list at 64 entries.
        CompoundNBT mining = new CompoundNBT();
        mining.func_74772_a("window_start_ms", data.getMiningWindowStartMillis());
        mining.func_74772_a("awarded_tenths", data.getMiningWindowAwardTenths());
        ListNBT miningTypes = new ListNBT();
        for (Map.Entry<String, Integer> source : data.copyMiningTypeCounts().entrySet()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("block", source.getKey());
            entry.func_74768_a("count", source.getValue());
            miningTypes.add(entry);
        }
        mining.func_218657_a("types", miningTypes);
        root.func_218657_a("mining_anti_farm", mining);
        return root;
    }

    /**
     * Uses a player cap of 50 and a mastery cap of 30. These caps matter only when converting
     * saves with a schema below 9.
     */
    public static void read(PlayerProgressData data, CompoundNBT root, int aptitudeCap) {
        read(data, root, aptitudeCap, 50, 30);
    }

    /**
     * A null root leaves data untouched. The schema decision comes before any setter, so a
     * quarantined save changes nothing but the quarantine state.
     */
    public static void read(PlayerProgressData data, CompoundNBT root, int aptitudeCap,
                            int playerCap, int masteryCap) {
        if (root == null) return;
        // A missing schema reads as 1. Zero or negative values are raised to 1, so -3 loads as
        // schema 1 and gets every conversion.
        int rawSchema = readInt(root, "schema_version", 1);
        if (rawSchema < 1) rawSchema = 1;
        if (rawSchema > 9) {
            // The whole root is encoded as the backup. If encoding fails or exceeds the limit, the
            // backup is empty and write later emits only the marker.
            data.quarantineFutureSchema(rawSchema, encodeBackup(root));
            return;
        }
        if (rawSchema < 9) {
            // The backup holds the input as read, before any conversion below changes it.
            data.setMigrationBackup(encodeBackup(root));
        } else if (root.func_150297_b("schema_migration_backup", Constants.NBT.TAG_BYTE_ARRAY)) {
            byte[] persistedBackup = root.func_74770_j("schema_migration_backup");
            // A persisted backup over the limit is replaced by an empty array rather than kept.
            data.setMigrationBackup(persistedBackup.length <= MAX_BACKUP_BYTES
                    ? persistedBackup : new byte[0]);
        } else {
            data.setMigrationBackup(new byte[0]);
        }
        // Set to 9 whatever was read, so the next write emits the current layout.
        data.setSchemaVersion(9);
        data.setRevision(readLong(root, "revision", 0L));
        // The cumulative requirement at level 1000 with cap 1000 is a fixed ceiling that does not
        // depend on the configured player cap.
        long playerMaximum = ProgressionCurves.cumulativePlayerRequirement(
                MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP);
        long playerExperience = readLong(root, "player_experience", 0L);
        // Schemas 1 to 6 use one conversion and 7 to 8 another, both given the player cap and
        // current balance parameters. Schema 9 values are taken unchanged.
        if (rawSchema < 7) {
            playerExperience = LegacyProgressionMigration.playerExperience(
                    playerExperience, playerCap, BalanceParameters.get());
        } else if (rawSchema < 9) {
            playerExperience = LegacyProgressionMigration.playerExperienceFromPrevious(
                    playerExperience, playerCap, BalanceParameters.get());
        }
        data.setPlayerExperience(Math.min(playerMaximum, playerExperience));
        data.setEarnedEntitlement(readInt(root, "earned_entitlement", 0));
        data.setEntitlementRulesOffset(readInt(root, "entitlement_rules_offset", 0));
        // Held in a local because it also decides the aptitude load cap below.
        int observedAptitudeCap = readInt(root, "observed_aptitude_cap", 0);
        data.setObservedEntitlementRules(readInt(root, "observed_player_cap", 0),
                observedAptitudeCap, readInt(root, "observed_aptitude_budget", 0));

        Map<String, Integer> allocation = new LinkedHashMap<>();
        CompoundNBT aptitudes = root.func_74775_l("aptitudes");
        // The schema 1 layout is remapped. hp and def are copied. Three dex sub-keys are summed
        // into dex, and two int sub-keys into int/scholar. For example, agility 5, acrobatics 3
        // and leaping 2 give dex 10. luck starts at 0, and no other key of the old compound is
        // read.
        if (rawSchema < 2) {
            allocation.put("solslevelingsystem:hp", readInt(aptitudes, "solslevelingsystem:hp", 0));
            allocation.put("solslevelingsystem:def", readInt(aptitudes, "solslevelingsystem:def", 0));
            allocation.put("solslevelingsystem:dex", saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:dex/agility", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/acrobatics", 0),
                    readInt(aptitudes, "solslevelingsystem:dex/leaping", 0)));
            allocation.put("solslevelingsystem:int/scholar", saturatedSum(
                    readInt(aptitudes, "solslevelingsystem:int/potion_mastery", 0),
                    readInt(aptitudes, "solslevelingsystem:int/resolve", 0)));
            allocation.put("solslevelingsystem:luck", 0);
        } else {
            // Each known aptitude id is read, with 0 for a missing one; unknown keys in the
            // compound are ignored.
            for (String id : AptitudeIds.ALL) allocation.put(id, readInt(aptitudes, id, 0));
        }
        // With a positive saved observed aptitude cap, allocations load against 1000. Otherwise
        // the configured cap is forced into 1..1000, so 0 becomes 1 and 5000 becomes 1000.
        int allocationLoadCap = observedAptitudeCap > 0
                ? MAX_SUPPORTED_LEVEL_CAP
                : Math.max(1, Math.min(MAX_SUPPORTED_LEVEL_CAP, aptitudeCap));
        data.setAllocation(AptitudeAllocation.sanitized(allocation, allocationLoadCap),
                allocationLoadCap);

        CompoundNBT masteries = root.func_74775_l("masteries_tenths");
        // Same fixed level-1000 ceiling as for player experience, in tenths.
        long masteryMaximum = MasteryRules.cumulativeRequirementTenths(
                MAX_SUPPORTED_LEVEL_CAP, MAX_SUPPORTED_LEVEL_CAP);
        for (String id : MasteryIds.ALL) {
            long masteryExperience = readLong(masteries, id, 0L);
            // The same schema split as player experience, using masteryCap. Each result is then
            // clamped to masteryMaximum.
            if (rawSchema < 7) {
                masteryExperience = LegacyProgressionMigration.masteryExperienceTenths(
                        masteryExperience, masteryCap, BalanceParameters.get());
            } else if (rawSchema < 9) {
                masteryExperience = LegacyProgressionMigration.masteryExperienceTenthsFromPrevious(
                        masteryExperience, masteryCap, BalanceParameters.get());
            }
            data.setMasteryExperienceTenths(id, Math.min(masteryMaximum, masteryExperience));
        }
        data.setSurvivalStreakSeconds(readLong(root, "survival_streak_seconds", 0L));
        data.setSurvivalEligibleSeconds(readLong(root, "survival_eligible_seconds", 0L));
        // Captured once so every timestamp and expiry check below compares against the same
        // moment.
        long now = System.currentTimeMillis();
        // These are times of past events. pastTimestamp zeroes values more than a minute ahead and
        // clamps smaller skews to now.
        data.setLastActivityEpochMillis(pastTimestamp(root, "last_activity_ms", now));
        data.setLastDangerEpochMillis(pastTimestamp(root, "last_danger_ms", now));
        data.setLastCombatEpochMillis(pastTimestamp(root, "last_combat_ms", now));
        data.setLastPaidRespecEpochMillis(pastTimestamp(root, "last_paid_respec_ms", now));
        data.clearAndLoadRecentPlayer(readRecent(root, "recent_player"));
        data.clearAndLoadRecentMastery(readRecent(root, "recent_mastery"));

        Set<String> notified = new LinkedHashSet<>();
        ListNBT notifiedNbt = root.func_150295_c("notified_passives", Constants.NBT.TAG_COMPOUND);
        // Only the first 128 entries are examined, and invalid ids still count toward that limit.
        // Renamed ids are mapped to their current ids. The set collapses duplicates when two old
        // ids map to the same new one.
        for (int i = 0; i < Math.min(notifiedNbt.size(), 128); i++) {
            String id = notifiedNbt.func_150305_b(i).func_74779_i("id");
            if (validId(id)) {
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
        Map<String, Boolean> masteryPassiveEnabled = new LinkedHashMap<>();
        ListNBT masteryToggleNbt = root.func_150295_c("mastery_passive_toggles",
                Constants.NBT.TAG_COMPOUND);
        // First 64 entries only. An id is kept only when PassiveCatalog resolves it, and a later
        // entry for the same id replaces an earlier one.
        for (int i = 0; i < Math.min(masteryToggleNbt.size(), 64); i++) {
            CompoundNBT entry = masteryToggleNbt.func_150305_b(i);
            String id = entry.func_74779_i("id");
            if (PassiveCatalog.byId(id) != null) {
                masteryPassiveEnabled.put(id, entry.func_74767_n("enabled"));
            }
        }
        data.clearAndLoadMasteryPassiveEnabled(masteryPassiveEnabled);
        Map<String, Integer> aptitudePassiveLevels = new LinkedHashMap<>();
        Map<String, Boolean> aptitudePassiveEnabled = new LinkedHashMap<>();
        // Records only ids that appeared under their own known id. The turning_point merge checks
        // this set, so the merge branch is skipped once dex/turning_point has been seen directly.
        Set<String> currentPassiveIds = new LinkedHashSet<>();
        ListNBT aptitudePassiveNbt = root.func_150295_c("aptitude_passives",
                Constants.NBT.TAG_COMPOUND);
        // At most 32 entries. A legacy steadfast or braced_stance entry is taken only if its new
        // id has no value yet. A known-id entry that comes later still overwrites it. Both legacy
        // turning_point ids merge into dex/turning_point, unless that id has an entry of its own:
        // the higher level wins, and it is enabled if any merged entry is. Example: levels 2
        // (disabled) and 3 (enabled) give level 3, enabled.
        for (int i = 0; i < Math.min(aptitudePassiveNbt.size(), 32); i++) {
            CompoundNBT entry = aptitudePassiveNbt.func_150305_b(i);
            String id = entry.func_74779_i("id");
            if (AptitudePassiveRules.isKnown(id)) {
                currentPassiveIds.add(id);
                aptitudePassiveLevels.put(id, readInt(entry, "level", 0));
                // The enabled flag defaults to true when no byte tag is present, so entries
                // written without the flag load as enabled.
                aptitudePassiveEnabled.put(id, !entry.func_150297_b("enabled",
                        Constants.NBT.TAG_BYTE) || entry.func_74767_n("enabled"));
            } else if ("solslevelingsystem:vitality/steadfast".equals(id)
                    && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/steadfast")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/steadfast",
                        readInt(entry, "level", 0));
                aptitudePassiveEnabled.put("solslevelingsystem:def/steadfast",
                        !entry.func_150297_b("enabled", Constants.NBT.TAG_BYTE)
                                || entry.func_74767_n("enabled"));
            } else if ("solslevelingsystem:def/braced_stance".equals(id)
                    && !aptitudePassiveLevels.containsKey("solslevelingsystem:def/last_bastion")) {
                aptitudePassiveLevels.put("solslevelingsystem:def/last_bastion",
                        readInt(entry, "level", 0));
                aptitudePassiveEnabled.put("solslevelingsystem:def/last_bastion",
                        !entry.func_150297_b("enabled", Constants.NBT.TAG_BYTE)
                                || entry.func_74767_n("enabled"));
            } else if (("solslevelingsystem:dex/reflexive_step".equals(id)
                    || "solslevelingsystem:luck/turning_point".equals(id))
                    && !currentPassiveIds.contains("solslevelingsystem:dex/turning_point")) {
                String migrated = "solslevelingsystem:dex/turning_point";
                int incoming = readInt(entry, "level", 0);
                // With no earlier merged entry the existing level is 0, so the first merged
                // entry's level is taken as is.
                int existing = aptitudePassiveLevels.containsKey(migrated)
                        ? aptitudePassiveLevels.get(migrated) : 0;
                aptitudePassiveLevels.put(migrated, Math.max(existing, incoming));
                boolean incomingEnabled = !entry.func_150297_b("enabled",
                        Constants.NBT.TAG_BYTE) || entry.func_74767_n("enabled");
                aptitudePassiveEnabled.put(migrated,
                        aptitudePassiveEnabled.getOrDefault(migrated, Boolean.FALSE)
                                || incomingEnabled);
            }
        }
        // Replaces the passive levels and toggles in one call, keeping the two maps in step.
        data.clearAndLoadAptitudePassives(aptitudePassiveLevels, aptitudePassiveEnabled);
        data.setScholarExperienceRemainderMillionths(
                readLong(root, "scholar_xp_remainder_millionths", 0L));
        // These are cooldown or end times that may lie ahead. pastOrFutureTimestamp keeps them
        // unless they are more than seven days in the future.
        data.setLastReservesNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "last_reserves_next_available_ms", now));
        // Read as armed unless a byte tag explicitly stores false.
        data.setLastReservesArmed(!root.func_150297_b("last_reserves_armed",
                Constants.NBT.TAG_BYTE) || root.func_74767_n("last_reserves_armed"));
        data.setLuckyRecoveryNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "lucky_recovery_next_available_ms", now));
        data.setTurningPointNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "turning_point_next_available_ms", now));
        data.setOverconfidenceActiveUntilEpochMillis(
                pastOrFutureTimestamp(root, "overconfidence_active_until_ms", now));
        data.setOverconfidenceNextAvailableEpochMillis(
                pastOrFutureTimestamp(root, "overconfidence_next_available_ms", now));
        CompoundNBT memory = root.func_74775_l("memory_pending_death");
        data.recordMemoryDeath(readInt(memory, "total_experience", 0),
                readInt(memory, "dropped_experience", 0),
                readInt(memory, "passive_level", 0));
        // A missing limit_breaker compound leaves every timer at 0 and the threshold armed.
        CompoundNBT limitNbt = root.func_74775_l("limit_breaker");
        LimitBreakerSavedState limit = data.limitBreaker();
        limit.setCooldownUntilMillis(pastOrFutureTimestamp(limitNbt, "cooldown_until_ms", now));
        limit.setCrashUntilMillis(pastOrFutureTimestamp(limitNbt, "crash_until_ms", now));
        limit.setAfterglowUntilMillis(pastOrFutureTimestamp(limitNbt, "afterglow_until_ms", now));
        limit.setPromptLockoutUntilMillis(
                pastOrFutureTimestamp(limitNbt, "prompt_lockout_until_ms", now));
        // Same default as last_reserves_armed: armed unless a byte tag says false.
        limit.setThresholdArmed(!limitNbt.func_150297_b("threshold_armed",
                Constants.NBT.TAG_BYTE) || limitNbt.func_74767_n("threshold_armed"));
        limit.setPassiveLevel(readInt(limitNbt, "last_level", 0));
        limit.clearEmergency();
        Map<String, Long> limitMastery = new LinkedHashMap<>();
        CompoundNBT limitMasteryNbt = limitNbt.func_74775_l("mastery_tenths");
        // Only positive mastery amounts for known ids are kept. readLong has already turned
        // negatives into 0, so they are dropped as well.
        for (String id : MasteryIds.ALL) {
            long amount = readLong(limitMasteryNbt, id, 0L);
            if (amount > 0L) limitMastery.put(id, amount);
        }
        // Present only when write saw an active emergency. Without it, any leftover active state
        // is cleared.
        if (limitNbt.func_186855_b("target")) {
            LimitBreakerRules.TargetType type = null;
            try {
                type = LimitBreakerRules.TargetType.valueOf(
                        limitNbt.func_74779_i("target_type"));
            } catch (IllegalArgumentException ignored) {
                // 未知の型は null のまま loadActive に渡す。
            }
            // Damage and shield doubles are passed as stored. level and remaining_ticks go through
            // readInt, which limits them to the int range.
            limit.loadActive(limitNbt.func_186857_a("target"),
                    limitNbt.func_74779_i("dimension"), type,
                    readInt(limitNbt, "level", 0), readInt(limitNbt, "remaining_ticks", 0),
                    limitNbt.func_74769_h("damage_dealt"),
                    limitNbt.func_74769_h("damage_received"),
                    limitNbt.func_74769_h("target_damage_total"),
                    limitNbt.func_74769_h("shield"), limitNbt.func_74767_n("final_blow"),
                    limitMastery);
        } else {
            limit.clearActive();
        }
        Map<UUID, Long> pvpLocks = new LinkedHashMap<>();
        ListNBT pvpLockNbt = limitNbt.func_150295_c("pvp_reward_lockouts",
                Constants.NBT.TAG_COMPOUND);
        // First 32 entries only. Entries without a UUID target are skipped. A lockout more than
        // seven days ahead reads as 0, so it fails the later-than-now check with the expired ones.
        for (int index = 0; index < Math.min(pvpLockNbt.size(), 32); index++) {
            CompoundNBT lock = pvpLockNbt.func_150305_b(index);
            if (lock.func_186855_b("target")) {
                long until = pastOrFutureTimestamp(lock, "until_ms", now);
                if (until > now) pvpLocks.put(lock.func_186857_a("target"), until);
            }
        }
        limit.loadPvpRewardLockouts(pvpLocks, now);

        Map<String, FieldStudyKnowledge> fieldStudy = new LinkedHashMap<>();
        ListNBT fieldStudyNbt = root.func_150295_c("field_study_knowledge",
                Constants.NBT.TAG_COMPOUND);
        // First 64 entries only. An entry is kept when its entity id is valid and its expiry lies
        // after now. An expiry more than seven days ahead reads as 0 and is dropped.
        for (int i = 0; i < Math.min(fieldStudyNbt.size(), 64); i++) {
            CompoundNBT entry = fieldStudyNbt.func_150305_b(i);
            String id = entry.func_74779_i("entity_type");
            long expires = pastOrFutureTimestamp(entry, "expires_at_ms", now);
            if (validId(id) && expires > now) {
                fieldStudy.put(id, new FieldStudyKnowledge(
                        readInt(entry, "progress_units", 0), expires));
            }
        }
        data.clearAndLoadFieldStudyKnowledge(fieldStudy, now);

        Map<String, KillTokenBucket> buckets = new LinkedHashMap<>();
        ListNBT bucketNbt = root.func_150295_c("kill_buckets", Constants.NBT.TAG_COMPOUND);
        // At most 512 entries. A missing token count defaults to 20000 milli-tokens. Refill times
        // after now are clamped to now, so a refill stamped five minutes ahead loads as now.
        for (int i = 0; i < Math.min(bucketNbt.size(), 512); i++) {
            CompoundNBT entry = bucketNbt.func_150305_b(i);
            String id = entry.func_74779_i("entity_type");
            if (validBucketId(id)) {
                buckets.put(id, new KillTokenBucket(
                        readLong(entry, "tokens_milli", 20000L),
                        Math.min(now, readLong(entry, "last_refill_ms", 0L))));
            }
        }
        data.clearAndLoadTokenBuckets(buckets);

        CompoundNBT mining = root.func_74775_l("mining_anti_farm");
        Map<String, Integer> miningTypes = new LinkedHashMap<>();
        ListNBT typesNbt = mining.func_150295_c("types", Constants.NBT.TAG_COMPOUND);
        // First 64 block entries, each needing a valid id. The window start is a past-only
        // timestamp.
        for (int i = 0; i < Math.min(64, typesNbt.size()); i++) {
            CompoundNBT entry = typesNbt.func_150305_b(i);
            String id = entry.func_74779_i("block");
            if (validId(id)) miningTypes.put(id, readInt(entry, "count", 0));
        }
        data.loadMiningWindow(pastTimestamp(mining, "window_start_ms", now),
                readLong(mining, "awarded_tenths", 0L), miningTypes);
    }

    /**
     * Writes entries in list order, each with its source id, amount in tenths and time.
     */
    private static ListNBT writeRecent(java.util.List<RecentProgress> recent) {
        ListNBT list = new ListNBT();
        for (RecentProgress source : recent) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("source", source.getSourceId());
            entry.func_74772_a("amount_tenths", source.getAmountTenths());
            entry.func_74772_a("time_ms", source.getEpochMillis());
            list.add(entry);
        }
        return list;
    }

    /**
     * Reads at most the first 12 entries, and invalid sources count toward that limit. A time
     * after the current clock becomes 0. This method reads the clock itself rather than using
     * read's now.
     */
    private static java.util.List<RecentProgress> readRecent(CompoundNBT root, String key) {
        java.util.List<RecentProgress> result = new ArrayList<>();
        ListNBT list = root.func_150295_c(key, Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < Math.min(list.size(), 12); i++) {
            CompoundNBT entry = list.func_150305_b(i);
            String source = entry.func_74779_i("source");
            if (!validId(source)) continue;
            long time = readLong(entry, "time_ms", 0L);
            result.add(new RecentProgress(source, readLong(entry, "amount_tenths", 0L),
                    time > System.currentTimeMillis() ? 0L : time));
        }
        return result;
    }

    /**
     * Accepts any numeric tag type, reads it as a long and floors negatives at 0. For example, -5
     * loads as 0. A missing or non-numeric tag returns the fallback unchanged.
     */
    private static long readLong(CompoundNBT nbt, String key, long fallback) {
        return nbt.func_150297_b(key, Constants.NBT.TAG_ANY_NUMERIC)
                ? Math.max(0L, nbt.func_74763_f(key))
                : fallback;
    }

    /**
     * Reads any numeric tag as a long and clamps it to the int range. For example, 3,000,000,000
     * gives 2,147,483,647. Unlike readLong, negative values are kept.
     */
    private static int readInt(CompoundNBT nbt, String key, int fallback) {
        if (!nbt.func_150297_b(key, Constants.NBT.TAG_ANY_NUMERIC)) return fallback;
        long raw = nbt.func_74763_f(key);
        return raw > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : raw < Integer.MIN_VALUE ? Integer.MIN_VALUE
                : (int) raw;
    }

    /**
     * Accepts a non-empty id of at most 128 characters that ResourceLocation parses to a non-null
     * value.
     */
    private static boolean validId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_ID_LENGTH
                && ResourceLocation.func_208304_a(id) != null;
    }

    /**
     * Same check as validId with the 256-character bucket limit.
     */
    private static boolean validBucketId(String id) {
        return id != null && !id.isEmpty() && id.length() <= MAX_BUCKET_ID_LENGTH
                && ResourceLocation.func_208304_a(id) != null;
    }

    /**
     * A value more than 60 s after now becomes 0; smaller future skews are clamped to now. With
     * now = 1,000,000, a stored 1,030,000 gives 1,000,000 and 1,070,000 gives 0.
     */
    private static long pastTimestamp(CompoundNBT nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 60_000L ? 0L : Math.min(value, now);
    }

    /**
     * The window is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. Values beyond now plus that become
     * 0. Past values and anything inside the window are kept as stored.
     */
    private static long pastOrFutureTimestamp(CompoundNBT nbt, String key, long now) {
        long value = readLong(nbt, key, 0L);
        return value > now + 7L * 24L * 60L * 60L * 1_000L ? 0L : value;
    }

    /**
     * Treats negatives as 0 and sums in a long so the total cannot wrap. It returns
     * Integer.MAX_VALUE as soon as that value is reached.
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
     * Serialises the compound with CompressedStreamTools into memory. An IOException or a result
     * over the limit yields an empty array, which callers treat as no backup.
     */
    private static byte[] encodeBackup(CompoundNBT root) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            CompressedStreamTools.func_74800_a(root, output);
            output.close();
            byte[] result = bytes.toByteArray();
            return result.length <= MAX_BACKUP_BYTES ? result : new byte[0];
        } catch (IOException exception) {
            return new byte[0];
        }
    }

    /**
     * Returns null for null, empty or oversized input. Parsing is bounded by an NBTSizeTracker at
     * the same limit. Any IOException or RuntimeException also yields null, which makes write fall
     * back to the quarantine marker.
     */
    private static CompoundNBT decodeBackup(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BACKUP_BYTES) {
            return null;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            CompoundNBT result = CompressedStreamTools.func_152456_a(
                    input, new NBTSizeTracker(MAX_BACKUP_BYTES));
            input.close();
            return result;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }
}
