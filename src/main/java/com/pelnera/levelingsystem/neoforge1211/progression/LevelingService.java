/*
 * Runs the server-side progression rules for each online player: player and mastery experience
 * awards, aptitude allocations, passive changes, paid respecs through one-use quotes, survival
 * ticks, admin edits and repairs after a rules reload. Most mutations lock that player's
 * PlayerProgressData, change it, bump its revision only when something changed, and then call
 * markDirty. markDirty schedules a delayed snapshot sync, which flushDue or forceSync later sends.
 * The revision doubles as an optimistic-concurrency token: client transactions pass the revision
 * they last saw and are refused as STALE_REVISION if it has moved. Level, mastery and allocation
 * changes are posted on the NeoForge event bus and also sent to the registered change listeners.
 */
package com.pelnera.levelingsystem.neoforge1211.progression;

import com.pelnera.levelingsystem.SolsLevelingSystem;
import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.api.change.AptitudeChange;
import com.pelnera.levelingsystem.api.change.LevelingChangeListener;
import com.pelnera.levelingsystem.api.change.MasteryLevelChange;
import com.pelnera.levelingsystem.api.change.PlayerLevelChange;
import com.pelnera.levelingsystem.api.event.AptitudeChangedEvent;
import com.pelnera.levelingsystem.api.event.MasteryLevelChangedEvent;
import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.core.SaturatingMath;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.MasteryIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.data.RecentProgress;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;
import com.pelnera.levelingsystem.core.passive.AptitudePassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.progression.AdministrativeEntitlementRules;
import com.pelnera.levelingsystem.core.progression.ProgressionCurves;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.RespecRules;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.attribute.AttributeReconciler;
import com.pelnera.levelingsystem.neoforge1211.attribute.PassiveAttributeReconciler;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.neoforge1211.config.BalanceDataManager;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.event.DefensePassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.IntellectPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.neoforge1211.event.MasteryNodeHandler;
import com.pelnera.levelingsystem.neoforge1211.integration.TitleIntegration;
import com.pelnera.levelingsystem.neoforge1211.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Authoritative server-side progression operations.
 * Mutations of player data are synchronized on that player's data object.
 */
public final class LevelingService implements LevelingApi.Provider {
    /**
     * Single shared instance, since the constructor is private. Its quote map, sync schedule and
     * listener list are shared by every player and every caller.
     */
    public static final LevelingService INSTANCE = new LevelingService();

    /**
     * Delay between the first markDirty and the sync that flushDue sends. markDirty uses
     * putIfAbsent, so every change inside that second goes out in one snapshot.
     */
    private static final long SYNC_DELAY_MILLIS = 1_000L;
    /**
     * Upper bound for one player-experience award made through the UUID entry point. Larger
     * requests are clamped to this value, not rejected.
     */
    private static final long MAX_EXTERNAL_AWARD = 1_000_000L;
    /**
     * Limit on live respec quotes across all players. A player who already holds a quote may still
     * replace it when the map is full.
     */
    private static final int MAX_ACTIVE_QUOTES = 1024;

    /**
     * Source of the respec nonce. Two random longs are written in base 36 and joined, so the token
     * can't be guessed from earlier ones.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * At most one quote per player UUID. A new quote overwrites the old one, so only the latest
     * nonce can be confirmed.
     */
    private final Map<UUID, RespecQuote> quotes = new ConcurrentHashMap<>();
    /**
     * Player UUID to the epoch millis at which a snapshot sync is due. markDirty writes it,
     * flushDue and forceSync consume it, and clearSession drops it.
     */
    private final Map<UUID, Long> syncDue = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the emit methods can iterate while listeners are added or removed.
     * addIfAbsent keeps any listener from being registered twice.
     */
    private final CopyOnWriteArrayList<LevelingChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    private LevelingService() {
    }

    /**
     * Every operation resolves data through this method. Data flagged as future-schema quarantined
     * is treated as absent, so callers get empty, false or NO_DATA and never modify it.
     */
    public Optional<PlayerProgressData> data(ServerPlayer player) {
        return PlayerProgressCapability.get(player).filter(data -> !data.isFutureSchemaQuarantined());
    }

    /**
     * Answers only on the server thread and only for an online player. From any other thread it
     * returns empty instead of scheduling work, because the result has to be returned at once.
     */
    @Override
    public Optional<LevelingSnapshot> getSnapshot(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (playerId == null || server == null || !server.isSameThread()) {
            return Optional.empty();
        }
        ServerPlayer player = online(server, playerId);
        return player == null
                ? Optional.empty()
                : data(player).map(progression -> snapshot(player, progression));
    }

    @Override
    public double adjustStateApplicationChance(UUID playerId, double baseChance) {
        // The base chance is clamped to [0, 1] before any early return, so every path returns a
        // valid probability. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0, and those values
        // come back unchanged when the player is offline or has no data.
        double boundedBase = Math.max(0.0D, Math.min(1.0D, baseChance));
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (playerId == null || server == null || !server.isSameThread()) {
            return boundedBase;
        }
        ServerPlayer player = online(server, playerId);
        if (player == null) {
            return boundedBase;
        }
        Optional<PlayerProgressData> resolved = data(player);
        if (resolved.isEmpty()) {
            return boundedBase;
        }
        // The adjustment uses the effective allocation, derived from the stored ranks, the
        // configured aptitude cap and the earned entitlement, rather than the raw stored
        // allocation.
        AptitudeAllocation effective = AptitudeAllocation.effective(
                resolved.get().getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                resolved.get().getEarnedEntitlement());
        return AptitudeEffects.calculate(effective).adjustedStateChance(boundedBase);
    }

    /**
     * Builds the whole client-facing view in one pass: levels and caps, effective allocation,
     * mastery maps, passive state, recent progress, experience-bar values, display stats and
     * cooldowns. It reads the data without taking the lock.
     */
    public LevelingSnapshot snapshot(ServerPlayer player, PlayerProgressData data) {
        int playerCap = LevelingCommonConfig.playerCap();
        int masteryCap = LevelingCommonConfig.masteryCap();
        int playerLevel = data.playerLevel(playerCap);
        Map<String, Integer> masteryLevels = new LinkedHashMap<>();
        // Mastery levels are inserted in MasteryIds.ALL order, and a LinkedHashMap keeps that
        // order in the snapshot.
        for (String id : MasteryIds.ALL) {
            masteryLevels.put(id, data.masteryLevel(id, masteryCap));
        }

        long now = System.currentTimeMillis();
        // Active requires both recent activity, within 120 000 ms, and recent danger, within 300
        // 000 ms. For example, activity 30 s ago with the last danger 6 minutes ago gives false.
        boolean active = now - data.getLastActivityEpochMillis() <= 120_000L
                && now - data.getLastDangerEpochMillis() <= 300_000L;
        AptitudeAllocation effectiveAllocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        // At the player cap the bar is reported as full, with requirement 1 and progress 1. Below
        // the cap the requirement is floored at 1, so progress divided by requirement is always
        // defined.
        long requirement = playerLevel >= playerCap ? 1L : Math.max(1L, ProgressionCurves.playerRequirement(playerLevel));
        long into = playerLevel >= playerCap ? requirement
                : ProgressionCurves.experienceWithinLevel(
                data.getPlayerExperience(),
                playerLevel,
                playerCap);
        // Rounds the remaining milliseconds up to whole seconds: 1 ms and 1000 ms both give 1 s,
        // and 1001 ms gives 2 s. A next-available time in the past gives a negative quotient,
        // which is clamped to 0.
        long lastReservesSeconds = Math.max(0L,
                (data.getLastReservesNextAvailableEpochMillis() - now + 999L) / 1000L);
        // Arguments are positional and must follow the LevelingSnapshot constructor order. The two
        // recent-progress lists are wrapped in fresh ArrayLists, so the snapshot does not hold the
        // list objects returned by the data.
        return new LevelingSnapshot(player.getUUID(),
                data.getRevision(),
                data.getPlayerExperience(),
                playerLevel,
                playerCap,
                LevelingCommonConfig.aptitudeCap(),
                masteryCap,
                data.getEarnedEntitlement(),
                effectiveAllocation,
                data.copyMasteryExperienceTenths(),
                masteryLevels,
                data.copyMasteryPassiveEnabled(),
                data.copyMasteryRowChoices(),
                data.copyAptitudePassiveLevels(),
                data.copyAptitudePassiveEnabled(),
                data.getSurvivalStreakSeconds(),
                active,
                LevelingCommonConfig.PASSIVES_ENABLED.get(),
                new ArrayList<>(data.copyRecentPlayer()),
                new ArrayList<>(data.copyRecentMastery()),
                into,
                requirement,
                displayData(player, effectiveAllocation),
                lastReservesSeconds,
                data.isLastReservesArmed(),
                passiveCooldowns(player, data, now));
    }

