/*
 * Runs player progression on the server: experience and Mastery awards, aptitude point
 * entitlement, aptitude allocation, passives, paid respecs, survival streaks and admin edits, all
 * working on the PlayerProgressData attached to each player. Each change takes the lock on that
 * data object, validates against the expected revision where the caller supplies one, changes the
 * data, then increments the revision. Where needed it then reconciles attributes, posts Forge
 * events and calls registered listeners, and marks the player dirty. Dirty players sit in syncDue
 * until flushDue sends them a snapshot. Respec quotes are stored per player by createRespecQuote
 * and consumed or discarded by confirmRespec.
 */
package com.pelnera.levelingsystem.forge1165.progression;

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
import com.pelnera.levelingsystem.forge1165.attribute.AttributeReconciler;
import com.pelnera.levelingsystem.forge1165.attribute.PassiveAttributeReconciler;
import com.pelnera.levelingsystem.forge1165.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.forge1165.config.BalanceDataManager;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1165.integration.TitleIntegration;
import com.pelnera.levelingsystem.forge1165.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;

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

import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Single shared service, reached through INSTANCE because the constructor is private. It serves
 * the public LevelingApi.Provider calls keyed by UUID and the player-based calls used by the rest
 * of the mod.
 */
public final class LevelingService implements LevelingApi.Provider {
    public static final LevelingService INSTANCE = new LevelingService();
    /**
     * Sync batching delay: markDirty stores now plus this many milliseconds, and flushDue sends
     * the snapshot once that time has passed.
     */
    private static final long SYNC_DELAY_MILLIS = 1000L;
    /**
     * Upper bound on a single award through the UUID-based API. Mastery awards are in tenths, so
     * their bound is this value times 10.
     */
    private static final long MAX_EXTERNAL_AWARD = 1_000_000L;
    /**
     * Server-wide limit on stored respec quotes. A player who already has a quote can still
     * replace it when the map is full.
     */
    private static final int MAX_ACTIVE_QUOTES = 1024;

    /**
     * Source of the respec nonces. Two 64-bit draws are combined per quote.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * At most one pending respec quote per player UUID; creating a new quote overwrites the
     * previous one, so only the latest nonce can be confirmed.
     */
    private final Map<UUID, RespecQuote> quotes = new ConcurrentHashMap<>();
    /**
     * Player UUID to the epoch-millisecond deadline of their next snapshot push. Concurrent maps
     * let markDirty and flushDue touch entries without a shared lock.
     */
    private final Map<UUID, Long> syncDue = new ConcurrentHashMap<>();
    /**
     * Copy-on-write list, so the emit methods can iterate while listeners are added or removed,
     * and each emit sees a stable list.
     */
    private final CopyOnWriteArrayList<LevelingChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    private LevelingService() {
    }

    /**
     * Gateway used by nearly every method here. It is empty when the capability is missing or the
     * stored data is marked future-schema quarantined, so quarantined data is neither read nor
     * changed through these calls.
     */
    public Optional<PlayerProgressData> data(ServerPlayerEntity player) {
        return PlayerProgressCapability.get(player).resolve()
                .filter(value -> !value.isFutureSchemaQuarantined());
    }

    @Override
    public Optional<LevelingSnapshot> getSnapshot(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Snapshots are only built when func_213162_bc reports true. Otherwise, or with no server
        // or null id, the result is empty instead of reading player data from another context.
        if (playerId == null || server == null || !server.func_213162_bc()) return Optional.empty();
        ServerPlayerEntity player = online(server, playerId);
        return player == null ? Optional.empty() : data(player).map(value -> snapshot(player, value));
    }

