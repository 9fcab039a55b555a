/*
 * Runs luck-aptitude kill passives (healing, drop duplication and a timed overconfidence buff) and
 * a dexterity pearl-return passive from Forge events. Kill passives are decided in the drops event
 * and throttled by a per-entity-type token bucket plus an origin multiplier. Overconfidence lives
 * as timestamps in PlayerProgressData and is applied as attribute modifiers that the tick handler
 * keeps in line. The pearl passive is a three-stage chain keyed by player UUID: a right-click
 * stores a ThrowIntent, the pearl joining the level turns it into a PendingMark after a chance
 * roll, and that pearl's teleport promotes it to a ReturnMark that a later right-click spends. The
 * tick, death, dimension-change and clear methods prune these maps and strip the modifiers.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class LuckPassiveHandler {
    /**
     * Fixed modifier UUIDs let replace and remove find the existing modifier on an attribute and
     * swap it, instead of stacking a new one each time.
     */
    private static final UUID EGO_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc431");
    private static final UUID EGO_ARMOR = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc422");
    private static final UUID EGO_TOUGHNESS = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc423");
    /**
     * Persistent-data flag keys; each marks an entity as already handled, so a repeated event for
     * the same pearl or the same kill is ignored.
     */
    private static final String PEARL_CHECKED = "solslevelingsystem.turning_point_checked";
    private static final String KILL_CHECKED = "solslevelingsystem.luck_kill_checked";
    /**
     * Upper bound on how many copies one kill can add to the drop list.
     */
    private static final int MAX_DUPLICATED_DROP_ENTITIES = 256;
    /**
     * Per-player state for the pearl chain, held only in these static maps and not in
     * PlayerProgressData, so it lasts no longer than the running server.
     */
    private static final Map<UUID, ReturnMark> RETURN_MARKS = new ConcurrentHashMap<>();
    private static final Map<UUID, ThrowIntent> THROW_INTENTS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingMark> PENDING_MARKS = new ConcurrentHashMap<>();

    private LuckPassiveHandler() {}

    /**
     * Lowest priority means it runs after other listeners, so the cancellation state and the drop
     * list it reads are as they will end up.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity target = event.getEntity();
        if (event.isCanceled() || target.m_9236_().f_46443_) return;
        if (!target.m_21224_() || target.getPersistentData().m_128471_(KILL_CHECKED)) return;
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) return;
        // The flag is set only once an attacking player is resolved, so a kill with no player
        // behind it stays unflagged.
        target.getPersistentData().m_128379_(KILL_CHECKED, true);
        var maybeData = LevelingService.INSTANCE.data(player);
        if (maybeData.isEmpty()) return;
        PlayerProgressData data = maybeData.get();
        long now = System.currentTimeMillis();
        int recovery = activeLevel(player, data, "solslevelingsystem:luck/lucky_recovery");
        int drop = activeLevel(player, data, "solslevelingsystem:luck/lucky_drop");
        int ego = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        boolean hostile = CombatProgressionHandler.isEligibleLuckTarget(target, true);
        boolean anyMob = CombatProgressionHandler.isEligibleLuckTarget(target, false);
        // Recovery needs a hostile target, missing health and an elapsed cooldown. Overconfidence
        // also needs the previous activation to have ended, so an active buff is never refreshed
        // by further kills.
        boolean recoveryReady = hostile && recovery > 0
            && player.m_21223_() < player.m_21233_()
            && data.getLuckyRecoveryNextAvailableEpochMillis() <= now;
        boolean dropReady = anyMob && drop > 0 && !event.getDrops().isEmpty();
        boolean egoReady = hostile && ego > 0
            && data.getOverconfidenceActiveUntilEpochMillis() <= now
            && data.getOverconfidenceNextAvailableEpochMillis() <= now;
        // Returning before the bucket is touched means kills that could trigger nothing spend no
        // kill tokens.
        if (!recoveryReady && !dropReady && !egoReady) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (id == null) return;
        int capacity = LevelingCommonConfig.killTokenCapacity();
        // The bucket is keyed per entity type through luckBucketId, so farming one mob type drains
        // its credit, and consume never returns less than the configured depleted floor.
        KillTokenBucket bucket = data.tokenBucket(luckBucketId(id), now, capacity);
        double credit = bucket.consume(
            now,
            capacity,
            LevelingCommonConfig.killTokenRefillMillis(),
            LevelingCommonConfig.depletedKillCreditFloor());
        double origin = CombatProgressionHandler.spawnOriginMultiplier(target);
        // Marked dirty here because consuming a token changed the bucket even when the kill then
        // fails to qualify.
        LevelingService.INSTANCE.markDirty(player);
        // Both the spawn-origin multiplier and the repetition credit are checked against
        // configured minima. If either fails, every passive is skipped for this kill.
        if (!LuckPassiveRules.killCreditQualifies(
                origin, credit,
                LevelingCommonConfig.LUCK_MINIMUM_ORIGIN_CREDIT.get(),
                LevelingCommonConfig.LUCK_MINIMUM_REPETITION_CREDIT.get())) return;
        // Each ready passive draws its own random number, so one kill can trigger any combination
        // of the three.
        if (recoveryReady && LuckPassiveRules.rollSucceeds(player.m_217043_().m_188500_(),
                LuckPassiveRules.luckyRecoveryChance(recovery))) {
            // The heal is a fraction of maximum health that depends on the passive level, and the
            // cooldown starts only when the roll succeeds.
            player.m_5634_((float) (player.m_21233_() * LuckPassiveRules.luckyRecoveryHealthFraction(recovery)));
            data.setLuckyRecoveryNextAvailableEpochMillis(now + LuckPassiveRules.luckyRecoveryCooldownMillis());
        }
        if (dropReady && LuckPassiveRules.rollSucceeds(player.m_217043_().m_188500_(),
                LuckPassiveRules.luckyDropChance(drop))) {
            duplicateDrops(event, target);
        }
        if (egoReady && LuckPassiveRules.rollSucceeds(player.m_217043_().m_188500_(),
                LuckPassiveRules.overconfidenceChance(ego))) {
            data.setOverconfidenceActiveUntilEpochMillis(now + LuckPassiveRules.overconfidenceDurationMillis());
            data.setOverconfidenceNextAvailableEpochMillis(now + LuckPassiveRules.overconfidenceCooldownMillis());
            // Modifiers are applied right away instead of waiting for the next player tick.
            reconcileEgoAttributes(player, ego);
            // The millisecond duration becomes ticks at 50 ms per tick; for example, 10000 ms
            // gives 200 ticks for the client cue.
            LevelingNetwork.sendPassiveCue(player, "overconfidence", ego,
                    (int) (LuckPassiveRules.overconfidenceDurationMillis() / 50L));
        }
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_) return;
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            long now = System.currentTimeMillis();
            int level = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
            if (level > 0 && data.getOverconfidenceActiveUntilEpochMillis() > now) {
                event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * (1.0
                    + LuckPassiveRules.overconfidenceDamageBonus(level))));
            }
        });
    }

    @SubscribeEvent
    public static void onPearlSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ThrownEnderpearl pearl)) return;
        CompoundTag data = pearl.getPersistentData();
        // With the flag, only the pearl's first join is evaluated. Joins after that return here.
        if (data.m_128471_(PEARL_CHECKED)) return;
        data.m_128379_(PEARL_CHECKED, true);
        Entity owner = pearl.m_19749_();
        if (!(owner instanceof ServerPlayer player)) return;
        // The intent is removed before any check, so one pearl uses it up whether or not a mark
        // follows. Stale intents, or ones from another dimension, yield nothing.
        ThrowIntent intent = THROW_INTENTS.remove(player.m_20148_());
        if (intent == null
                || intent.expiresAtGameTime < player.m_9236_().m_46467_()
                || !intent.dimension.equals(player.m_9236_().m_46472_())) return;
        var maybeData = LevelingService.INSTANCE.data(player);
        if (maybeData.isEmpty()) return;
        PlayerProgressData progress = maybeData.get();
        int level = activeDexterityLevel(progress, "solslevelingsystem:dex/turning_point");
        long now = System.currentTimeMillis();
        ReturnMark existing = RETURN_MARKS.get(player.m_20148_());
        // No pending mark if the passive is inactive, on cooldown, a live ReturnMark already
        // exists, or the chance roll fails.
        if (level <= 0
                || progress.getTurningPointNextAvailableEpochMillis() > now
                || (existing != null && existing.expiresAtEpochMillis > now)
                || !LuckPassiveRules.rollSucceeds(player.m_217043_().m_188500_(),
                DexterityPassiveRules.turningPointChance(level))) return;
        // The stored position and rotation come from the intent, which is where the player stood
        // when using the item, not where the pearl is. The pending mark lives 20 * 60 = 1200 game
        // ticks.
        PENDING_MARKS.put(player.m_20148_(), new PendingMark(pearl.m_20148_(), intent.dimension,
            intent.x, intent.y, intent.z, intent.yaw, intent.pitch,
            level, player.m_9236_().m_46467_() + 20L * 60L));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPearlTeleport(EntityTeleportEvent.EnderPearl event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed on this pearl's teleport whether or not it becomes a mark, so a pending mark
        // serves one teleport only.
        PendingMark pending = PENDING_MARKS.get(player.m_20148_());
        if (pending == null || !pending.pearlId.equals(event.getPearlEntity().m_20148_())) return;
        PENDING_MARKS.remove(player.m_20148_(), pending);
        if (pending.expiresAtGameTime < player.m_9236_().m_46467_()) return;
        var data = LevelingService.INSTANCE.data(player);
        // The current passive level must still be at least the level that was rolled, so lowering
        // the passive in between cancels the mark.
        if (data.isEmpty() || activeDexterityLevel(data.get(), "solslevelingsystem:dex/turning_point") < pending.level) return;
        // The duration in ticks is turned into milliseconds at 50 ms per tick and added to the
        // current wall clock.
        long expires = System.currentTimeMillis()
            + DexterityPassiveRules.turningPointDurationTicks(pending.level) * 50L;
        RETURN_MARKS.put(player.m_20148_(), new ReturnMark(pending.dimension, pending.x, pending.y,
            pending.z, pending.yaw, pending.pitch, pending.level, expires));
        LevelingNetwork.sendPassiveCue(player, "turning_point_formed", pending.level,
            DexterityPassiveRules.turningPointDurationTicks(pending.level));
        LevelingNetwork.sendTurningPointState(player, true, pending.dimension.m_135782_(),
            pending.x, pending.y, pending.z, DexterityPassiveRules.turningPointDurationTicks(pending.level), 0);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUsePearl(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getItemStack().m_41720_() != Items.f_42584_) return;
        ReturnMark mark = RETURN_MARKS.get(player.m_20148_());
        long now = System.currentTimeMillis();
        // If the player check at this branch fails, the use goes ahead as a normal throw and an
        // intent is recorded for stage one. If it passes with no mark, the use also proceeds, but
        // nothing is recorded.
        if (!player.m_6047_() || mark == null) {
            if (!player.m_6047_()) recordThrowIntent(player, now);
            return;
        }
        // An expired mark, or one for another dimension, is dropped, and the item is used as
        // normal.
        if (mark.expiresAtEpochMillis <= now || !mark.dimension.equals(player.m_9236_().m_46472_())) {
            RETURN_MARKS.remove(player.m_20148_(), mark);
            return;
        }
        var data = LevelingService.INSTANCE.data(player);
        // The event is cancelled only after the passive and cooldown checks pass; until then the
        // item behaves as usual.
        if (data.isEmpty() || activeDexterityLevel(data.get(), "solslevelingsystem:dex/turning_point") <= 0
                || data.get().getTurningPointNextAvailableEpochMillis() > now) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The use is already cancelled at this point, so if the mark's level cannot be found the
        // click is consumed but the mark stays.
        ServerLevel level = player.m_20194_() == null ? null : player.m_20194_().m_129880_(mark.dimension);
        if (level == null) return;
        Vec3 destination = findReturnDestination(player, level, mark);
        // The mark is removed before teleporting, so it is spent exactly once even if later steps
        // fail.
        RETURN_MARKS.remove(player.m_20148_(), mark);
        LimitBreakerHandler.prohibitedEscape(player, "turning_point");
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, mark.yaw, mark.pitch);
        // Subtracts the hunger cost from the first food value, with zero as the floor, then caps
        // the second food value at the new first value.
        player.m_36324_().m_38705_(Math.max(0, player.m_36324_().m_38702_()
            - DexterityPassiveRules.turningPointHungerCost()));
        player.m_36324_().m_38717_(Math.min(player.m_36324_().m_38722_(),
            player.m_36324_().m_38702_()));
        // The return also costs fixed damage and a level-0 effect lasting
        // turningPointSlownessTicks.
        player.m_6469_(player.m_269291_().m_268989_(), DexterityPassiveRules.turningPointDamage());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
            DexterityPassiveRules.turningPointSlownessTicks(), 0, false, true, true));
        // The cooldown length follows the level stored in the mark, not the player's current
        // passive level.
        data.get().setTurningPointNextAvailableEpochMillis(
            now + DexterityPassiveRules.turningPointCooldownMillis(mark.level));
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendPassiveCue(player, "turning_point_returned", 0, 0);
        // The cooldown in milliseconds is sent to the client as ticks at 50 ms per tick.
        LevelingNetwork.sendTurningPointState(player, false, mark.dimension.m_135782_(),
            mark.x, mark.y, mark.z, 0,
            (int) (DexterityPassiveRules.turningPointCooldownMillis(mark.level) / 50L));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        var maybeData = LevelingService.INSTANCE.data(player);
        // Without progress data no passive can be active, so any leftover modifiers are stripped.
        if (maybeData.isEmpty()) {
            removeEgoAttributes(player);
            return;
        }
        PlayerProgressData data = maybeData.get();
        long now = System.currentTimeMillis();
        int ego = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        if (ego > 0 && data.getOverconfidenceActiveUntilEpochMillis() > now) {
            // Called every tick while active. replace makes it a no-op when the modifier already
            // matches.
            reconcileEgoAttributes(player, ego);
        } else {
            removeEgoAttributes(player);
            // Resetting the expired timestamp to zero means the data is marked dirty once, not on
            // every later tick.
            if (data.getOverconfidenceActiveUntilEpochMillis() != 0L) {
                data.setOverconfidenceActiveUntilEpochMillis(0L);
                LevelingService.INSTANCE.markDirty(player);
            }
        }
        int turningLevel = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        ReturnMark mark = RETURN_MARKS.get(player.m_20148_());
        // Losing the turning-point passive clears all three stages of the chain at once.
        if (turningLevel <= 0) {
            removeReturnMark(player);
            mark = null;
            THROW_INTENTS.remove(player.m_20148_());
            PENDING_MARKS.remove(player.m_20148_());
        }
        if (mark != null && mark.expiresAtEpochMillis <= now) {
            RETURN_MARKS.remove(player.m_20148_(), mark);
            LevelingNetwork.sendPassiveCue(player, "turning_point_expired", 0, 0);
            mark = null;
        }
        ThrowIntent intent = THROW_INTENTS.get(player.m_20148_());
        // Intents expire 10 game ticks after recording. Pending marks are dropped when they expire
        // or when their pearl can no longer be found in its level.
        if (intent != null && intent.expiresAtGameTime < player.m_9236_().m_46467_()) {
            THROW_INTENTS.remove(player.m_20148_(), intent);
        }
        PendingMark pending = PENDING_MARKS.get(player.m_20148_());
        if (pending != null && (pending.expiresAtGameTime < player.m_9236_().m_46467_()
            || findPearl(player, pending) == null)) {
            PENDING_MARKS.remove(player.m_20148_(), pending);
        }
        // The client sync below is only sent on ticks divisible by 10.
        if (player.f_19797_ % 10 != 0) return;
        // Adding 49 before dividing by 50 rounds milliseconds up to whole ticks; for example, 120
        // ms gives 169 / 50 = 3 ticks, while zero or negative remainders clamp to 0.
        int turningTicks = mark == null ? 0
            : (int) Math.max(0, (mark.expiresAtEpochMillis - now + 49L) / 50L);
        int cooldownTicks = (int) Math.max(0, (data.getTurningPointNextAvailableEpochMillis() - now + 49L) / 50L);
        // With no mark, the player's current dimension and zero coordinates are sent together with
        // an inactive flag.
        LevelingNetwork.sendTurningPointState(player, turningTicks > 0, mark == null
            ? player.m_9236_().m_46472_().m_135782_() : mark.dimension.m_135782_(), mark == null ? 0.0 : mark.x,
            mark == null ? 0.0 : mark.y, mark == null ? 0.0 : mark.z, turningTicks, cooldownTicks);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        removeReturnMark(player);
        THROW_INTENTS.remove(player.m_20148_());
        PENDING_MARKS.remove(player.m_20148_());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        removeReturnMark(player);
        THROW_INTENTS.remove(player.m_20148_());
        PENDING_MARKS.remove(player.m_20148_());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Public form of the same full cleanup for callers outside the event bus. A null player is
     * ignored.
     */
    public static void clearSession(ServerPlayer player) {
        if (player == null) return;
        removeReturnMark(player);
        THROW_INTENTS.remove(player.m_20148_());
        PENDING_MARKS.remove(player.m_20148_());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Ends only overconfidence, leaving the pearl-chain state untouched.
     */
    public static void clearLuckActiveEffects(ServerPlayer player) {
        if (player == null) return;
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Sends the client an inactive state only when a mark was actually removed.
     */
    private static void removeReturnMark(ServerPlayer player) {
        ReturnMark removed = RETURN_MARKS.remove(player.m_20148_());
        if (removed != null) {
            LevelingNetwork.sendTurningPointState(player, false, removed.dimension.m_135782_(), removed.x, removed.y, removed.z, 0, 0);
        }
    }

    /**
     * Appends copies of eligible drops to the event's list, iterating over a snapshot because the
     * live list grows during the loop. Empty stacks, stacks with either exclusion tag, and stacks
     * carrying tag data without the allow tag are skipped. Each copy takes the original's
     * position, motion and a copied stack.
     */
    private static void duplicateDrops(LivingDropsEvent event, LivingEntity target) {
        List<ItemEntity> originals = new ArrayList<>(event.getDrops());
        int duplicated = 0;
        for (ItemEntity original : originals) {
            if (duplicated >= MAX_DUPLICATED_DROP_ENTITIES) break;
            ItemStack stack = original.m_32055_();
            if (stack.m_41619_()
                    || stack.m_204117_(LevelingTags.LUCKY_DROP_EXCLUDED)
                    || stack.m_204117_(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    || (stack.m_41782_() && !stack.m_204117_(LevelingTags.LUCKY_DROP_NBT_ALLOWED))) continue;
            ItemEntity copy = new ItemEntity(target.m_9236_(), original.m_20185_(), original.m_20186_(), original.m_20189_(),
                stack.m_41777_());
            copy.m_20256_(original.m_20184_());
            copy.m_32060_();
            event.getDrops().add(copy);
            duplicated++;
        }
    }

    /**
     * Returns the configured passive level, or 0 if passives are globally off, this passive is
     * disabled, luck is suppressed by LimitBreakerHandler, the player level is below the
     * requirement, or the effective luck rank is too low.
     */
    private static int activeLevel(ServerPlayer player, PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled(id)
                || LimitBreakerHandler.isLuckSuppressed(player)) return 0;
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) return 0;
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
            LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck") >= LuckPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Same gating as activeLevel, but it ranks against the dexterity aptitude and has no
     * luck-suppression check.
     */
    private static int activeDexterityLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(id)) return 0;
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) return 0;
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
            LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:dex") >= DexterityPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * For example, an entity type id minecraft:zombie gives the bucket id
     * solslevelingsystem:luck/minecraft/zombie.
     */
    private static String luckBucketId(ResourceLocation id) {
        return "solslevelingsystem:luck/" + id.m_135827_() + "/" + id.m_135815_();
    }

    /**
     * Stage one: stores where the player stands and faces, but only while the passive is usable,
     * with no cooldown and no live mark. The intent lasts 10 game ticks, so the pearl must join
     * the level almost at once.
     */
    private static void recordThrowIntent(ServerPlayer player, long now) {
        var data = LevelingService.INSTANCE.data(player);
        if (data.isEmpty()) return;
        int level = activeDexterityLevel(data.get(), "solslevelingsystem:dex/turning_point");
        ReturnMark existing = RETURN_MARKS.get(player.m_20148_());
        if (level <= 0 || data.get().getTurningPointNextAvailableEpochMillis() > now
                || (existing != null && existing.expiresAtEpochMillis > now)) return;
        THROW_INTENTS.put(player.m_20148_(), new ThrowIntent(player.m_9236_().m_46472_(), player.m_20185_(),
            player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
            player.m_9236_().m_46467_() + 10L));
    }

    /**
     * Looks up the pending pearl by UUID in the dimension stored on the mark. Returns null if the
     * server or that level is missing, or the entity is not a pearl.
     */
    private static ThrownEnderpearl findPearl(ServerPlayer player, PendingMark mark) {
        if (player.m_20194_() == null) return null;
        ServerLevel level = player.m_20194_().m_129880_(mark.dimension);
        if (level == null) return null;
        Entity entity = level.m_8791_(mark.pearlId);
        return entity instanceof ThrownEnderpearl pearl ? pearl : null;
    }

    // Searches rings around the mark for a collision-free spot, falling back to the surface height.
    private static Vec3 findReturnDestination(ServerPlayer player, ServerLevel level, ReturnMark mark) {
        AABB shape = player.m_20191_();
        // Small upward offsets are tried first, then down to -4, then further up to +12, so spots
        // at or just above the mark win.
        int[] heights = {0, 1, 2, 3, 4, -1, -2, -3, -4, 5, 6, 7, 8, 9, 10, 11, 12};
        for (int radius = 0; radius <= 4; ++radius) {
            for (int dy : heights) {
                for (int dx = -radius; dx <= radius; ++dx) {
                    for (int dz = -radius; dz <= radius; ++dz) {
                        // For radius above 0 only the square ring's edge is tested, since inner
                        // cells were covered at smaller radii. Radius 1 gives 8 cells, radius 4
                        // gives 32, and 1377 candidates are tested in all.
                        if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        double x = mark.x + dx, y = mark.y + dy, z = mark.z + dz;
                        // Shifts the player's current bounding box by the offset from the player's
                        // position to the candidate, so the test uses the player's real size.
                        AABB moved = shape.m_82386_(x - player.m_20185_(), y - player.m_20186_(), z - player.m_20189_());
                        if (level.m_45756_(player, moved)) return new Vec3(x, y, z);
                    }
                }
            }
        }
        // If every candidate fails, the height-map column at the mark plus one is used, and the
        // mark's own y is kept when it is higher.
        BlockPos base = BlockPos.m_274561_(mark.x, mark.y, mark.z);
        double floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            base.m_123341_(), base.m_123343_()) + 1.0;
        return new Vec3(mark.x, Math.max(mark.y, floor), mark.z);
    }

    /**
     * Speed gets a bonus that does not depend on level, while armor and toughness share one
     * negative, level-scaled penalty; all use MULTIPLY_TOTAL.
     */
    private static void reconcileEgoAttributes(ServerPlayer player, int level) {
        replace(player.m_21051_(Attributes.f_22279_), EGO_SPEED,
            "Sol leveling overconfidence speed", LuckPassiveRules.overconfidenceMovementSpeedBonus());
        double penalty = -LuckPassiveRules.overconfidenceDefensePenalty(level);
        replace(player.m_21051_(Attributes.f_22284_), EGO_ARMOR,
            "Sol leveling overconfidence armor", penalty);
        replace(player.m_21051_(Attributes.f_22285_), EGO_TOUGHNESS,
            "Sol leveling overconfidence toughness", penalty);
    }

    private static void removeEgoAttributes(ServerPlayer player) {
        remove(player.m_21051_(Attributes.f_22279_), EGO_SPEED);
        remove(player.m_21051_(Attributes.f_22284_), EGO_ARMOR);
        remove(player.m_21051_(Attributes.f_22285_), EGO_TOUGHNESS);
    }

    /**
     * Leaves an identical modifier in place. Otherwise it removes the old one and adds the new
     * amount, except when the amount is within 1e-7 of zero, which just leaves the modifier
     * removed.
     */
    private static void replace(AttributeInstance instance, UUID id, String name, double amount) {
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        if (old != null && Double.compare(old.m_22218_(), amount) == 0
                && old.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) return;
        if (old != null) instance.m_22130_(old);
        if (Math.abs(amount) > 1.0E-7) {
            instance.m_22118_(new AttributeModifier(id, name, amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Silent no-op when the attribute or the modifier is absent.
     */
    private static void remove(AttributeInstance instance, UUID id) {
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        if (old != null) instance.m_22130_(old);
    }

    /**
     * Expiry is wall-clock milliseconds, while ThrowIntent and PendingMark expire by game time.
     */
    private static final class ReturnMark {
        final ResourceKey<Level> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtEpochMillis;
        final int level;

        ReturnMark(ResourceKey<Level> dimension, double x, double y, double z, float yaw,
                float pitch, int level, long expires) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.level = level;
            this.expiresAtEpochMillis = expires;
        }
    }

    /**
     * Position and rotation taken at item use. Expiry is compared with the level's game time.
     */
    private static class ThrowIntent {
        final ResourceKey<Level> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtGameTime;

        ThrowIntent(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch, long expires) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.expiresAtGameTime = expires;
        }
    }

    /**
     * Ties the intent to one pearl's UUID and records the passive level at roll time, which the
     * teleport handler re-checks.
     */
    private static final class PendingMark extends ThrowIntent {
        final UUID pearlId;
        final int level;

        PendingMark(UUID pearlId, ResourceKey<Level> dimension, double x, double y, double z,
                float yaw, float pitch, int level, long expires) {
            super(dimension, x, y, z, yaw, pitch, expires);
            this.pearlId = pearlId;
            this.level = level;
        }
    }
}