    /** Remaining passive cooldowns by passive id, as the screen's status lines read them. */
    private static Map<String, Long> passiveCooldowns(ServerPlayer player, PlayerProgressData data, long now) {
        // The mastery node handler adds its own entries to this map first, and the fixed aptitude
        // passive entries follow. A later put with the same key would overwrite an earlier one.
        Map<String, Long> cooldowns = new LinkedHashMap<>();
        MasteryNodeHandler.collectCooldownRemainingMillis(player, now, cooldowns);
        cooldowns.put("solslevelingsystem:def/guarded",
                DefensePassiveHandler.guardedCooldownRemainingMillis(player, data, now));
        cooldowns.put("solslevelingsystem:def/adaptation",
                DefensePassiveHandler.adaptationImmunityCooldownRemainingMillis(player, now));
        cooldowns.put("solslevelingsystem:dex/flow_state",
                DexterityPassiveHandler.flowEvasionCooldownRemainingMillis(player, now));
        cooldowns.put("solslevelingsystem:int/memory",
                IntellectPassiveHandler.exposeCooldownRemainingMillis(player, now));
        // The two luck cooldowns are raw differences between the stored next-available time and
        // now, so a passive that is already ready gives zero or a negative value.
        cooldowns.put("solslevelingsystem:luck/lucky_recovery", data.getLuckyRecoveryNextAvailableEpochMillis() - now);
        cooldowns.put("solslevelingsystem:luck/overconfidence", data.getOverconfidenceNextAvailableEpochMillis() - now);
        // LevelingSnapshot keeps only the entries above 0, so a ready passive has none.
        return cooldowns;
    }

    /**
     * Pairs the player's actual attribute values with the part that aptitudes contribute, for the
     * stats display.
     */
    private static LevelingSnapshot.DisplayData displayData(ServerPlayer player, AptitudeAllocation allocation) {
        AptitudeEffects effects = AptitudeEffects.calculate(allocation);
        // The base speed is floored at 1.0E-4 so the division can't be by zero. The percent is
        // (current / base - 1) * 100; for example, base 0.1 and current 0.11 give 10%.
        double movementBase = Math.max(1.0E-4D,
                player.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
        double movementPercent = ((player.getAttributeValue(Attributes.MOVEMENT_SPEED)
                / movementBase) - 1.0D) * 100.0D;
        // Aptitude effects are fractions and are turned into percents here. experiencePercent
        // fills both the total slot and the aptitude-contribution slot of DisplayData.
        double movementContribution = effects.getMovementSpeed() * 100.0D;
        double experiencePercent = effects.getScholarExperience() * 100.0D;
        ItemStack held = player.getMainHandItem();
        // An empty main hand gives no registry id, and it is passed on as an empty string. The
        // held stack is still classified either way.
        ResourceLocation itemId = held.isEmpty()
                ? null : BuiltInRegistries.ITEM.getKey(held.getItem());
        WeaponClassification weapon = WeaponClassifier.classify(held);
        return new LevelingSnapshot.DisplayData(
                player.getGameProfile().getName(),
                TitleIntegration.equippedTitle(player),
                player.getAttributeValue(Attributes.MAX_HEALTH),
                player.getAttributeValue(Attributes.ARMOR),
                player.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                movementPercent,
                experiencePercent,
                effects.getMaxHealth(),
                effects.getArmor(),
                effects.getToughness(),
                movementContribution,
                experiencePercent,
                itemId == null ? "" : itemId.toString(),
                weapon);
    }

    /**
     * External entry point. Missing ids, non-positive amounts and a missing server are rejected.
     * The amount is clamped to MAX_EXTERNAL_AWARD and the source is validated before any thread
     * hop, so a queued task only ever sees the cleaned values.
     */
    @Override
    public boolean awardPlayerExperience(UUID playerId, long experience, String sourceId) {
        if (playerId == null || experience <= 0L) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        long safeExperience = Math.min(MAX_EXTERNAL_AWARD, experience);
        String safeSource = validSource(sourceId);
        if (!server.isSameThread()) {
            // Off the server thread the award is queued and true is returned at once. Here true
            // means accepted, not applied: the player may log out or reach the cap before the task
            // runs, and that outcome is dropped.
            server.execute(() -> {
                ServerPlayer player = online(server, playerId);
                if (player != null) {
                    awardPlayerExperience(player, safeExperience, safeSource);
                }
            });
            return true;
        }
        ServerPlayer player = online(server, playerId);
        // On the server thread the result reports whether experience was actually applied.
        return player != null && awardPlayerExperience(player, safeExperience, safeSource);
    }

    /**
     * Adds player experience under the lock. The total is capped at the cumulative requirement for
     * the player cap, so experience stops growing once the cap is reached. Returns false when
     * nothing changed.
     */
    public boolean awardPlayerExperience(ServerPlayer player, long rawExperience, String sourceId) {
        if (rawExperience <= 0L) {
            return false;
        }
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }

        PlayerProgressData data = optional.get();
        synchronized (data) {
            int playerCap = LevelingCommonConfig.playerCap();
            int oldLevel = data.playerLevel(playerCap);
            // maximum is the total experience needed to reach playerCap. A player already at or
            // past it gets false, with no revision bump and no sync.
            long maximum = ProgressionCurves.cumulativePlayerRequirement(playerCap, playerCap);
            long old = data.getPlayerExperience();
            if (old >= maximum) {
                return false;
            }
            // The saturating add keeps a huge amount from wrapping the long to a negative value,
            // and the result is then clamped to maximum. For example, old 90, raw 50 and maximum
            // 100 give updated 100, so only 10 is recorded as recent progress.
            long updated = Math.min(maximum, SaturatingMath.add(old, rawExperience));
            if (updated == old) {
                return false;
            }
            data.setPlayerExperience(updated);
            int newLevel = data.playerLevel(playerCap);
            int oldAptitudePoints = data.getEarnedEntitlement();
            // Entitlement is derived again from the new level, so earned points are compared
            // before and after the award. That difference is the aptitude delta in the level
            // event. Any config change since the last reconcile is picked up here as well.
            reconcileEntitlementRules(data);
            // Recent player progress is recorded in tenths.
            data.addRecentPlayer(new RecentProgress(
                    validSource(sourceId),
                    SaturatingMath.multiply(updated - old, 10L),
                    System.currentTimeMillis()));
            // One revision step per award, taken after all fields are written, so a client that
            // echoes the new revision has seen all of it.
            data.incrementRevision();
            // Level events are emitted inside the synchronized block, so event handlers and
            // listeners run while this player's data monitor is held.
            if (newLevel != oldLevel) {
                emitPlayerLevelChanged(player, oldLevel, newLevel,
                        data.getEarnedEntitlement() - oldAptitudePoints);
            }
        }
        // Runs outside the lock because it only touches the concurrent syncDue map.
        markDirty(player);
        return true;
    }

    @Override
    public boolean awardMasteryExperienceTenths(
            UUID playerId,
            String masteryId,
            long experienceTenths,
            String sourceId) {
        // Same pattern as the UUID player award. Here the mastery id must be one of
        // MasteryIds.ALL, and the clamp below is 10 000 000 tenths.
        if (playerId == null || !MasteryIds.ALL.contains(masteryId) || experienceTenths <= 0L) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        long safeExperience = Math.min(10_000_000L, experienceTenths);
        String safeSource = validSource(sourceId);
        // Off-thread calls are queued and report true as accepted, exactly as in the
        // player-experience entry point.
        if (!server.isSameThread()) {
            server.execute(() -> {
                ServerPlayer player = online(server, playerId);
                if (player != null) {
                    awardMasteryExperienceTenths(player, masteryId, safeExperience, safeSource);
                }
            });
            return true;
        }
        ServerPlayer player = online(server, playerId);
        return player != null
                && awardMasteryExperienceTenths(player, masteryId, safeExperience, safeSource);
    }

    /**
     * Boolean form of the applied-amount method: true only when at least one tenth was actually
     * added.
     */
    public boolean awardMasteryExperienceTenths(
            ServerPlayer player,
            String masteryId,
            long rawExperienceTenths,
            String sourceId) {
        return awardMasteryExperienceTenthsApplied(player, masteryId, rawExperienceTenths, sourceId) > 0L;
    }