    @Override
    public double adjustStateApplicationChance(UUID playerId, double baseChance) {
        // Clamps the incoming chance to [0, 1] before any other check, so every early return still
        // yields a bounded value (1.4 becomes 1.0, -0.2 becomes 0.0).
        double bounded = Math.max(0.0D, Math.min(1.0D, baseChance));
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (playerId == null || server == null || !server.func_213162_bc()) return bounded;
        ServerPlayerEntity player = online(server, playerId);
        if (player == null) return bounded;
        Optional<PlayerProgressData> value = data(player);
        if (!value.isPresent()) return bounded;
        // Uses the effective allocation, limited by the aptitude cap and the earned entitlement,
        // so ranks beyond what the player currently earns do not change the chance.
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                value.get().getAllocation(), LevelingCommonConfig.aptitudeCap(),
                value.get().getEarnedEntitlement());
        return AptitudeEffects.calculate(allocation).adjustedStateChance(bounded);
    }

    /**
     * Builds the full read model sent to the client and handed to API callers. It takes levels
     * under the current caps, defensive copies of the maps and recent-progress lists, and the
     * derived progress bar and cooldown values.
     */
    public LevelingSnapshot snapshot(ServerPlayerEntity player, PlayerProgressData data) {
        int playerCap = LevelingCommonConfig.playerCap();
        int masteryCap = LevelingCommonConfig.masteryCap();
        int playerLevel = data.playerLevel(playerCap);
        Map<String, Integer> masteryLevels = new LinkedHashMap<>();
        for (String id : MasteryIds.ALL) masteryLevels.put(id, data.masteryLevel(id, masteryCap));
        long now = System.currentTimeMillis();
        // Active means activity within the last 120 seconds and danger within the last 300
        // seconds; both must hold.
        boolean active = now - data.getLastActivityEpochMillis() <= 120_000L
                && now - data.getLastDangerEpochMillis() <= 300_000L;
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        // At the player cap the bar is pinned full: required is 1 and progress equals required.
        // Below the cap, required is at least 1, so the client never divides by zero.
        long experienceRequired = playerLevel >= playerCap
                ? 1L : Math.max(1L, ProgressionCurves.playerRequirement(playerLevel));
        long experienceInto = playerLevel >= playerCap
                ? experienceRequired
                : ProgressionCurves.experienceWithinLevel(
                        data.getPlayerExperience(), playerLevel, playerCap);
        // Rounds the remaining cooldown up to whole seconds: 1500 ms left gives (1500 + 999) /
        // 1000 = 2. A deadline in the past gives a negative value, which the max turns into 0.
        long lastReservesCooldownRemainingSeconds = Math.max(0L,
                (data.getLastReservesNextAvailableEpochMillis() - now + 999L) / 1000L);
        return new LevelingSnapshot(player.func_110124_au(), data.getRevision(), data.getPlayerExperience(),
                playerLevel, playerCap,
                LevelingCommonConfig.aptitudeCap(), masteryCap, data.getEarnedEntitlement(), allocation,
                data.copyMasteryExperienceTenths(), masteryLevels, data.copyMasteryPassiveEnabled(),
                data.copyAptitudePassiveLevels(), data.copyAptitudePassiveEnabled(),
                data.getSurvivalStreakSeconds(), active, LevelingCommonConfig.PASSIVES_ENABLED.get(),
                new ArrayList<>(data.copyRecentPlayer()), new ArrayList<>(data.copyRecentMastery()),
                experienceInto, experienceRequired, displayData(player, allocation),
                lastReservesCooldownRemainingSeconds, data.isLastReservesArmed());
    }


    /**
     * Gathers display-only values: the profile name, equipped title, several live attribute
     * values, the movement bonus as a percent, the aptitude-derived effect values and the held
     * item's registry id and weapon classification.
     */
    private static LevelingSnapshot.DisplayData displayData(ServerPlayerEntity player,
            AptitudeAllocation allocation) {
        AptitudeEffects effects = AptitudeEffects.calculate(allocation);
        // The base is floored at 0.0001 so the ratio below cannot divide by zero.
        double movementBase = Math.max(0.0001D,
                player.func_233638_c_(Attributes.field_233821_d_));
        // Percent change of the current value over the base. For example 0.13 over 0.10 gives (1.3
        // - 1) * 100 = 30.
        double movementPercent = (player.func_233637_b_(Attributes.field_233821_d_)
                / movementBase - 1.0D) * 100.0D;
        double levelingMovementPercent = effects.getMovementSpeed() * 100.0D;
        double scholarExperiencePercent = effects.getScholarExperience() * 100.0D;
        ItemStack held = player.func_184614_ca();
        // An empty held stack produces no registry id; it is later sent as an empty string.
        ResourceLocation itemId = held.func_190926_b() ? null
                : ForgeRegistries.ITEMS.getKey(held.func_77973_b());
        WeaponClassification classification = WeaponClassifier.classify(held);

        return new LevelingSnapshot.DisplayData(
                player.func_146103_bH().getName(),
                TitleIntegration.equippedTitle(player),
                player.func_233637_b_(Attributes.field_233818_a_),
                player.func_233637_b_(Attributes.field_233826_i_),
                player.func_233637_b_(Attributes.field_233827_j_),
                movementPercent,
                scholarExperiencePercent,
                effects.getMaxHealth(),
                effects.getArmor(),
                effects.getToughness(),
                levelingMovementPercent,
                scholarExperiencePercent,
                itemId == null ? "" : itemId.toString(),
                classification);
    }

    @Override
    public boolean awardPlayerExperience(UUID playerId, long amount, String sourceId) {
        if (playerId == null || amount <= 0L) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        long boundedAmount = Math.min(MAX_EXTERNAL_AWARD, amount);
        String boundedSource = validSource(sourceId);
        // When func_213162_bc reports false, the award is queued on the server with server.execute
        // and true is returned at once. A true result therefore means scheduled, even if the
        // player has logged off by the time the task runs.
        if (!server.func_213162_bc()) {
            server.execute(() -> {
                ServerPlayerEntity scheduledPlayer = online(server, playerId);
                if (scheduledPlayer != null) {
                    awardPlayerExperience(scheduledPlayer, boundedAmount, boundedSource);
                }
            });
            return true;
        }
        ServerPlayerEntity player = online(server, playerId);
        return player != null && awardPlayerExperience(player, boundedAmount, boundedSource);
    }

    /**
     * Player-based award. It returns false when nothing could be applied: a non-positive amount,
     * no usable data, or experience already at the cap.
     */
    public boolean awardPlayerExperience(ServerPlayerEntity player, long amount, String sourceId) {
        if (amount <= 0L) return false;
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        PlayerProgressData data = optional.get();
        synchronized (data) {
            int cap = LevelingCommonConfig.playerCap();
            int oldLevel = data.playerLevel(cap);
            // Total experience needed to reach the cap level. Experience is never stored above it.
            long capXp = ProgressionCurves.cumulativePlayerRequirement(cap, cap);
            long oldExperience = data.getPlayerExperience();
            if (oldExperience >= capXp) return false;
            // Saturating add, then clamp to the cap total. For example, with old experience at
            // capXp - 50 and an award of 200, the stored value becomes capXp and only 50 counts as
            // applied.
            long nextXp = Math.min(capXp, SaturatingMath.add(oldExperience, amount));
            if (nextXp == oldExperience) return false;
            data.setPlayerExperience(nextXp);
            int newLevel = data.playerLevel(cap);
            // The entitlement is recomputed after the experience changes, so points earned from
            // the new level are in place before the event reports the difference.
            int oldEntitlement = data.getEarnedEntitlement();
            reconcileEntitlementRules(data);
            // The recent-progress entry stores the applied player experience times 10, matching
            // the tenths unit used for Mastery entries.
            data.addRecentPlayer(new RecentProgress(validSource(sourceId),
                    SaturatingMath.multiply(nextXp - oldExperience, 10L),
                    System.currentTimeMillis()));
            data.incrementRevision();
            // Level-change notifications run while the data lock is still held, so listeners see
            // the data already updated.
            if (newLevel != oldLevel) {
                emitPlayerLevelChanged(player, oldLevel, newLevel,
                        data.getEarnedEntitlement() - oldEntitlement);
            }
        }
        markDirty(player);
        return true;
    }

    @Override
    public boolean awardMasteryExperienceTenths(UUID playerId, String masteryId, long amountTenths,
            String sourceId) {
        if (playerId == null || !MasteryIds.ALL.contains(masteryId) || amountTenths <= 0L) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;
        // Same external bound as player awards but in tenths, i.e. at most 10,000,000 tenths per
        // call.
        long boundedAmount = Math.min(MAX_EXTERNAL_AWARD * 10L, amountTenths);
        String boundedSource = validSource(sourceId);
        if (!server.func_213162_bc()) {
            server.execute(() -> {
                ServerPlayerEntity scheduledPlayer = online(server, playerId);
                if (scheduledPlayer != null) {
                    awardMasteryExperienceTenths(scheduledPlayer, masteryId, boundedAmount, boundedSource);
                }
            });
            return true;
        }
        ServerPlayerEntity player = online(server, playerId);
        return player != null
                && awardMasteryExperienceTenths(player, masteryId, boundedAmount, boundedSource);
    }

    public boolean awardMasteryExperienceTenths(ServerPlayerEntity player, String masteryId,
            long amountTenths, String sourceId) {
        // Boolean view of the applied amount: true only when at least one tenth was stored.
        return awardMasteryExperienceTenthsApplied(
                player, masteryId, amountTenths, sourceId) > 0L;
    }

    /**
     * Returns the tenths actually added. That is 0 for unknown Mastery ids, non-positive amounts,
     * Mastery disabled in config, missing data, or experience already at the cap total. Otherwise
     * it may be less than requested when the cap clamps it.
     */
    public long awardMasteryExperienceTenthsApplied(ServerPlayerEntity player,
            String masteryId, long amountTenths, String sourceId) {
        if (!MasteryIds.ALL.contains(masteryId) || amountTenths <= 0L
                || !LevelingCommonConfig.MASTERY_ENABLED.get()) return 0L;
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return 0L;
        PlayerProgressData data = optional.get();
        long applied;
        synchronized (data) {
            int cap = LevelingCommonConfig.masteryCap();
            int oldLevel = data.masteryLevel(masteryId, cap);
            long maximum = MasteryRules.cumulativeRequirementTenths(cap, cap);
            long oldXp = data.getMasteryExperienceTenths(masteryId);
            if (oldXp >= maximum) return 0L;
            // Saturating add clamped to the cap total. The difference from the old value is what
            // callers receive and what the recent list records.
            long next = Math.min(maximum, SaturatingMath.add(oldXp, amountTenths));
            if (next == oldXp) return 0L;
            applied = next - oldXp;
            data.setMasteryExperienceTenths(masteryId, next);
            data.addRecentMastery(new RecentProgress(validSource(sourceId), applied,
                    System.currentTimeMillis()));
            int newLevel = data.masteryLevel(masteryId, cap);
            data.incrementRevision();
            if (newLevel != oldLevel) emitMasteryLevelChanged(player, masteryId, oldLevel, newLevel);
        }
        markDirty(player);
        return applied;
    }

    /**
     * Applies an allocation that only adds ranks, at no cost. Checks run in order: revision, exact
     * sanitization match, points, combat lock. An unchanged allocation then succeeds without a
     * revision bump, and any lowered rank is refused with QUOTE_REQUIRED so it must go through a
     * paid respec.
     */
    public TransactionResult commitFreeAllocation(ServerPlayerEntity player,
            AptitudeAllocation requested, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent() || requested == null) return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            if (expectedRevision != data.getRevision()) return TransactionResult.of(TransactionResult.Status.STALE_REVISION, data.getRevision());
            AptitudeAllocation target = AptitudeAllocation.sanitized(requested.asMap(), LevelingCommonConfig.aptitudeCap());
            // The request must already be in sanitized form. Out-of-range input is rejected as
            // INVALID_TARGET rather than silently corrected into something else.
            if (!target.equals(requested)) return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, data.getRevision());
            if (target.spent() > data.getEarnedEntitlement()) return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_POINTS, data.getRevision());
            AptitudeAllocation current = data.getAllocation();
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(TransactionResult.Status.COMBAT_LOCKED, data.getRevision());
            }
            if (current.equals(target)) return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
            // refundedComparedTo above zero means at least one rank would drop. That path must use
            // createRespecQuote and confirmRespec.
            if (current.refundedComparedTo(target) > 0) return TransactionResult.of(TransactionResult.Status.QUOTE_REQUIRED, data.getRevision());
            data.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            // Raising ranks can still leave passives ineligible under the new effective
            // allocation, so they are cleared before the revision bump and attribute
            // reconciliation.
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
     * Changes one passive by id. Mastery passives from PassiveCatalog can only be toggled once
     * unlocked. Aptitude passives known to AptitudePassiveRules can be toggled, downgraded or
     * upgraded. Every path checks the revision and the global passives switch first.
     */
    public TransactionResult changeVitalityPassive(ServerPlayerEntity player, String passiveId,
            VitalityPassiveAction action, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        PlayerProgressData value = optional.get();
        synchronized (value) {
            if (expectedRevision != value.getRevision()) return TransactionResult.of(TransactionResult.Status.STALE_REVISION, value.getRevision());
            if (!LevelingCommonConfig.PASSIVES_ENABLED.get()) return TransactionResult.of(TransactionResult.Status.PASSIVE_DISABLED, value.getRevision());

            // A non-null catalog entry sends the request down the Mastery branch. That branch
            // finishes and returns on its own, without reaching the shared tail below.
            PassiveDefinition masteryPassive = PassiveCatalog.byId(passiveId);
            if (masteryPassive != null) {
                int masteryLevel = value.masteryLevel(masteryPassive.getMasteryId(), LevelingCommonConfig.masteryCap());
                // Mastery passives accept only TOGGLE, and only when the current Mastery level
                // unlocks them under the configured cap.
                if (action != VitalityPassiveAction.TOGGLE
                        || !masteryPassive.isUnlocked(masteryLevel, LevelingCommonConfig.masteryCap())) {
                    return TransactionResult.of(TransactionResult.Status.PASSIVE_REQUIREMENTS, value.getRevision());
                }
                value.setMasteryPassiveEnabled(passiveId, !value.isMasteryPassiveEnabled(passiveId));
                value.incrementRevision();
                PassiveAttributeReconciler.reconcile(player, value);
                markDirty(player);
                return TransactionResult.of(TransactionResult.Status.SUCCESS, value.getRevision());
            } else {
                if (!AptitudePassiveRules.isKnown(passiveId)) {
                    return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, value.getRevision());
                }
                if (action == null) {
                    return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, value.getRevision());
                }
                // The limit breaker passive has its own lock: while LimitBreakerHandler blocks
                // passive changes, any action on it returns COMBAT_LOCKED.
                if ("solslevelingsystem:luck/limit_breaker".equals(passiveId)
                        && LimitBreakerHandler.blocksPassiveMutation(player)) {
                    return TransactionResult.of(TransactionResult.Status.COMBAT_LOCKED, value.getRevision());
                }
                int current = value.getAptitudePassiveLevel(passiveId);
                if (action == VitalityPassiveAction.TOGGLE) {
                    // Toggling needs at least level 1 and a passive marked toggleable. A level-0
                    // passive has nothing to switch.
                    if (current <= 0 || !AptitudePassiveRules.isToggleable(passiveId)) {
                        return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, value.getRevision());
                    }
                    value.setAptitudePassiveEnabled(passiveId, !value.isAptitudePassiveEnabled(passiveId));
                } else if (action == VitalityPassiveAction.DOWNGRADE) {
                    if (current <= 0) {
                        return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, value.getRevision());
                    }
                    value.setAptitudePassiveLevel(passiveId, current - 1);
                } else {
                    // Any other action counts as an upgrade. For example, from level 2 the target
                    // is 3. It must not exceed the passive's max level, the linked aptitude's
                    // effective rank must meet the rank required for 3, and the player level must
                    // meet the configured level for 3.
                    int next = current + 1;
                    AptitudeAllocation allocation = AptitudeAllocation.effective(value.getAllocation(),
                            LevelingCommonConfig.aptitudeCap(), value.getEarnedEntitlement());
                    int requiredRank = AptitudePassiveRules.requiredAptitudeRank(passiveId, next);
                    int requiredPlayerLevel = LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(passiveId, next);
                    if (next > AptitudePassiveRules.maxLevel(passiveId)
                            || allocation.rank(AptitudePassiveRules.aptitudeId(passiveId)) < requiredRank
                            || value.playerLevel(LevelingCommonConfig.playerCap()) < requiredPlayerLevel) {
                        return TransactionResult.of(TransactionResult.Status.PASSIVE_REQUIREMENTS, value.getRevision());
                    }
                    value.setAptitudePassiveLevel(passiveId, next);
                }
            }
            // Only the aptitude passive branch reaches this point. The attribute work and dirty
            // mark that follow run after the lock is released.
            value.incrementRevision();
        }
        AttributeReconciler.reconcile(player, value);
        PassiveAttributeReconciler.reconcile(player, value);
        markDirty(player);
        return TransactionResult.of(TransactionResult.Status.SUCCESS, value.getRevision());
    }

    /**
     * Boolean form: true toggles, false upgrades.
     */
    public TransactionResult changeVitalityPassive(ServerPlayerEntity player, String passiveId,
            boolean toggle, long expectedRevision) {
        // Maps the boolean onto the enum form, so both overloads go through the same checks.
        return changeVitalityPassive(player, passiveId,
                toggle ? VitalityPassiveAction.TOGGLE : VitalityPassiveAction.UPGRADE, expectedRevision);
    }

    /**
     * Prices a respec that lowers at least one rank and stores it as this player's single pending
     * quote. Every failed condition yields an empty result, with no status to say why;
     * validateRespecQuoteRequest reports the reason.
     */
    public Optional<RespecQuote> createRespecQuote(ServerPlayerEntity player,
            AptitudeAllocation requested, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent() || requested == null) return Optional.empty();
        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            AptitudeAllocation target = AptitudeAllocation.sanitized(requested.asMap(), LevelingCommonConfig.aptitudeCap());
            if (expectedRevision != data.getRevision() || !target.equals(requested)
                    || target.spent() > data.getEarnedEntitlement()
                    || data.getAllocation().refundedComparedTo(target) <= 0
                    || combatLocked(data, now)
                    || LimitBreakerHandler.blocksPassiveMutation(player)) return Optional.empty();
            // The respec cost depends on how many ranks are refunded and on the player's current
            // level.
            int refunded = data.getAllocation().refundedComparedTo(target);
            int level = data.playerLevel(LevelingCommonConfig.playerCap());
            int cost = RespecRules.rawExperienceCost(refunded, level);
            // The nonce is two random longs written as unsigned base-36 strings and joined.
            // confirmRespec must present exactly this string.
            String nonce = Long.toUnsignedString(random.nextLong(), 36)
                    + Long.toUnsignedString(random.nextLong(), 36);
            RespecQuote quote = new RespecQuote(nonce, data.getRevision(), target, cost,
                    now + (long) LevelingCommonConfig.QUOTE_EXPIRY_SECONDS.get() * 1000L);
            // Expired quotes are pruned first, so the capacity check counts only live quotes. A
            // player who already has an entry may replace it even at capacity.
            pruneExpiredQuotes(now);
            if (!quotes.containsKey(player.func_110124_au()) && quotes.size() >= MAX_ACTIVE_QUOTES) {
                return Optional.empty();
            }
            quotes.put(player.func_110124_au(), quote);
            return Optional.of(quote);
        }
    }

    /**
     * Runs the same checks as createRespecQuote, without creating a quote, so the caller gets a
     * specific status. Here the revision is checked before the null request, so a stale caller
     * sees STALE_REVISION even with a null request.
     */
    public TransactionResult validateRespecQuoteRequest(ServerPlayerEntity player,
            AptitudeAllocation requested, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        PlayerProgressData data = optional.get();
        synchronized (data) {
            if (expectedRevision != data.getRevision()) {
                return TransactionResult.of(TransactionResult.Status.STALE_REVISION, data.getRevision());
            }
            if (requested == null) {
                return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            AptitudeAllocation target = AptitudeAllocation.sanitized(
                    requested.asMap(), LevelingCommonConfig.aptitudeCap());
            if (!target.equals(requested)) {
                return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            if (target.spent() > data.getEarnedEntitlement()) {
                return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_POINTS, data.getRevision());
            }
            // A target that refunds nothing does not need a paid respec; it is invalid on this
            // path.
            if (data.getAllocation().refundedComparedTo(target) <= 0) {
                return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            long now = System.currentTimeMillis();
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(TransactionResult.Status.COMBAT_LOCKED, data.getRevision());
            }
            return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
        }
    }

    /**
     * Consumes a quote. The nonce, expiry, revision, combat lock, current pricing and vanilla
     * experience must all pass before the allocation changes. Expired, stale or mispriced quotes
     * are discarded. A wrong nonce, combat lock or too little experience leaves the quote in place
     * for a later attempt within its expiry.
     */
    public TransactionResult confirmRespec(ServerPlayerEntity player, String nonce, long expectedRevision) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return TransactionResult.of(TransactionResult.Status.NO_DATA, -1L);
        PlayerProgressData data = optional.get();
        synchronized (data) {
            long now = System.currentTimeMillis();
            RespecQuote quote = quotes.get(player.func_110124_au());
            // A missing quote and a mismatched nonce both report REPLAYED_QUOTE, so a confirmed
            // nonce cannot be used twice.
            if (quote == null || !quote.getNonce().equals(nonce)) return TransactionResult.of(TransactionResult.Status.REPLAYED_QUOTE, data.getRevision());
            if (quote.isExpired(now)) {
                quotes.remove(player.func_110124_au(), quote);
                return TransactionResult.of(TransactionResult.Status.EXPIRED_QUOTE, data.getRevision());
            }
            // Both the client's revision and the revision bound into the quote must match the
            // current data. Either mismatch discards the quote.
            if (expectedRevision != data.getRevision() || quote.getExpectedRevision() != data.getRevision()) {
                quotes.remove(player.func_110124_au(), quote);
                return TransactionResult.of(TransactionResult.Status.STALE_REVISION, data.getRevision());
            }
            if (combatLocked(data, now) || LimitBreakerHandler.blocksPassiveMutation(player)) {
                return TransactionResult.of(TransactionResult.Status.COMBAT_LOCKED, data.getRevision());
            }
            // The stored target is sanitized again under the current aptitude cap before it is
            // applied.
            AptitudeAllocation target = AptitudeAllocation.sanitized(quote.getTarget().asMap(), LevelingCommonConfig.aptitudeCap());
            int playerLevel = data.playerLevel(LevelingCommonConfig.playerCap());
            // Checks again that the quote still matches this nonce, revision and allocation and
            // fits the entitlement, and that its price agrees with the current level.
            if (!RespecRules.isBoundCurrentAndPriced(quote, nonce, data.getRevision(),
                    data.getAllocation(), data.getEarnedEntitlement(), LevelingCommonConfig.aptitudeCap(),
                    playerLevel, now)) {
                quotes.remove(player.func_110124_au(), quote);
                return TransactionResult.of(TransactionResult.Status.INVALID_TARGET, data.getRevision());
            }
            // Vanilla experience is deducted before any progression change. If the player lacks
            // it, nothing is changed and the quote survives.
            if (!VanillaExperience.deduct(player, quote.getRawExperienceCost())) {
                return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_VANILLA_XP, data.getRevision());
            }
            // The quote is removed before the allocation is written, so the nonce cannot be reused
            // once payment has been taken.
            quotes.remove(player.func_110124_au(), quote);
            AptitudeAllocation old = data.getAllocation();
            data.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            clearIneligibleAptitudePassives(data);
            data.incrementRevision();
            AttributeReconciler.reconcile(player, data);
            PassiveAttributeReconciler.reconcile(player, data);
            // paidRespec is true only on this path; other allocation change events pass false.
            emitAptitudeChanged(player, old, target, true);
            markDirty(player);
            return TransactionResult.of(TransactionResult.Status.SUCCESS, data.getRevision());
        }
    }

    /**
     * These three timestamp setters take no lock, bump no revision and mark nothing dirty. They
     * only feed the active flag in snapshots, isRecentlyActive and the combat lock.
     */
    public void markActivity(ServerPlayerEntity player) {
        data(player).ifPresent(value -> value.setLastActivityEpochMillis(System.currentTimeMillis()));
    }

    public void markDanger(ServerPlayerEntity player) {
        data(player).ifPresent(value -> value.setLastDangerEpochMillis(System.currentTimeMillis()));
    }

    public void markCombat(ServerPlayerEntity player) {
        data(player).ifPresent(value -> value.setLastCombatEpochMillis(System.currentTimeMillis()));
    }

    /**
     * The window is clamped to between 0 and one hour: a two-hour request checks only the last
     * hour, and a negative one checks only the current millisecond.
     */
    @Override
    public boolean isRecentlyActive(UUID playerId, long withinMillis) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (playerId == null || server == null || !server.func_213162_bc()) return false;
        ServerPlayerEntity player = online(server, playerId);
        if (player == null) return false;
        Optional<PlayerProgressData> data = data(player);
        return data.isPresent() && System.currentTimeMillis() - data.get().getLastActivityEpochMillis()
                <= Math.max(0L, Math.min(60L * 60L * 1000L, withinMillis));
    }

    @Override
    public void addChangeListener(LevelingChangeListener listener) {
        // Null is ignored and addIfAbsent prevents the same listener being called twice per
        // change.
        if (listener != null) changeListeners.addIfAbsent(listener);
    }

    @Override
    public void removeChangeListener(LevelingChangeListener listener) {
        if (listener != null) changeListeners.remove(listener);
    }

    /**
     * Clears both the streak and the award accumulator together, so the next eligible second
     * starts a fresh 300-second cycle.
     */
    public void resetSurvivalStreak(ServerPlayerEntity player) {
        data(player).ifPresent(value -> {
            synchronized (value) {
                value.setSurvivalStreakSeconds(0L);
                value.setSurvivalEligibleSeconds(0L);
                value.incrementRevision();
            }
            markDirty(player);
        });
    }

    /**
     * Counts one eligible survival second per call and pays player experience for every 300
     * eligible seconds. The payout is 1 plus one per full hour of streak, capped at 5. For
     * example, a streak of 7,200 seconds pays 1 + 2 = 3, and any streak of 4 hours or more pays 5.
     */
    public void advanceSurvivalSecond(ServerPlayerEntity player, boolean eligible) {
        if (!eligible || !LevelingCommonConfig.SURVIVAL_ENABLED.get()) return;
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData value = optional.get();
        int award = 0;
        synchronized (value) {
            long streak = SaturatingMath.add(value.getSurvivalStreakSeconds(), 1L);
            long accumulator = value.getSurvivalEligibleSeconds() + 1L;
            value.setSurvivalStreakSeconds(streak);
            if (accumulator >= 300L) {
                // The remainder carries over, so seconds beyond 300 count toward the next payout.
                value.setSurvivalEligibleSeconds(accumulator - 300L);
                award = 1 + Math.min(4, (int) (streak / 3_600L));
            } else {
                value.setSurvivalEligibleSeconds(accumulator);
            }
        }
        // Every counted second marks the player dirty, even without a payout. markDirty only sets
        // a deadline if none is pending.
        markDirty(player);
        // The payout is made after the lock is released and goes through the normal award path,
        // which applies the cap, records entitlement and sends level events.
        if (award > 0) awardPlayerExperience(player, award, "solslevelingsystem:active_survival");
    }

    /**
     * Sends the snapshot and pending passive unlocks at once. The pending sync entry is cleared
     * even when no data is available.
     */
    public void forceSync(ServerPlayerEntity player) {
        data(player).ifPresent(value -> {
            LevelingNetwork.sendSnapshot(player, snapshot(player, value));
            LevelingNetwork.sendPendingPassiveUnlocks(player);
        });
        syncDue.remove(player.func_110124_au());
    }

    /**
     * Builds current Mastery levels and lets PassiveCatalog pick at most limit unlocked passives
     * that have not been notified. A limit of 0 or less returns an empty list.
     */
    public List<String> pendingPassiveNotifications(ServerPlayerEntity player, int limit) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent() || limit <= 0) return Collections.emptyList();
        PlayerProgressData value = optional.get();
        synchronized (value) {
            int cap = LevelingCommonConfig.masteryCap();
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (String masteryId : MasteryIds.ALL) {
                levels.put(masteryId, value.masteryLevel(masteryId, cap));
            }
            return PassiveCatalog.pendingUnlocked(levels, cap,
                    value.copyAptitudePassiveLevels(), LevelingCommonConfig.PASSIVES_ENABLED.get(),
                    value.copyNotifiedPassives(), limit);
        }
    }

    /**
     * Marks passives as notified, at most limit distinct non-null ids per call. Duplicates and
     * nulls do not count toward the limit: with ["a", "a", null, "b"] and a limit of 2, both a and
     * b are considered. Only ids not already notified and currently unlocked are recorded. The
     * return value says whether anything was recorded.
     */
    public boolean acknowledgePassiveNotifications(ServerPlayerEntity player,
            List<String> passiveIds, int limit) {
        if (passiveIds == null || passiveIds.isEmpty() || limit <= 0) return false;
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        PlayerProgressData value = optional.get();
        boolean changed = false;
        synchronized (value) {
            int cap = LevelingCommonConfig.masteryCap();
            Map<String, Integer> levels = new LinkedHashMap<>();
            for (String masteryId : MasteryIds.ALL) {
                levels.put(masteryId, value.masteryLevel(masteryId, cap));
            }
            Set<String> existing = new LinkedHashSet<>(value.copyNotifiedPassives());
            Map<String, Integer> aptitudePassiveLevels = value.copyAptitudePassiveLevels();
            Set<String> unique = new LinkedHashSet<>();
            for (String passiveId : passiveIds) {
                if (unique.size() >= limit) break;
                if (passiveId != null) unique.add(passiveId);
            }
            for (String passiveId : unique) {
                if (!existing.contains(passiveId)
                        && PassiveCatalog.isCurrentlyUnlocked(passiveId, levels, cap,
                                aptitudePassiveLevels, LevelingCommonConfig.PASSIVES_ENABLED.get())) {
                    value.markPassiveNotified(passiveId);
                    existing.add(passiveId);
                    changed = true;
                }
            }
            if (changed) value.incrementRevision();
        }
        if (changed) markDirty(player);
        return changed;
    }

    /**
     * Periodic flush: prunes expired quotes, then syncs each player whose deadline has passed. It
     * iterates over a copy so entries can be removed during the loop.
     */
    public void flushDue(MinecraftServer server) {
        long now = System.currentTimeMillis();
        pruneExpiredQuotes(now);
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(syncDue.entrySet())) {
            if (entry.getValue() > now) continue;
            // Conditional removal: only the caller that removes the exact key and deadline pair
            // sends the sync, so an entry is flushed once. Entries for offline players are dropped
            // without sending.
            if (syncDue.remove(entry.getKey(), entry.getValue())) {
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
                if (player != null) forceSync(player);
            }
        }
    }

    /**
     * Brings stored entitlement up to the current rules and strips ineligible passives. Attributes
     * are reconciled every time, but the revision bump and dirty mark happen only when the data
     * changed.
     */
    public void reconcile(ServerPlayerEntity player) {
        data(player).ifPresent(value -> {
            boolean changed;
            synchronized (value) {
                changed = reconcileEntitlementRules(value);
                changed |= clearIneligibleAptitudePassives(value);
                if (changed) value.incrementRevision();
            }
            AttributeReconciler.reconcile(player, value);
            PassiveAttributeReconciler.reconcile(player, value);
            if (changed) markDirty(player);
        });
    }

    /**
     * Version of reconcile used after a rules reload. It compares levels against a snapshot taken
     * before the reload and posts events for player or Mastery levels the new curves moved. A null
     * snapshot falls back to plain reconcile.
     */
    public void reconcileAfterRulesReload(ServerPlayerEntity player, LevelingSnapshot before) {
        if (before == null) {
            reconcile(player);
            return;
        }
        data(player).ifPresent(value -> {
            Map<String, Integer> newMasteryLevels = new LinkedHashMap<>();
            boolean entitlementChanged;
            boolean passiveChanged;
            int aptitudeDelta;
            int newPlayerLevel;
            synchronized (value) {
                int oldEntitlement = value.getEarnedEntitlement();
                entitlementChanged = reconcileEntitlementRules(value);
                passiveChanged = clearIneligibleAptitudePassives(value);
                aptitudeDelta = value.getEarnedEntitlement() - oldEntitlement;
                if (entitlementChanged || passiveChanged) value.incrementRevision();
                newPlayerLevel = value.playerLevel(LevelingCommonConfig.playerCap());
                for (String id : MasteryIds.ALL) {
                    newMasteryLevels.put(id, value.masteryLevel(id, LevelingCommonConfig.masteryCap()));
                }
            }
            AttributeReconciler.reconcile(player, value);
            PassiveAttributeReconciler.reconcile(player, value);

            if (newPlayerLevel != before.getPlayerLevel()) {
                emitPlayerLevelChanged(player, before.getPlayerLevel(), newPlayerLevel,
                        aptitudeDelta);
            }
            for (String id : MasteryIds.ALL) {
                // Masteries missing from the old snapshot are treated as level 1 on both sides.
                int oldLevel = before.getMasteryLevels().getOrDefault(id, 1);
                int newLevel = newMasteryLevels.getOrDefault(id, 1);
                if (newLevel != oldLevel) emitMasteryLevelChanged(player, id, oldLevel, newLevel);
            }
            if (entitlementChanged || passiveChanged) markDirty(player);
        });
    }

    /**
     * Sets player experience directly, clamped to between 0 and the cap total.
     * AdministrativeEntitlementRules decides the new earned points, and the allocation is trimmed
     * to fit them. It returns true whenever data exists, even if nothing changed; events and sync
     * happen only on change.
     */
    public boolean adminSetPlayerExperience(ServerPlayerEntity player, long experience) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        PlayerProgressData value = optional.get();
        int oldLevel, newLevel, oldEntitlement, aptitudeDelta;
        AptitudeAllocation oldAllocation, newAllocation;
        long oldExperience, targetExperience;
        boolean changed;
        synchronized (value) {
            int cap = LevelingCommonConfig.playerCap();
            // Entitlement is first brought up to the current rules, so the old level and
            // entitlement are measured under today's settings.
            reconcileEntitlementRules(value);
            oldLevel = value.playerLevel(cap);
            oldEntitlement = value.getEarnedEntitlement();
            int budget = LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get();
            oldExperience = value.getPlayerExperience();
            oldAllocation = value.getAllocation();
            long maximum = ProgressionCurves.cumulativePlayerRequirement(cap, cap);
            targetExperience = Math.min(maximum, Math.max(0L, experience));
            value.setPlayerExperience(targetExperience);
            newLevel = value.playerLevel(cap);
            int newEarned = AdministrativeEntitlementRules.afterSet(
                    oldLevel, newLevel, oldEntitlement, cap, budget);
            int newRules = ProgressionCurves.aptitudeEntitlement(newLevel, cap, budget);
            // Offset equals points granted above what the rules give at the new level, never
            // negative here. For example, 12 earned against 10 by rules gives an offset of 2,
            // while 8 earned gives 0.
            int grantedBonus = Math.max(0, newEarned - newRules);
            value.setEarnedEntitlement(newEarned);
            value.setEntitlementRulesOffset(grantedBonus);
            value.setObservedEntitlementRules(cap, LevelingCommonConfig.aptitudeCap(), budget);
            // If the new entitlement is lower, ranks are taken away from the last aptitudes first
            // until the allocation fits.
            newAllocation = reconciledAllocation(value);
            value.setAllocation(newAllocation, LevelingCommonConfig.aptitudeCap());
            boolean passiveChanged = clearIneligibleAptitudePassives(value);
            aptitudeDelta = value.getEarnedEntitlement() - oldEntitlement;
            changed = oldExperience != targetExperience
                    || oldEntitlement != newEarned
                    || !oldAllocation.equals(newAllocation)
                    || passiveChanged;
            if (changed) value.incrementRevision();
        }
        if (changed) {
            AttributeReconciler.reconcile(player, value);
            PassiveAttributeReconciler.reconcile(player, value);
            if (newLevel != oldLevel) emitPlayerLevelChanged(
                    player, oldLevel, newLevel, aptitudeDelta);
            if (!oldAllocation.equals(newAllocation)) emitAptitudeChanged(
                    player, oldAllocation, newAllocation, false);
            markDirty(player);
        }
        return true;
    }

    /**
     * Clamps the level to between 1 and the player cap and sets experience to exactly that level's
     * cumulative requirement, i.e. the start of that level.
     */
    public boolean adminSetPlayerLevel(ServerPlayerEntity player, int level) {
        int bounded = SaturatingMath.clamp(level, 1, LevelingCommonConfig.playerCap());
        return adminSetPlayerExperience(player,
                ProgressionCurves.cumulativePlayerRequirement(bounded, LevelingCommonConfig.playerCap()));
    }

    /**
     * Sets a Mastery's experience to the cumulative requirement of the clamped level. It returns
     * false only for an unknown id or missing data.
     */
    public boolean adminSetMasteryLevel(ServerPlayerEntity player, String masteryId, int level) {
        if (!MasteryIds.ALL.contains(masteryId)) return false;
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        PlayerProgressData value = optional.get();
        int oldLevel, newLevel;
        boolean changed;
        synchronized (value) {
            int cap = LevelingCommonConfig.masteryCap();
            oldLevel = value.masteryLevel(masteryId, cap);
            long oldExperience = value.getMasteryExperienceTenths(masteryId);
            int bounded = SaturatingMath.clamp(level, 1, cap);
            long targetExperience = MasteryRules.cumulativeRequirementTenths(bounded, cap);
            value.setMasteryExperienceTenths(masteryId, targetExperience);
            newLevel = value.masteryLevel(masteryId, cap);
            changed = oldExperience != targetExperience;
            if (changed) value.incrementRevision();
        }
        if (changed) {
            if (newLevel != oldLevel) emitMasteryLevelChanged(player, masteryId, oldLevel, newLevel);
            markDirty(player);
        }
        return true;
    }

    /**
     * Grants bonus points that later rule reconciliation keeps: the rules offset rises by the same
     * amount as the earned points. Earned points are clamped at 100,000, so 99,995 plus 10 grants
     * only 5. A grant of 0 returns false.
     */
    public boolean adminGrantAptitudePoints(ServerPlayerEntity player, int points) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent() || points <= 0) return false;
        PlayerProgressData value = optional.get();
        synchronized (value) {
            reconcileEntitlementRules(value);
            int oldEarned = value.getEarnedEntitlement();
            int newEarned = (int) SaturatingMath.clamp((long) oldEarned + points, 0L, 100_000L);
            int granted = newEarned - oldEarned;
            if (granted <= 0) return false;
            value.setEarnedEntitlement(newEarned);
            value.setEntitlementRulesOffset((int) SaturatingMath.clamp(
                    (long) value.getEntitlementRulesOffset() + granted, -100_000L, 100_000L));
            value.incrementRevision();
        }
        markDirty(player);
        return true;
    }

    /**
     * Resets one area: aptitudes, masteries, player, survival, or all. The area name is not
     * case-sensitive; any other name, or missing data, returns false. It returns true whether or
     * not anything changed, and posts change events only when something did.
     */
    public boolean adminReset(ServerPlayerEntity player, String area) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        String selected = area == null ? "" : area.toLowerCase(Locale.ROOT);
        if (!Arrays.asList("aptitudes", "masteries", "player", "survival", "all").contains(selected)) return false;
        PlayerProgressData value = optional.get();
        int playerCap = LevelingCommonConfig.playerCap();
        int masteryCap = LevelingCommonConfig.masteryCap();
        boolean changed = false;
        Map<String, Integer> oldMasteryLevels = new LinkedHashMap<>();
        Map<String, Integer> newMasteryLevels = new LinkedHashMap<>();
        int oldPlayerLevel, oldEntitlement, newPlayerLevel, newEntitlement;
        AptitudeAllocation oldAllocation, newAllocation;
        synchronized (value) {
            oldPlayerLevel = value.playerLevel(playerCap);
            oldEntitlement = value.getEarnedEntitlement();
            oldAllocation = value.getAllocation();
            for (String id : MasteryIds.ALL) {
                oldMasteryLevels.put(id, value.masteryLevel(id, masteryCap));
            }
            // An aptitude reset also clears every aptitude passive level and toggle, re-arms last
            // reserves and clears its cooldown.
            if ("aptitudes".equals(selected) || "all".equals(selected)) {
                changed |= !value.getAllocation().equals(AptitudeAllocation.empty());
                value.setAllocation(AptitudeAllocation.empty(), LevelingCommonConfig.aptitudeCap());
                changed |= !value.copyAptitudePassiveLevels().isEmpty();
                value.clearAndLoadAptitudePassives(Collections.emptyMap(), Collections.emptyMap());
                value.setLastReservesArmed(true);
                value.setLastReservesNextAvailableEpochMillis(0L);
            }
            if ("masteries".equals(selected) || "all".equals(selected)) {
                for (String id : MasteryIds.ALL) {
                    changed |= value.getMasteryExperienceTenths(id) != 0L;
                    value.setMasteryExperienceTenths(id, 0L);
                }
                // A Mastery reset also forgets which passive unlocks were announced, so they can
                // be announced again when re-earned.
                changed |= !value.copyNotifiedPassives().isEmpty();
                value.clearAndLoadNotifiedPassives(Collections.emptySet());
            }
            if ("player".equals(selected) || "all".equals(selected)) {
                // Also counts as a change when the recorded rules differ from the current config,
                // since those are rewritten below.
                changed |= value.getPlayerExperience() != 0L
                        || value.getEarnedEntitlement() != 0
                        || value.getEntitlementRulesOffset() != 0
                        || value.getObservedPlayerCap() != LevelingCommonConfig.playerCap()
                        || value.getObservedAptitudeCap() != LevelingCommonConfig.aptitudeCap()
                        || value.getObservedAptitudeBudget()
                        != LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get()
                        || !value.getAllocation().equals(AptitudeAllocation.empty());
                value.setPlayerExperience(0L);
                value.setEarnedEntitlement(0);
                value.setEntitlementRulesOffset(0);
                value.setObservedEntitlementRules(LevelingCommonConfig.playerCap(),
                        LevelingCommonConfig.aptitudeCap(),
                        LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get());
                value.setAllocation(AptitudeAllocation.empty(), LevelingCommonConfig.aptitudeCap());
            }
            // Runs for every area, since a player reset can lower the level below what a passive
            // needs.
            changed |= clearIneligibleAptitudePassives(value);
            if ("survival".equals(selected) || "all".equals(selected)) {
                changed |= value.getSurvivalStreakSeconds() != 0L || value.getSurvivalEligibleSeconds() != 0L;
                value.setSurvivalStreakSeconds(0L);
                value.setSurvivalEligibleSeconds(0L);
            }
            newPlayerLevel = value.playerLevel(playerCap);
            newEntitlement = value.getEarnedEntitlement();
            newAllocation = value.getAllocation();
            for (String id : MasteryIds.ALL) {
                newMasteryLevels.put(id, value.masteryLevel(id, masteryCap));
            }

            if (changed) value.incrementRevision();
        }
        if (!changed) return true;
        AttributeReconciler.reconcile(player, value);
        PassiveAttributeReconciler.reconcile(player, value);
        if (newPlayerLevel != oldPlayerLevel) emitPlayerLevelChanged(
                player, oldPlayerLevel, newPlayerLevel, newEntitlement - oldEntitlement);
        for (String id : MasteryIds.ALL) {
            int oldLevel = oldMasteryLevels.get(id), newLevel = newMasteryLevels.get(id);
            if (newLevel != oldLevel) emitMasteryLevelChanged(player, id, oldLevel, newLevel);
        }
        if (!newAllocation.equals(oldAllocation)) emitAptitudeChanged(
                player, oldAllocation, newAllocation, false);
        markDirty(player);
        return true;
    }

    /**
     * Read-only check for negative revision or experience, allocation spending more than earned,
     * and negative Mastery experience. Clean data reports the revision and the active balance
     * description; otherwise the problems are joined with commas.
     */
    public String audit(ServerPlayerEntity player) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return "missing capability";
        PlayerProgressData value = optional.get();
        List<String> problems = new ArrayList<>();
        if (value.getRevision() < 0L || value.getPlayerExperience() < 0L) problems.add("negative scalar");
        if (value.getAllocation().spent() > value.getEarnedEntitlement()) problems.add("allocation exceeds entitlement");
        for (String id : MasteryIds.ALL) if (value.getMasteryExperienceTenths(id) < 0L) problems.add("negative " + id);
        return problems.isEmpty() ? "OK (revision " + value.getRevision() + "); balance "
                + BalanceDataManager.INSTANCE.getActive().describe() : String.join(", ", problems);
    }

    /**
     * Dry run of applyReconciliation, read without the lock: it shows total spent before and
     * after, then each aptitude whose rank would change, for example "allocation 12 -> 10; <id> 4
     * -> 2".
     */
    public String reconciliationPreview(ServerPlayerEntity player) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return "missing capability";
        PlayerProgressData value = optional.get();
        AptitudeAllocation current = value.getAllocation();
        AptitudeAllocation target = reconciledAllocation(value);
        if (current.equals(target)) return "no destructive aptitude changes";
        StringBuilder result = new StringBuilder("allocation ")
                .append(current.spent()).append(" -> ").append(target.spent());
        for (String id : AptitudeIds.ALL) if (current.rank(id) != target.rank(id)) {
            result.append("; ").append(id).append(" ")
                    .append(current.rank(id)).append(" -> ").append(target.rank(id));
        }
        return result.toString();
    }

    /**
     * Trims the allocation to the earned entitlement and clears passives that become ineligible.
     * It returns true even when nothing changed; events and sync happen only when something did.
     */
    public boolean applyReconciliation(ServerPlayerEntity player) {
        Optional<PlayerProgressData> optional = data(player);
        if (!optional.isPresent()) return false;
        PlayerProgressData value = optional.get();
        AptitudeAllocation old, target;
        synchronized (value) {
            old = value.getAllocation();
            target = reconciledAllocation(value);
            boolean allocationChanged = !target.equals(old);
            if (allocationChanged) value.setAllocation(target, LevelingCommonConfig.aptitudeCap());
            boolean passiveChanged = clearIneligibleAptitudePassives(value);
            if (!allocationChanged && !passiveChanged) return true;
            value.incrementRevision();
        }
        AttributeReconciler.reconcile(player, value);
        PassiveAttributeReconciler.reconcile(player, value);
        if (!old.equals(target)) emitAptitudeChanged(player, old, target, false);
        markDirty(player);
        return true;
    }

    /**
     * Zeroes every aptitude passive whose rank or player-level requirement is no longer met under
     * the effective allocation. The return value tells callers whether a revision bump is needed.
     */
    private boolean clearIneligibleAptitudePassives(PlayerProgressData value) {
        AptitudeAllocation allocation = AptitudeAllocation.effective(value.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), value.getEarnedEntitlement());
        Set<String> invalid = AptitudePassiveRules.ineligiblePassives(
                value.copyAptitudePassiveLevels(), allocation,
                value.playerLevel(LevelingCommonConfig.playerCap()),
                new AptitudePassiveRules.PlayerLevelRequirement() {
                    @Override
                    public int requiredPlayerLevel(String passiveId, int passiveLevel) {
                        return LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                                passiveId, passiveLevel);
                    }
                });
        for (String id : invalid) value.setAptitudePassiveLevel(id, 0);
        return !invalid.isEmpty();
    }

    private AptitudeAllocation reconciledAllocation(PlayerProgressData value) {
        // Starts from the sanitized allocation, so ranks above the aptitude cap are already gone
        // before excess is counted.
        Map<String, Integer> ranks = new LinkedHashMap<>(AptitudeAllocation.sanitized(value.getAllocation().asMap(),
                LevelingCommonConfig.aptitudeCap()).asMap());
        // Excess is spent ranks minus earned points, floored at 0. For example, ranks 3, 2 and 4
        // with 5 earned give an excess of 4, so the last aptitude drops from 4 to 0 and the result
        // is 3, 2, 0.
        int excess = Math.max(0, ranks.values().stream().mapToInt(Integer::intValue).sum() - value.getEarnedEntitlement());
        // Strip excess ranks starting from the last aptitude.
        List<String> ids = new ArrayList<>(AptitudeIds.ALL); Collections.reverse(ids);
        for (String id : ids) {
            if (excess <= 0) break;
            int remove = Math.min(excess, ranks.get(id)); ranks.put(id, ranks.get(id) - remove); excess -= remove;
        }
        return AptitudeAllocation.sanitized(ranks, LevelingCommonConfig.aptitudeCap());
    }

    /**
     * Posts the Forge event first, then calls each API listener. A RuntimeException from one
     * listener is logged and skipped, so the other listeners and the caller's update still
     * complete.
     */
    private void emitPlayerLevelChanged(ServerPlayerEntity player, int oldLevel, int newLevel,
            int aptitudePointsDelta) {
        MinecraftForge.EVENT_BUS.post(new PlayerLevelChangedEvent(
                player, oldLevel, newLevel, aptitudePointsDelta));
        PlayerLevelChange change = new PlayerLevelChange(player.func_110124_au(),
                oldLevel, newLevel, aptitudePointsDelta);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onPlayerLevelChanged(change);
            } catch (RuntimeException e) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during player-level change", e);
            }
        }
    }

    /**
     * Same order and error handling as player-level changes, for a single Mastery.
     */
    private void emitMasteryLevelChanged(ServerPlayerEntity player, String masteryId,
            int oldLevel, int newLevel) {
        MinecraftForge.EVENT_BUS.post(new MasteryLevelChangedEvent(
                player, masteryId, oldLevel, newLevel));
        MasteryLevelChange change = new MasteryLevelChange(player.func_110124_au(),
                masteryId, oldLevel, newLevel);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onMasteryLevelChanged(change);
            } catch (RuntimeException e) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during Mastery-level change", e);
            }
        }
    }

    /**
     * Same order and error handling, carrying both allocations and whether the change was a paid
     * respec.
     */
    private void emitAptitudeChanged(ServerPlayerEntity player, AptitudeAllocation oldAllocation,
            AptitudeAllocation newAllocation, boolean paidRespec) {
        MinecraftForge.EVENT_BUS.post(new AptitudeChangedEvent(
                player, oldAllocation, newAllocation, paidRespec));
        AptitudeChange change = new AptitudeChange(player.func_110124_au(), oldAllocation,
                newAllocation, paidRespec);
        for (LevelingChangeListener listener : changeListeners) {
            try {
                listener.onAptitudeChanged(change);
            } catch (RuntimeException e) {
                SolsLevelingSystem.LOGGER.error(
                        "Leveling API listener failed during aptitude change", e);
            }
        }
    }

    public void markDirty(ServerPlayerEntity player) {
        // putIfAbsent keeps the earliest pending deadline, so a burst of changes syncs about one
        // second after the first one and is not pushed back by later ones.
        syncDue.putIfAbsent(player.func_110124_au(), System.currentTimeMillis() + SYNC_DELAY_MILLIS);
    }

    /**
     * Drops the player's pending quote and pending sync. Their progression data is untouched.
     */
    public void clearSession(ServerPlayerEntity player) {
        if (player == null) return;
        UUID playerId = player.func_110124_au();
        quotes.remove(playerId);
        syncDue.remove(playerId);
    }

    private void pruneExpiredQuotes(long nowMillis) {
        // Null entries are removed along with expired ones.
        quotes.entrySet().removeIf(entry -> entry.getValue() == null
                || entry.getValue().isExpired(nowMillis));
    }

    /**
     * Keeps earned entitlement consistent with the current player cap, aptitude budget and cap,
     * and never lowers it. The stored offset is earned minus what the current rules give. The
     * return value reports any change to earned points, offset or recorded rules.
     */
    private boolean reconcileEntitlementRules(PlayerProgressData data) {
        int playerCap = LevelingCommonConfig.playerCap();
        int aptitudeCap = LevelingCommonConfig.aptitudeCap();
        int budget = LevelingCommonConfig.TOTAL_APTITUDE_BUDGET.get();
        int currentRules = ProgressionCurves.aptitudeEntitlement(
                data.playerLevel(playerCap), playerCap, budget);
        int oldEarned = data.getEarnedEntitlement(), oldOffset = data.getEntitlementRulesOffset();
        int observedPlayerCap = data.getObservedPlayerCap(),
                observedAptitudeCap = data.getObservedAptitudeCap(),
                observedBudget = data.getObservedAptitudeBudget();
        // When the stored rules differ from the current ones, carry the earned-vs-rules
        // difference over into the current rules' offset.
        long translatedOffset = oldOffset;
        // The stored rules are translated only when they look valid (player cap at least 2, budget
        // not negative) and the player cap or budget has changed. A change to the aptitude cap
        // alone only updates the recorded value.
        if (observedPlayerCap >= 2 && observedBudget >= 0
                && (observedPlayerCap != playerCap || observedBudget != budget)) {
            int oldRules = ProgressionCurves.aptitudeEntitlement(
                    data.playerLevel(observedPlayerCap), observedPlayerCap, observedBudget);
            // Example: the old rules gave 10 points at this level and the current ones give 15,
            // with offset 0. The translated offset becomes -5, the candidate is 15 - 5 = 10, and
            // the player keeps 10 earned points with an offset of -5.
            translatedOffset += (long) oldRules - currentRules;
        }
        int boundedOffset = (int) SaturatingMath.clamp(
                translatedOffset, -100_000L, 100_000L);
        int candidate = (int) SaturatingMath.clamp(
                (long) currentRules + boundedOffset, 0L, 100_000L);
        // Taking the larger value means a rules change can raise the earned points but never
        // remove points already earned.
        int earned = Math.max(oldEarned, candidate);
        data.setEarnedEntitlement(earned);
        data.setEntitlementRulesOffset((int) SaturatingMath.clamp(
                (long) earned - currentRules, -100_000L, 100_000L));
        data.setObservedEntitlementRules(playerCap, aptitudeCap, budget);
        return earned != oldEarned || data.getEntitlementRulesOffset() != oldOffset
                || observedPlayerCap != playerCap || observedAptitudeCap != aptitudeCap
                || observedBudget != budget;
    }

    /**
     * True while less than the configured number of seconds has passed since the last combat. With
     * 10 seconds configured, combat 9.5 seconds ago still locks.
     */
    private boolean combatLocked(PlayerProgressData data, long now) {
        return now - data.getLastCombatEpochMillis()
                < (long) LevelingCommonConfig.COMBAT_LOCK_SECONDS.get() * 1000L;
    }

    private static String validSource(String source) {
        // Sources that are null, longer than 128 characters or rejected by func_208304_a (null
        // result) all become the generic external source id.
        if (source == null || source.length() > 128 || ResourceLocation.func_208304_a(source) == null) {
            return "solslevelingsystem:external";
        }
        return source;
    }

    private static ServerPlayerEntity online(MinecraftServer server, UUID playerId) {
        // Null when either argument is null or the UUID is not among the players currently on the
        // server's player list.
        return server == null || playerId == null
                ? null : server.func_184103_al().func_177451_a(playerId);
    }
}