    /**
     * Returns the tenths actually added after capping, so callers can tell a partial award from a
     * full one. Returns 0 when mastery is disabled in config, the id is unknown, the data is
     * missing or the mastery is already at its cap.
     */
    public long awardMasteryExperienceTenthsApplied(
            ServerPlayer player,
            String masteryId,
            long rawExperienceTenths,
            String sourceId) {
        if (!MasteryIds.ALL.contains(masteryId)
                || rawExperienceTenths <= 0L
                || !LevelingCommonConfig.MASTERY_ENABLED.get()) {
            return 0L;
        }
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return 0L;
        }

        PlayerProgressData data = optional.get();
        long applied;
        synchronized (data) {
            int masteryCap = LevelingCommonConfig.masteryCap();
            int oldLevel = data.masteryLevel(masteryId, masteryCap);
            // Upper bound in tenths: the cumulative requirement for the mastery cap. Experience at
            // or above it is treated as complete.
            long maximum = MasteryRules.cumulativeRequirementTenths(masteryCap, masteryCap);
            long old = data.getMasteryExperienceTenths(masteryId);
            if (old >= maximum) {
                return 0L;
            }
            long updated = Math.min(maximum, SaturatingMath.add(old, rawExperienceTenths));
            if (updated == old) {
                return 0L;
            }
            // For example, old 950 and raw 200 with a maximum of 1000 give updated 1000 and
            // applied 50. That 50 is both recorded and returned.
            applied = updated - old;
            data.setMasteryExperienceTenths(masteryId, updated);
            // Mastery progress is already in tenths, so it is recorded unscaled, unlike the player
            // award, which multiplies by 10.
            data.addRecentMastery(new RecentProgress(
                    validSource(sourceId),
                    applied,
                    System.currentTimeMillis()));
            int newLevel = data.masteryLevel(masteryId, masteryCap);
            data.incrementRevision();
            if (newLevel != oldLevel) {
                emitMasteryLevelChanged(player, masteryId, oldLevel, newLevel);
            }
        }
        markDirty(player);
        return applied;
    }

    /**
     * Applies a new allocation directly only when no rank would drop. Any refund gets
     * QUOTE_REQUIRED and must go through the paid respec flow. The checks run in this order:
     * revision, sanitization, points, combat lock, no-op, refund.
     */
    public TransactionResult commitFreeAllocation(
            ServerPlayer player,
            AptitudeAllocation requested,
            long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty() || requested == null) {
            return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            // The revision is checked first, so a client acting on an old snapshot can't overwrite
            // newer state.
            if (expectedRevision != data.getRevision()) {
                return TransactionResult.of(
                        TransactionResult.Status.STALE_REVISION,
                        data.getRevision());
            }
            // The request is sanitized under the current aptitude cap and compared with the
            // original. Any request that sanitization would alter is refused as INVALID_TARGET
            // instead of being silently corrected.
            AptitudeAllocation target = AptitudeAllocation.sanitized(
                    requested.asMap(),
                    LevelingCommonConfig.aptitudeCap());
            if (!target.equals(requested)) {
                return TransactionResult.of(
                        TransactionResult.Status.INVALID_TARGET,
                        data.getRevision());
            }
            // The whole target must fit in the points earned so far. Reaching this path does not
            // refund anything.
            if (target.spent() > data.getEarnedEntitlement()) {
                return TransactionResult.of(
                        TransactionResult.Status.INSUFFICIENT_POINTS,
                        data.getRevision());
            }
            AptitudeAllocation current = data.getAllocation();
            // The combat lock is checked before the no-op test, so even resubmitting the current
            // allocation during combat returns COMBAT_LOCKED.
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(
                        TransactionResult.Status.COMBAT_LOCKED,
                        data.getRevision());
            }
            // An unchanged allocation succeeds without a revision bump, an event or a sync.
            if (current.equals(target)) {
                return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
            }
            // A positive refund means some rank would drop, which only the quoted, paid respec
            // path may do.
            if (current.refundedComparedTo(target) > 0) {
                return TransactionResult.of(
                        TransactionResult.Status.QUOTE_REQUIRED,
                        data.getRevision());
            }
            // Steps run in order: store the allocation, drop passives the new ranks no longer
            // support, bump the revision, then rebuild vanilla and passive attributes from the
            // updated data. The change is emitted as unpaid.
            data.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            clearIneligibleAptitudePassives(data);
            data.incrementRevision();
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);
            emitAptitudeChanged(player, current, target, false);
            markDirty(player);
            return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
        }
    }

    /**
     * Handles mastery passives and aptitude passives. The mastery branch is taken when
     * PassiveCatalog knows the id or when the action is RESET_MASTERY. Every other id must be a
     * known aptitude passive.
     */
    public TransactionResult changeVitalityPassive(
            ServerPlayer player,
            String passiveId,
            VitalityPassiveAction action,
            long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            if (expectedRevision != data.getRevision()) {
                return TransactionResult.of(
                        TransactionResult.Status.STALE_REVISION,
                        data.getRevision());
            }
            if (!LevelingCommonConfig.PASSIVES_ENABLED.get()) {
                return TransactionResult.of(
                        TransactionResult.Status.PASSIVE_DISABLED,
                        data.getRevision());
            }

            // Mastery passives are looked up first. They accept TOGGLE and SELECT (a row's option,
            // in row order, once unlocked); a null action is rejected here as PASSIVE_REQUIREMENTS.
            // RESET_MASTERY names a mastery id and clears its chosen rows for vanilla XP levels.
            PassiveDefinition mastery = PassiveCatalog.byId(passiveId);
            if (mastery != null || action == VitalityPassiveAction.RESET_MASTERY) {
                if (action == VitalityPassiveAction.RESET_MASTERY) {
                    // For RESET_MASTERY, passiveId holds a mastery id. locked is the number of
                    // chosen rows, and the vanilla level cost comes from RespecRules using that
                    // count and the mastery level.
                    int locked = data.countMasteryRowChoices(passiveId);
                    int cost = RespecRules.masteryResetLevelCost(locked,
                            data.masteryLevel(passiveId, LevelingCommonConfig.masteryCap()));
                    if (locked <= 0 || player.experienceLevel < cost) {
                        // With no chosen rows there is nothing to reset, which gives
                        // INVALID_TARGET. Otherwise too few vanilla levels give
                        // INSUFFICIENT_VANILLA_XP, and nothing is deducted.
                        return TransactionResult.of(locked <= 0 ? TransactionResult.Status.INVALID_TARGET
                                : TransactionResult.Status.INSUFFICIENT_VANILLA_XP, data.getRevision());
                    }
                    // The levels are deducted and the rows cleared while the same lock is held.
                    player.giveExperienceLevels(-cost);
                    data.resetMasteryRowChoices(passiveId);
                } else {
                    // mastery can't be null here, because a null definition only reaches this
                    // branch with RESET_MASTERY, which was handled above.
                    int level = data.masteryLevel(mastery.getMasteryId(), LevelingCommonConfig.masteryCap());
                    boolean select = action == VitalityPassiveAction.SELECT;
                    // && binds tighter than ||, so this reads: the action is neither TOGGLE nor
                    // SELECT, or the passive is locked, or SELECT fails. A null action fails the
                    // first test. selectMasteryOption is reached only for SELECT on an unlocked
                    // passive.
                    if (action != VitalityPassiveAction.TOGGLE && !select
                            || !mastery.isUnlocked(level, LevelingCommonConfig.masteryCap())
                            || select && !data.selectMasteryOption(passiveId)) {
                        return TransactionResult.of(
                                TransactionResult.Status.PASSIVE_REQUIREMENTS,
                                data.getRevision());
                    }
                    // TOGGLE flips the enabled flag. SELECT makes no change here beyond its
                    // selectMasteryOption call above.
                    if (!select) {
                        data.setMasteryPassiveEnabled(passiveId, !data.isMasteryPassiveEnabled(passiveId));
                    }
                }
                data.incrementRevision();
                // This branch returns inside the lock and reconciles only passive attributes,
                // because mastery passives do not touch aptitude ranks.
                PassiveAttributeReconciler.reconcile(player, data);
                markDirty(player);
                return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
            } else {
                // Ids unknown to both catalogs end up here and are refused.
                if (!AptitudePassiveRules.isKnown(passiveId)) {
                    return TransactionResult.of(
                            TransactionResult.Status.INVALID_TARGET,
                            data.getRevision());
                }
                // Aptitude passives take TOGGLE, DOWNGRADE, or any other non-null action, which
                // goes to the upgrade path. SELECT and null are refused.
                if (action == null || action == VitalityPassiveAction.SELECT) {
                    return TransactionResult.of(
                            TransactionResult.Status.INVALID_TARGET,
                            data.getRevision());
                }
                // The limit breaker passive can't be changed while its handler reports that
                // mutation is blocked.
                if ("solslevelingsystem:luck/limit_breaker".equals(passiveId)
                        && LimitBreakerHandler.blocksPassiveMutation(player)) {
                    return TransactionResult.of(
                            TransactionResult.Status.COMBAT_LOCKED,
                            data.getRevision());
                }
                int level = data.getAptitudePassiveLevel(passiveId);
                if (action == VitalityPassiveAction.TOGGLE) {
                    // Toggling needs an owned level of at least 1 and a passive that its rules
                    // mark as toggleable.
                    if (level <= 0 || !AptitudePassiveRules.isToggleable(passiveId)) {
                        return TransactionResult.of(
                                TransactionResult.Status.INVALID_TARGET,
                                data.getRevision());
                    }
                    data.setAptitudePassiveEnabled(
                            passiveId, !data.isAptitudePassiveEnabled(passiveId));
                } else if (action == VitalityPassiveAction.DOWNGRADE) {
                    // Downgrading needs a level of at least 1, so the stored level never goes
                    // below 0.
                    if (level <= 0) {
                        return TransactionResult.of(
                                TransactionResult.Status.INVALID_TARGET,
                                data.getRevision());
                    }
                    data.setAptitudePassiveLevel(passiveId, level - 1);
                } else {
                    // Upgrading checks the next level against the passive's maximum, the required
                    // rank of its aptitude in the effective allocation, and the player level
                    // required by config. For example, level 1 goes to 2 only if rank and player
                    // level meet the level-2 requirements.
                    int next = level + 1;
                    AptitudeAllocation allocation = AptitudeAllocation.effective(
                            data.getAllocation(),
                            LevelingCommonConfig.aptitudeCap(),
                            data.getEarnedEntitlement());
                    int requiredRank = AptitudePassiveRules.requiredAptitudeRank(passiveId, next);
                    int requiredPlayerLevel =
                            LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(passiveId, next);
                    if (next > AptitudePassiveRules.maxLevel(passiveId)
                            || allocation.rank(AptitudePassiveRules.aptitudeId(passiveId)) < requiredRank
                            || data.playerLevel(LevelingCommonConfig.playerCap())
                            < requiredPlayerLevel) {
                        return TransactionResult.of(
                                TransactionResult.Status.PASSIVE_REQUIREMENTS,
                                data.getRevision());
                    }
                    data.setAptitudePassiveLevel(passiveId, next);
                }
            }

            // Both aptitude paths share this revision bump. Unlike the mastery branch, they run
            // both attribute reconcilers after the lock is released.
            data.incrementRevision();
        }
        AttributeReconciler.reconcile(player, data);
        PassiveAttributeReconciler.reconcile(player, data);
        markDirty(player);
        return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
    }

    /**
     * Boolean form: true maps to TOGGLE and false to UPGRADE.
     */
    public TransactionResult changeVitalityPassive(ServerPlayer player, String passiveId,
            boolean toggle, long expectedRevision) {
        return changeVitalityPassive(player, passiveId,
                toggle ? VitalityPassiveAction.TOGGLE : VitalityPassiveAction.UPGRADE,
                expectedRevision);
    }

    public Optional<RespecQuote> createRespecQuote(
            ServerPlayer player, AptitudeAllocation requested, long expectedRevision) {
        // Returns empty for every failure without saying why. validateRespecQuoteRequest gives the
        // specific status for the same checks.
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty() || requested == null) {
            return Optional.empty();
        }

        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            AptitudeAllocation target = AptitudeAllocation.sanitized(
                    requested.asMap(), LevelingCommonConfig.aptitudeCap());
            // A quote is issued only when the revision matches, the target survives sanitization,
            // the points suffice, at least one rank drops, and the player is neither in combat nor
            // blocked by the limit breaker.
            if (expectedRevision != data.getRevision()
                    || !target.equals(requested)
                    || target.spent() > data.getEarnedEntitlement()
                    || data.getAllocation().refundedComparedTo(target) <= 0
                    || combatLocked(data, now)
                    || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return Optional.empty();
            }

            int refunded = data.getAllocation().refundedComparedTo(target);
            int level = data.playerLevel(LevelingCommonConfig.playerCap());
            // The price depends on how many points are refunded and on the player level at quote
            // time. confirmRespec checks it again through RespecRules.
            int cost = RespecRules.rawExperienceCost(refunded, level);
            String nonce = Long.toUnsignedString(random.nextLong(), 36)
                    + Long.toUnsignedString(random.nextLong(), 36);
            // QUOTE_EXPIRY_SECONDS is turned into milliseconds and added to the current time.
            long expiry = now + LevelingCommonConfig.QUOTE_EXPIRY_SECONDS.get() * 1_000L;
            RespecQuote quote = new RespecQuote(
                    nonce, data.getRevision(), target, cost, expiry);
            // Expired quotes are pruned first so they don't count toward MAX_ACTIVE_QUOTES. When
            // the map is still full, only a player who already holds a quote can get a new one.
            pruneExpiredQuotes(now);
            if (!quotes.containsKey(player.getUUID()) && quotes.size() >= MAX_ACTIVE_QUOTES) {
                return Optional.empty();
            }
            // This overwrites any earlier quote, so confirming with the older nonce then gives
            // REPLAYED_QUOTE.
            quotes.put(player.getUUID(), quote);
            return Optional.of(quote);
        }
    }

    /**
     * Validates the same preconditions required by {@link #createRespecQuote} without
     * allocating a one-use token.
     */
    public TransactionResult validateRespecQuoteRequest(ServerPlayer player,
            AptitudeAllocation requested, long expectedRevision) {
        // Same order as createRespecQuote, but each failure maps to a status. Here a null request
        // is checked after the revision and gives INVALID_TARGET, whereas createRespecQuote
        // refuses it before reading the data.
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            if (expectedRevision != data.getRevision()) {
                return TransactionResult.of(
                        TransactionResult.Status.STALE_REVISION, data.getRevision());
            }
            if (requested == null) {
                return TransactionResult.of(
                        TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            AptitudeAllocation target = AptitudeAllocation.sanitized(
                    requested.asMap(), LevelingCommonConfig.aptitudeCap());
            if (!target.equals(requested)) {
                return TransactionResult.of(
                        TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            if (target.spent() > data.getEarnedEntitlement()) {
                return TransactionResult.of(
                        TransactionResult.Status.INSUFFICIENT_POINTS, data.getRevision());
            }
            if (data.getAllocation().refundedComparedTo(target) <= 0) {
                return TransactionResult.of(
                        TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            long now = System.currentTimeMillis();
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(
                        TransactionResult.Status.COMBAT_LOCKED, data.getRevision());
            }
            return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
        }
    }

    /**
     * Redeems the player's quote. A wrong or missing nonce, expiry, a stale revision or a failed
     * binding check end with REPLAYED_QUOTE, EXPIRED_QUOTE, STALE_REVISION or INVALID_TARGET, and
     * all but a nonce mismatch also delete the quote. Combat and too little vanilla experience
     * keep it, so the same nonce can be retried.
     */
    public TransactionResult confirmRespec(
            ServerPlayer player, String nonce, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            RespecQuote quote = quotes.get(player.getUUID());
            // A mismatch leaves the stored quote in place, so a wrong nonce can't cancel a real
            // pending quote.
            if (quote == null || !quote.getNonce().equals(nonce)) {
                return TransactionResult.of(
                        TransactionResult.Status.REPLAYED_QUOTE,
                        data.getRevision());
            }
            if (quote.isExpired(now)) {
                quotes.remove(player.getUUID(), quote);
                return TransactionResult.of(
                        TransactionResult.Status.EXPIRED_QUOTE,
                        data.getRevision());
            }
            // Both the caller's revision and the revision stored in the quote must equal the
            // current one. Any progression change after quoting therefore voids the quote.
            if (expectedRevision != data.getRevision()
                    || quote.getExpectedRevision() != data.getRevision()) {
                quotes.remove(player.getUUID(), quote);
                return TransactionResult.of(
                        TransactionResult.Status.STALE_REVISION,
                        data.getRevision());
            }
            // The quote is kept here, so the same nonce can be confirmed once the lock lapses,
            // provided it hasn't expired by then.
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(
                        TransactionResult.Status.COMBAT_LOCKED,
                        data.getRevision());
            }

            // The target is sanitized again under the current aptitude cap. RespecRules then
            // checks the quote against the nonce, revision, allocation, entitlement, cap, player
            // level and time before any payment is taken.
            AptitudeAllocation target = AptitudeAllocation.sanitized(
                    quote.getTarget().asMap(), LevelingCommonConfig.aptitudeCap());
            int playerLevel = data.playerLevel(LevelingCommonConfig.playerCap());
            if (!RespecRules.isBoundCurrentAndPriced(
                    quote,
                    nonce,
                    data.getRevision(),
                    data.getAllocation(),
                    data.getEarnedEntitlement(),
                    LevelingCommonConfig.aptitudeCap(),
                    playerLevel,
                    now)) {
                quotes.remove(player.getUUID(), quote);
                return TransactionResult.of(
                        TransactionResult.Status.INVALID_TARGET,
                        data.getRevision());
            }
            // Payment comes before any state change, so a failed deduction leaves both the
            // allocation and the quote untouched.
            if (!VanillaExperience.deduct(player, quote.getRawExperienceCost())) {
                // A concrete insufficiency keeps the token retryable; a stale or
                // impossible quote must be unusable even if identifiers are replayed.
                return TransactionResult.of(
                        TransactionResult.Status.INSUFFICIENT_VANILLA_XP,
                        data.getRevision());
            }
            // The quote is deleted only after payment succeeds. The revision bump below also makes
            // any replay of the same nonce fail the revision check.
            quotes.remove(player.getUUID(), quote);
            AptitudeAllocation old = data.getAllocation();
            data.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            clearIneligibleAptitudePassives(data);
            data.incrementRevision();
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);
            emitAptitudeChanged(player, old, target, true);
            markDirty(player);
            return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
        }
    }

    /**
     * These three markers only stamp a time. They take no lock, bump no revision and schedule no
     * sync. The snapshot's active flag, isRecentlyActive and combatLocked read these stamps.
     */
    public void markActivity(ServerPlayer player) {
        data(player).ifPresent(data -> data.setLastActivityEpochMillis(System.currentTimeMillis()));
    }

    public void markDanger(ServerPlayer player) {
        data(player).ifPresent(data -> data.setLastDangerEpochMillis(System.currentTimeMillis()));
    }

    public void markCombat(ServerPlayer player) {
        data(player).ifPresent(data -> data.setLastCombatEpochMillis(System.currentTimeMillis()));
    }

    /**
     * maximumAgeMillis is clamped to [0, 3 600 000]. Asking for two hours therefore checks only
     * the last hour, and a negative age is treated as 0. Off-thread or offline lookups give false.
     */
    @Override
    public boolean isRecentlyActive(UUID playerId, long maximumAgeMillis) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (playerId == null || server == null || !server.isSameThread()) {
            return false;
        }
        ServerPlayer player = online(server, playerId);
        if (player == null) {
            return false;
        }
        Optional<PlayerProgressData> progression = data(player);
        return progression.isPresent()
                && System.currentTimeMillis() - progression.get().getLastActivityEpochMillis()
                <= Math.max(0L, Math.min(60L * 60_000L, maximumAgeMillis));
    }

    @Override
    public void addChangeListener(LevelingChangeListener listener) {
        // Null listeners are ignored, and addIfAbsent keeps duplicates out.
        if (listener != null) {
            changeListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeChangeListener(LevelingChangeListener listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * Clears both the streak and the counter toward the next award. Both feed the survival award
     * in advanceSurvivalSecond.
     */
    public void resetSurvivalStreak(ServerPlayer player) {
        data(player).ifPresent(data -> {
            synchronized (data) {
                data.setSurvivalStreakSeconds(0L);
                data.setSurvivalEligibleSeconds(0L);
                data.incrementRevision();
            }
            markDirty(player);
        });
    }

    /**
     * Expected once per eligible second. Every 300 eligible seconds it awards 1 + min(4, streak /
     * 3600) player experience: under one hour gives 1, a 2.5-hour streak (9000 s) gives 3, and 4
     * hours or more gives 5.
     */
    public void advanceSurvivalSecond(ServerPlayer player, boolean eligible) {
        if (!eligible || !LevelingCommonConfig.SURVIVAL_ENABLED.get()) {
            return;
        }
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return;
        }

        PlayerProgressData data = optional.get();
        int award = 0;
        synchronized (data) {
            long updatedStreak = SaturatingMath.add(data.getSurvivalStreakSeconds(), 1L);
            // When the counter reaches 300, 300 is subtracted and the remainder carries over to
            // the next award.
            long updatedEligible = data.getSurvivalEligibleSeconds() + 1L;
            data.setSurvivalStreakSeconds(updatedStreak);
            if (updatedEligible >= 300L) {
                data.setSurvivalEligibleSeconds(updatedEligible - 300L);
                award = 1 + Math.min(4, (int) (updatedStreak / 3_600L));
            } else {
                data.setSurvivalEligibleSeconds(updatedEligible);
            }
        }
        // A sync is scheduled every second without a revision bump. The streak therefore reaches
        // the client while any revision the client holds stays valid.
        markDirty(player);
        if (award > 0) {
            // The award runs after this lock is released, and awardPlayerExperience takes the lock
            // again itself. The source id is fixed.
            awardPlayerExperience(player, award, "solslevelingsystem:active_survival");
        }
    }

    /**
     * Sends the snapshot and the pending unlock notices at once and clears any scheduled sync, so
     * flushDue won't send the same state again. The schedule is cleared even when the data is
     * absent.
     */
    public void forceSync(ServerPlayer player) {
        data(player).ifPresent(data -> {
            LevelingNetwork.sendSnapshot(player, snapshot(player, data));
            LevelingNetwork.sendPendingPassiveUnlocks(player);
        });
        syncDue.remove(player.getUUID());
    }

    /**
     * Returns a server-side, read-only page of unlocks that have become effective but have
     * not yet been acknowledged. The method creates no capability and performs no reward.
     */
    public List<String> pendingPassiveNotifications(ServerPlayer player, int limit) {
        // Mastery levels are computed under the lock and passed to the catalog together with
        // aptitude passive levels and the set of unlocks already acknowledged.
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty() || limit <= 0) {
            return Collections.emptyList();
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            int cap = LevelingCommonConfig.masteryCap();
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (String id : MasteryIds.ALL) {
                levels.put(id, data.masteryLevel(id, cap));
            }
            return PassiveCatalog.pendingUnlocked(levels, cap,
                    data.copyAptitudePassiveLevels(), LevelingCommonConfig.PASSIVES_ENABLED.get(),
                    data.copyNotifiedPassives(), limit);
        }
    }

    /**
     * Records specific unlocks that the client has acknowledged. Only unlocks currently
     * effective server-side are accepted, so clients cannot pre-notify locked rewards.
     * Returns {@code false} when no new notification was recorded.
     */
    public boolean acknowledgePassiveNotifications(
            ServerPlayer player, List<String> passiveIds, int maximumRecords) {
        // Ids are taken in order with duplicates and nulls skipped, up to maximumRecords distinct
        // ids. For example, ["a", "a", null, "b"] with a maximum of 2 gives a and b. Each one is
        // recorded only if it isn't already recorded and the server finds it unlocked right now.
        if (passiveIds == null || passiveIds.isEmpty() || maximumRecords <= 0) {
            return false;
        }
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        boolean changed = false;
        synchronized (data) {
            int cap = LevelingCommonConfig.masteryCap();
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (String id : MasteryIds.ALL) {
                levels.put(id, data.masteryLevel(id, cap));
            }
            Set<String> existing = new LinkedHashSet<>(data.copyNotifiedPassives());
            Map<String, Integer> aptitudeLevels = data.copyAptitudePassiveLevels();
            Set<String> candidates = new LinkedHashSet<>();
            for (String id : passiveIds) {
                if (candidates.size() >= maximumRecords) {
                    break;
                }
                if (id != null) {
                    candidates.add(id);
                }
            }
            for (String id : candidates) {
                if (!existing.contains(id)
                        && PassiveCatalog.isCurrentlyUnlocked(id, levels, cap,
                        aptitudeLevels, LevelingCommonConfig.PASSIVES_ENABLED.get())) {
                    data.markPassiveNotified(id);
                    existing.add(id);
                    changed = true;
                }
            }
            // The revision moves, and a sync is scheduled, only when at least one new
            // acknowledgement was recorded.
            if (changed) {
                data.incrementRevision();
            }
        }
        if (changed) {
            markDirty(player);
        }
        return changed;
    }

    /**
     * Prunes expired quotes, then sends every sync whose time has passed. It iterates over a copy,
     * and remove(key, value) succeeds only if the entry still holds that due time. A player who
     * went offline has the entry dropped without a sync.
     */
    public void flushDue(MinecraftServer server) {
        long now = System.currentTimeMillis();
        pruneExpiredQuotes(now);
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(syncDue.entrySet())) {
            if (entry.getValue() <= now && syncDue.remove(entry.getKey(), entry.getValue())) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    forceSync(player);
                }
            }
        }
    }

    /**
     * Repairs entitlement and passive eligibility under the lock, then always rebuilds attributes,
     * even when nothing was repaired. The revision bump and the sync happen only after a repair.
     */
    public void reconcile(ServerPlayer player) {
        data(player).ifPresent(data -> {
            boolean repaired;
            synchronized (data) {
                repaired = reconcileEntitlementRules(data);
                repaired |= clearIneligibleAptitudePassives(data);
                if (repaired) {
                    data.incrementRevision();
                }
            }
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);
            if (repaired) {
                markDirty(player);
            }
        });
    }

    /**
     * Reconciles loaded persistent state against a newly applied balance snapshot and
     * emits change events for any resulting level difference.
     */
    public void reconcileAfterRulesReload(ServerPlayer player, LevelingSnapshot before) {
        // Without an earlier snapshot there is nothing to compare against, so only a plain
        // reconcile runs and no level events are emitted.
        if (before == null) {
            reconcile(player);
            return;
        }
        data(player).ifPresent(data -> {
            int aptitudeDelta;
            int newPlayerLevel;
            Map<String, Integer> newMasteryLevels = new LinkedHashMap<>();
            boolean aptitudeChanged;
            boolean passiveChanged;
            synchronized (data) {
                int previousPoints = data.getEarnedEntitlement();
                aptitudeChanged = reconcileEntitlementRules(data);
                passiveChanged = clearIneligibleAptitudePassives(data);
                aptitudeDelta = data.getEarnedEntitlement() - previousPoints;
                if (aptitudeChanged || passiveChanged) {
                    data.incrementRevision();
                }
                newPlayerLevel = data.playerLevel(LevelingCommonConfig.playerCap());
                for (String id : MasteryIds.ALL) {
                    newMasteryLevels.put(id, data.masteryLevel(id, LevelingCommonConfig.masteryCap()));
                }
            }
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);

            // Levels are compared with the snapshot taken before the reload, and events are
            // emitted outside the lock. A mastery missing from that snapshot counts as level 1.
            if (newPlayerLevel != before.getPlayerLevel()) {
                emitPlayerLevelChanged(player, before.getPlayerLevel(), newPlayerLevel, aptitudeDelta);
            }
            for (String id : MasteryIds.ALL) {
                int previous = before.getMasteryLevels().getOrDefault(id, 1);
                int updated = newMasteryLevels.getOrDefault(id, 1);
                if (updated != previous) {
                    emitMasteryLevelChanged(player, id, previous, updated);
                }
            }
            if (aptitudeChanged || passiveChanged) {
                markDirty(player);
            }
        });
    }

    /**
     * Sets player experience clamped to [0, experience at the cap]. The new points come from
     * AdministrativeEntitlementRules.afterSet, and the allocation is trimmed to fit. Returns true
     * whenever data exists, even if nothing changed.
     */
    public boolean adminSetPlayerExperience(ServerPlayer player, long experience) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        int oldLevel;
        int newLevel;
        int oldAptitudePoints;
        int newAptitudePoints;
        int aptitudeDelta;
        AptitudeAllocation oldAllocation;
        AptitudeAllocation newAllocation;
        boolean changed;
        synchronized (data) {
            int playerCap = LevelingCommonConfig.playerCap();
            // Entitlement is reconciled first, so the old level and points reflect the current
            // config before the admin change is measured.
            reconcileEntitlementRules(data);
            oldLevel = data.playerLevel(playerCap);
            oldAptitudePoints = data.getEarnedEntitlement();
            int total = LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get();
            long oldExperience = data.getPlayerExperience();
            oldAllocation = data.getAllocation();
            long cap = ProgressionCurves.cumulativePlayerRequirement(playerCap, playerCap);
            long updated = Math.min(cap, Math.max(0L, experience));
            data.setPlayerExperience(updated);
            newLevel = data.playerLevel(playerCap);
            newAptitudePoints = AdministrativeEntitlementRules.afterSet(
                    oldLevel, newLevel, oldAptitudePoints, playerCap, total);
            int rules = ProgressionCurves.aptitudeEntitlement(newLevel, playerCap, total);
            // offset keeps only points above the rules-based grant and is never negative. For
            // example, afterSet giving 12 against a rules grant of 10 stores an offset of 2, while
            // 8 against 10 stores 0.
            int offset = Math.max(0, newAptitudePoints - rules);
            data.setEarnedEntitlement(newAptitudePoints);
            data.setEntitlementRulesOffset(offset);
            // Recording the current caps and budget as observed keeps reconcileEntitlementRules
            // from translating this offset a second time.
            data.setObservedEntitlementRules(
                    playerCap, LevelingCommonConfig.aptitudeCap(), total);
            // If the new entitlement is lower, ranks are removed from the last aptitudes first, as
            // in reconciledAllocation.
            newAllocation = reconciledAllocation(data);
            data.setAllocation(newAllocation, LevelingCommonConfig.aptitudeCap());
            boolean passiveChanged = clearIneligibleAptitudePassives(data);
            aptitudeDelta = data.getEarnedEntitlement() - oldAptitudePoints;
            changed = oldExperience != updated
                    || oldAptitudePoints != newAptitudePoints
                    || !oldAllocation.equals(newAllocation)
                    || passiveChanged;
            if (changed) {
                data.incrementRevision();
            }
        }
        if (changed) {
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);
            if (newLevel != oldLevel) {
                emitPlayerLevelChanged(player, oldLevel, newLevel, aptitudeDelta);
            }
            if (!oldAllocation.equals(newAllocation)) {
                emitAptitudeChanged(player, oldAllocation, newAllocation, false);
            }
            markDirty(player);
        }
        return true;
    }

    public boolean adminSetPlayerLevel(ServerPlayer player, int level) {
        // The level is clamped to [1, playerCap] and turned into its cumulative experience
        // requirement. The experience setter then handles entitlement, allocation and events.
        int safeLevel = SaturatingMath.clamp(level, 1, LevelingCommonConfig.playerCap());
        return adminSetPlayerExperience(
                player,
                ProgressionCurves.cumulativePlayerRequirement(
                        safeLevel,
                        LevelingCommonConfig.playerCap()));
    }

    /**
     * Sets mastery experience to the cumulative requirement for the clamped level. Unlike awards,
     * it adds no recent-progress entry and doesn't rebuild attributes. An unknown id gives false,
     * and an unchanged value still gives true.
     */
    public boolean adminSetMasteryLevel(ServerPlayer player, String masteryId, int level) {
        if (!MasteryIds.ALL.contains(masteryId)) {
            return false;
        }
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        int oldLevel;
        int newLevel;
        boolean changed;
        synchronized (data) {
            int masteryCap = LevelingCommonConfig.masteryCap();
            oldLevel = data.masteryLevel(masteryId, masteryCap);
            long oldTenths = data.getMasteryExperienceTenths(masteryId);
            int safeLevel = SaturatingMath.clamp(level, 1, masteryCap);
            long updated = MasteryRules.cumulativeRequirementTenths(safeLevel, masteryCap);
            data.setMasteryExperienceTenths(masteryId, updated);
            newLevel = data.masteryLevel(masteryId, masteryCap);
            changed = oldTenths != updated;
            if (changed) {
                data.incrementRevision();
            }
        }
        if (changed) {
            if (newLevel != oldLevel) {
                emitMasteryLevelChanged(player, masteryId, oldLevel, newLevel);
            }
            markDirty(player);
        }
        return true;
    }

    /**
     * Adds points to the earned entitlement, capped at 100 000. The rules offset rises by the same
     * delta, so later entitlement reconciles keep the grant.
     */
    public boolean adminGrantAptitudePoints(ServerPlayer player, int points) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty() || points <= 0) {
            return false;
        }
        PlayerProgressData data = optional.get();
        synchronized (data) {
            reconcileEntitlementRules(data);
            int oldPoints = data.getEarnedEntitlement();
            // For example, 99 998 earned plus 5 requested stores 100 000, with a delta of 2. When
            // the stored value is already at the cap the delta is 0, which gives false.
            long updated = SaturatingMath.clamp(
                    (long) oldPoints + points, 0L, 100_000L);
            int delta = (int) updated - oldPoints;
            if (delta <= 0) {
                return false;
            }
            data.setEarnedEntitlement((int) updated);
            data.setEntitlementRulesOffset((int) SaturatingMath.clamp(
                    (long) data.getEntitlementRulesOffset() + delta,
                    -100_000L,
                    100_000L));
            data.incrementRevision();
        }
        markDirty(player);
        return true;
    }

    /**
     * scope is matched without case against five values, and anything else gives false. "all" runs
     * every section in the order below. A valid scope returns true even when nothing changed.
     */
    public boolean adminReset(ServerPlayer player, String scope) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }
        String normalized = scope == null ? "" : scope.toLowerCase(Locale.ROOT);
        if (!Arrays.asList("aptitudes", "masteries", "player", "survival", "all").contains(normalized)) {
            return false;
        }
        PlayerProgressData data = optional.get();
        int playerCap = LevelingCommonConfig.playerCap();
        int masteryCap = LevelingCommonConfig.masteryCap();
        Map<String, Integer> oldMasteryLevels = new LinkedHashMap<>();
        Map<String, Integer> newMasteryLevels = new LinkedHashMap<>();
        int oldPlayerLevel;
        int oldAptitudePoints;
        int newPlayerLevel;
        int newAptitudePoints;
        AptitudeAllocation oldAllocation;
        AptitudeAllocation newAllocation;
        boolean changed = false;
        synchronized (data) {
            oldPlayerLevel = data.playerLevel(playerCap);
            oldAptitudePoints = data.getEarnedEntitlement();
            oldAllocation = data.getAllocation();
            for (String id : MasteryIds.ALL) {
                oldMasteryLevels.put(id, data.masteryLevel(id, masteryCap));
            }

            // Clears the allocation and every aptitude passive, and re-arms last reserves with no
            // cooldown pending.
            if ("aptitudes".equals(normalized) || "all".equals(normalized)) {
                changed |= !data.getAllocation().equals(AptitudeAllocation.empty());
                data.setAllocation(AptitudeAllocation.empty(), LevelingCommonConfig.aptitudeCap());
                changed |= !data.copyAptitudePassiveLevels().isEmpty();
                data.clearAndLoadAptitudePassives(
                        Collections.emptyMap(), Collections.emptyMap());
                data.setLastReservesArmed(true);
                data.setLastReservesNextAvailableEpochMillis(0L);
            }
            // Zeroes each mastery and forgets which unlocks were acknowledged.
            if ("masteries".equals(normalized) || "all".equals(normalized)) {
                for (String id : MasteryIds.ALL) {
                    changed |= data.getMasteryExperienceTenths(id) != 0L;
                    data.setMasteryExperienceTenths(id, 0L);
                }
                changed |= !data.copyNotifiedPassives().isEmpty();
                data.clearAndLoadNotifiedPassives(Collections.emptySet());
            }
            // Zeroes experience, entitlement and offset, records the current config as observed,
            // and empties the allocation, because no points remain to back it.
            if ("player".equals(normalized) || "all".equals(normalized)) {
                changed |= data.getPlayerExperience() != 0L
                        || data.getEarnedEntitlement() != 0
                        || data.getEntitlementRulesOffset() != 0
                        || data.getObservedPlayerCap() != LevelingCommonConfig.playerCap()
                        || data.getObservedAptitudeCap() != LevelingCommonConfig.aptitudeCap()
                        || data.getObservedAptitudeBudget()
                        != LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get()
                        || !data.getAllocation().equals(AptitudeAllocation.empty());
                data.setPlayerExperience(0L);
                data.setEarnedEntitlement(0);
                data.setEntitlementRulesOffset(0);
                data.setObservedEntitlementRules(
                        LevelingCommonConfig.playerCap(),
                        LevelingCommonConfig.aptitudeCap(),
                        LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get());
                data.setAllocation(
                        AptitudeAllocation.empty(), LevelingCommonConfig.aptitudeCap());
            }
            // Runs for every scope. For example, a player-only reset drops any aptitude passive
            // whose requirements the emptied allocation or new level no longer meet.
            changed |= clearIneligibleAptitudePassives(data);
            if ("survival".equals(normalized) || "all".equals(normalized)) {
                changed |= data.getSurvivalStreakSeconds() != 0L
                        || data.getSurvivalEligibleSeconds() != 0L;
                data.setSurvivalStreakSeconds(0L);
                data.setSurvivalEligibleSeconds(0L);
            }

            newPlayerLevel = data.playerLevel(playerCap);
            newAptitudePoints = data.getEarnedEntitlement();
            newAllocation = data.getAllocation();
            for (String id : MasteryIds.ALL) {
                newMasteryLevels.put(id, data.masteryLevel(id, masteryCap));
            }
            if (changed) {
                data.incrementRevision();
            }
        }

        // With nothing changed, it skips attribute rebuilding, events and the sync.
        if (!changed) {
            return true;
        }
        AttributeReconciler.reconcile(player, data);
        PassiveAttributeReconciler.reconcile(player, data);
        if (newPlayerLevel != oldPlayerLevel) {
            emitPlayerLevelChanged(
                    player,
                    oldPlayerLevel,
                    newPlayerLevel,
                    newAptitudePoints - oldAptitudePoints);
        }
        for (String id : MasteryIds.ALL) {
            int before = oldMasteryLevels.get(id);
            int after = newMasteryLevels.get(id);
            if (after != before) {
                emitMasteryLevelChanged(player, id, before, after);
            }
        }
        if (!newAllocation.equals(oldAllocation)) {
            emitAptitudeChanged(player, oldAllocation, newAllocation, false);
        }
        markDirty(player);
        return true;
    }

    /**
     * Reads without the lock and reports basic invariant breaks: negative revision or experience,
     * an allocation larger than the entitlement, or a negative mastery. With none found it reports
     * the revision and a description of the active balance data.
     */
    public String audit(ServerPlayer player) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return "missing capability";
        }
        PlayerProgressData progress = optional.get();
        List<String> problems = new ArrayList<>();
        if (progress.getRevision() < 0L || progress.getPlayerExperience() < 0L) {
            problems.add("negative scalar");
        }
        if (progress.getAllocation().spent() > progress.getEarnedEntitlement()) {
            problems.add("allocation exceeds entitlement");
        }
        for (String id : MasteryIds.ALL) {
            if (progress.getMasteryExperienceTenths(id) < 0L) {
                problems.add("negative " + id);
            }
        }
        return problems.isEmpty()
                ? "OK (revision " + progress.getRevision() + "); balance "
                + BalanceDataManager.INSTANCE.getActive().describe()
                : String.join(", ", problems);
    }

    /**
     * Read-only. It runs the same trimming as applyReconciliation and reports the spent totals
     * plus every rank that would change, in AptitudeIds.ALL order.
     */
    public String reconciliationPreview(ServerPlayer player) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return "missing capability";
        }
        PlayerProgressData data = optional.get();
        AptitudeAllocation before = data.getAllocation();
        AptitudeAllocation after = reconciledAllocation(data);
        if (before.equals(after)) {
            return "no destructive aptitude changes";
        }

        StringBuilder builder = new StringBuilder("allocation ")
                .append(before.spent())
                .append(" -> ")
                .append(after.spent());
        for (String id : AptitudeIds.ALL) {
            if (before.rank(id) != after.rank(id)) {
                builder.append("; ")
                        .append(id)
                        .append(' ')
                        .append(before.rank(id))
                        .append(" -> ")
                        .append(after.rank(id));
            }
        }
        return builder.toString();
    }

    /**
     * Trims the allocation to the earned entitlement and clears passives that no longer qualify.
     * Returns true whenever data exists, including when nothing needed repair.
     */
    public boolean applyReconciliation(ServerPlayer player) {
        Optional<PlayerProgressData> optional = data(player);
        if (optional.isEmpty()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        AptitudeAllocation old;
        AptitudeAllocation target;
        synchronized (data) {
            old = data.getAllocation();
            target = reconciledAllocation(data);
            boolean aptitudeChanged = !target.equals(old);
            if (aptitudeChanged) {
                data.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            }
            boolean passiveChanged = clearIneligibleAptitudePassives(data);
            if (!aptitudeChanged && !passiveChanged) {
                return true;
            }
            data.incrementRevision();
        }
        AttributeReconciler.reconcile(player, data);
        PassiveAttributeReconciler.reconcile(player, data);
        if (!old.equals(target)) {
            emitAptitudeChanged(player, old, target, false);
        }
        markDirty(player);
        return true;
    }

    /**
     * Sets to 0 every aptitude passive whose rank or player-level requirement the effective
     * allocation and current level no longer meet. It must be called under the data lock, and
     * callers bump the revision when it returns true.
     */
    private boolean clearIneligibleAptitudePassives(PlayerProgressData data) {
        AptitudeAllocation effectiveAllocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        Set<String> invalid = AptitudePassiveRules.ineligiblePassives(
                data.copyAptitudePassiveLevels(),
                effectiveAllocation,
                data.playerLevel(LevelingCommonConfig.playerCap()),
                new AptitudePassiveRules.PlayerLevelRequirement() {
                    @Override
                    public int requiredPlayerLevel(String passiveId, int passiveLevel) {
                        return LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                                passiveId, passiveLevel);
                    }
                });
        for (String id : invalid) {
            data.setAptitudePassiveLevel(id, 0);
        }
        return !invalid.isEmpty();
    }

    /**
     * Sanitizes the stored allocation, then removes any ranks above the earned entitlement,
     * starting from the last aptitude in AptitudeIds.ALL and moving backwards. For example, with
     * order A, B, C, ranks 3/2/4 and 3 earned, the excess of 6 takes C to 0 and B to 0, leaving A
     * at 3.
     */
    private AptitudeAllocation reconciledAllocation(PlayerProgressData data) {
        Map<String, Integer> result = new LinkedHashMap<>(AptitudeAllocation.sanitized(
                data.getAllocation().asMap(),
                LevelingCommonConfig.aptitudeCap()).asMap());
        int excess = Math.max(0, result.values().stream().mapToInt(Integer::intValue).sum()
                - data.getEarnedEntitlement());
        List<String> order = new ArrayList<>(AptitudeIds.ALL);
        Collections.reverse(order);
        for (String id : order) {
            if (excess <= 0) {
                break;
            }
            int removed = Math.min(excess, result.get(id));
            result.put(id, result.get(id) - removed);
            excess -= removed;
        }
        // The trimmed map is sanitized again before it is returned.
        return AptitudeAllocation.sanitized(result, LevelingCommonConfig.aptitudeCap());
    }

    /**
     * Each emit method posts the bus event first and then calls every listener. A listener's
     * RuntimeException is logged and swallowed, so later listeners still run and the caller's
     * mutation still completes. Errors are not caught.
     */
    private void emitPlayerLevelChanged(
            ServerPlayer player, int oldLevel, int newLevel, int aptitudePointsDelta) {
        NeoForge.EVENT_BUS.post(
                new PlayerLevelChangedEvent(player, oldLevel, newLevel, aptitudePointsDelta));
        PlayerLevelChange change = new PlayerLevelChange(
                player.getUUID(), oldLevel, newLevel, aptitudePointsDelta);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onPlayerLevelChanged(change);
            } catch (RuntimeException exception) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during player-level change", exception);
            }
        }
    }

    private void emitMasteryLevelChanged(
            ServerPlayer player, String masteryId, int oldLevel, int newLevel) {
        NeoForge.EVENT_BUS.post(
                new MasteryLevelChangedEvent(player, masteryId, oldLevel, newLevel));
        MasteryLevelChange change = new MasteryLevelChange(
                player.getUUID(), masteryId, oldLevel, newLevel);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onMasteryLevelChanged(change);
            } catch (RuntimeException exception) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during Mastery-level change", exception);
            }
        }
    }

    private void emitAptitudeChanged(
            ServerPlayer player,
            AptitudeAllocation oldAllocation,
            AptitudeAllocation newAllocation,
            boolean paid) {
        NeoForge.EVENT_BUS.post(
                new AptitudeChangedEvent(player, oldAllocation, newAllocation, paid));
        AptitudeChange change = new AptitudeChange(
                player.getUUID(), oldAllocation, newAllocation, paid);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onAptitudeChanged(change);
            } catch (RuntimeException exception) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during aptitude change", exception);
            }
        }
    }

    /**
     * putIfAbsent leaves an existing due time in place. For example, changes at t=0 and t=900 ms
     * both go out in the sync due at t=1000.
     */
    public void markDirty(ServerPlayer player) {
        syncDue.putIfAbsent(player.getUUID(), System.currentTimeMillis() + SYNC_DELAY_MILLIS);
    }

    /** Drops the pending respec quote and scheduled sync of a disconnected player. */
    public void clearSession(ServerPlayer player) {
        // Removes the player's quote and scheduled sync so neither outlives the session.
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        quotes.remove(playerId);
        syncDue.remove(playerId);
    }

    private void pruneExpiredQuotes(long now) {
        // Null values are removed along with expired quotes.
        quotes.entrySet().removeIf(entry ->
                entry.getValue() == null || entry.getValue().isExpired(now));
    }

    /**
     * Preserves independently granted entitlement points while ensuring that changing the
     * total budget translates the existing override by the corresponding rules delta.
     */
    private boolean reconcileEntitlementRules(PlayerProgressData data) {
        // Records the caps and budget it last applied. When they differ from the current config,
        // the stored offset is moved so the grant stays the same. Earned points are never lowered
        // here.
        int playerCap = LevelingCommonConfig.playerCap();
        int aptitudeCap = LevelingCommonConfig.aptitudeCap();
        int budget = LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get();
        // currentRules is the automatic grant for the player's level under the current cap and
        // budget.
        int currentRules = ProgressionCurves.aptitudeEntitlement(
                data.playerLevel(playerCap), playerCap, budget);
        int oldEarned = data.getEarnedEntitlement();
        int oldOffset = data.getEntitlementRulesOffset();
        int oldPlayerCap = data.getObservedPlayerCap();
        int oldAptitudeCap = data.getObservedAptitudeCap();
        int oldBudget = data.getObservedAptitudeBudget();

        // Preserve administrative points that exceed the old automatic grant. When the
        // player cap or total budget changes, translate that granted surplus by the new
        // rules delta so raising or lowering the economy does not destroy external rewards.
        long translatedOffset = oldOffset;
        // Translation runs only when the recorded cap is at least 2, the recorded budget is
        // non-negative, and the cap or budget changed. For example, old rules 20, new rules 30 and
        // offset 5 give a translated offset of -5, so desired stays at 25.
        if (oldPlayerCap >= 2
                && oldBudget >= 0
                && (oldPlayerCap != playerCap || oldBudget != budget)) {
            int previousRules = ProgressionCurves.aptitudeEntitlement(
                    data.playerLevel(oldPlayerCap), oldPlayerCap, oldBudget);
            translatedOffset += (long) previousRules - currentRules;
        }
        // The offset is clamped to ±100 000, and desired to [0, 100 000].
        int offset = (int) SaturatingMath.clamp(translatedOffset, -100_000L, 100_000L);
        int desired = (int) SaturatingMath.clamp(
                (long) currentRules + offset, 0L, 100_000L);
        // A poorly translated or externally supplied value must not reset authoritative
        // points. It may be intentionally left above the current economy's ceiling.
        int earned = Math.max(oldEarned, desired);
        data.setEarnedEntitlement(earned);
        // The offset is recomputed from the final earned value, so earned = rules + offset holds
        // unless the clamp applies.
        data.setEntitlementRulesOffset(
                (int) SaturatingMath.clamp((long) earned - currentRules, -100_000L, 100_000L));
        data.setObservedEntitlementRules(playerCap, aptitudeCap, budget);
        // Also true when only the config differs from what was recorded, so callers bump the
        // revision and resync even when the points are unchanged.
        return earned != oldEarned
                || data.getEntitlementRulesOffset() != oldOffset
                || oldPlayerCap != playerCap
                || oldAptitudeCap != aptitudeCap
                || oldBudget != budget;
    }

    private boolean combatLocked(PlayerProgressData data, long now) {
        // Locked while less than COMBAT_LOCK_SECONDS has passed since the last combat mark. For
        // example, with a 10 s lock a mark 9.5 s ago locks. With 0 configured, no non-negative
        // elapsed time locks.
        return now - data.getLastCombatEpochMillis()
                < LevelingCommonConfig.COMBAT_LOCK_SECONDS.get() * 1_000L;
    }

    private static String validSource(String sourceId) {
        // A null source, one longer than 128 characters, or one that isn't a valid resource
        // location is replaced by the fixed external id.
        if (sourceId == null || sourceId.length() > 128 || ResourceLocation.tryParse(sourceId) == null) {
            return "solslevelingsystem:external";
        }
        return sourceId;
    }

    private static ServerPlayer online(MinecraftServer server, UUID playerId) {
        // Returns null for a missing server or id, or for a player who is not online.
        return server == null || playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }
}
