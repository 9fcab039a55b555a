/*
 * Runs server-side handlers for three luck passives and the dexterity turning-point passive. On a
 * kill, the luck passives (recovery, drop duplication, overconfidence) roll only after a
 * per-entity-type token bucket and a spawn-origin credit pass configured minimums. Overconfidence
 * then scales outgoing damage and keeps attribute modifiers in place, and each player tick
 * reconciles those modifiers. Turning point is a chain of three per-player maps filled in order: a
 * right-click records a ThrowIntent, the pearl joining the world turns it into a PendingMark, and
 * the teleport turns that into a ReturnMark that a later right-click uses to return. Tick, death,
 * dimension change and the public clear methods prune that shared state.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.item.EnderPearlEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Never instantiated; all state lives in the static maps keyed by player UUID, and the
 * two-argument remove(key, value) calls below drop an entry only if it is still the instance that
 * was read.
 */
public final class LuckPassiveHandler {
    /**
     * Fixed modifier ids let reconcileEgoAttributes find and replace its own modifiers and let
     * removeEgoAttributes strip them, so repeated application does not stack.
     */
    private static final UUID EGO_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc431");
    private static final UUID EGO_ARMOR = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc422");
    private static final UUID EGO_TOUGHNESS = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc423");
    /**
     * Persistent-data flags mark a pearl or corpse once it is processed, so a later event for the
     * same entity returns early.
     */
    private static final String PEARL_CHECKED = "solslevelingsystem.turning_point_checked";
    private static final String KILL_CHECKED = "solslevelingsystem.luck_kill_checked";
    /**
     * Caps the copies one lucky-drop success can add, bounding entity spawns from mobs with many
     * drop stacks.
     */
    private static final int MAX_DUPLICATED_DROP_ENTITIES = 256;

    /**
     * Formed marks, expiring by wall-clock epoch millis; at most one per player.
     */
    private static final Map<UUID, ReturnMark> RETURN_MARKS = new ConcurrentHashMap<>();
    /**
     * Short-lived records of where a player stood on right-click, expiring by game time, 10 ticks
     * after creation.
     */
    private static final Map<UUID, ThrowIntent> THROW_INTENTS = new ConcurrentHashMap<>();
    /**
     * Marks waiting for the pearl's teleport, tied to one pearl UUID and expiring 1200 game ticks
     * after the pearl joined.
     */
    private static final Map<UUID, PendingMark> PENDING_MARKS = new ConcurrentHashMap<>();

    private LuckPassiveHandler() {
    }

    /**
     * Lowest priority so this sees the drop list and cancellation state left by other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity target = event.getEntityLiving();
        // Corpses already flagged are skipped, so one kill is evaluated at most once.
        if (event.isCanceled()
                || target.field_70170_p.field_72995_K
                || !target.func_233643_dh_()
                || target.getPersistentData().func_74767_n(KILL_CHECKED)) {
            return;
        }
        ServerPlayerEntity player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) {
            return;
        }
        // The flag is set before the data lookup and rolls, so a kill is not reconsidered even
        // when nothing below fires.
        target.getPersistentData().func_74757_a(KILL_CHECKED, true);
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        // Cooldowns and active windows in PlayerProgressData are wall-clock millis, compared
        // against this one snapshot.
        long now = System.currentTimeMillis();

        // Each level is 0 unless every gate in activeLevel passes, so a zero level disables its
        // passive below.
        int recoveryLevel = activeLevel(player, data, "solslevelingsystem:luck/lucky_recovery");
        int dropLevel = activeLevel(player, data, "solslevelingsystem:luck/lucky_drop");
        int egoLevel = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        boolean hostile = CombatProgressionHandler.isEligibleLuckTarget(target, true);
        boolean anyMob = CombatProgressionHandler.isEligibleLuckTarget(target, false);
        // Recovery needs a target that passes the hostile-only eligibility check, an active level,
        // func_110143_aJ below func_110138_aP, and an elapsed cooldown.
        boolean recoveryReady = hostile
                && recoveryLevel > 0
                && player.func_110143_aJ() < player.func_110138_aP()
                && data.getLuckyRecoveryNextAvailableEpochMillis() <= now;
        // Drop duplication accepts any eligible mob but needs at least one drop to copy.
        boolean dropReady = anyMob && dropLevel > 0 && !event.getDrops().isEmpty();
        // Overconfidence cannot re-trigger while its window is still running or its cooldown is
        // pending.
        boolean egoReady = hostile
                && egoLevel > 0
                && data.getOverconfidenceActiveUntilEpochMillis() <= now
                && data.getOverconfidenceNextAvailableEpochMillis() <= now;
        // Exiting before the bucket means kills that could trigger nothing do not spend repetition
        // tokens.
        if (!recoveryReady && !dropReady && !egoReady) {
            return;
        }

        // The entity type key names the token bucket; without a key there is no bucket to charge.
        ResourceLocation type = ForgeRegistries.ENTITIES.getKey(target.func_200600_R());
        if (type == null) {
            return;
        }
        // Each entity type gets its own bucket, created at full capacity; consume spends a token
        // at now and returns the repetition credit, with refill time and a depleted floor from
        // config.
        int capacity = LevelingCommonConfig.killTokenCapacity();
        KillTokenBucket bucket = data.tokenBucket(
                luckBucketId(type),
                now,
                capacity);
        double repetitionCredit = bucket.consume(
                now,
                capacity,
                LevelingCommonConfig.killTokenRefillMillis(),
                LevelingCommonConfig.depletedKillCreditFloor());
        double originCredit = CombatProgressionHandler.spawnOriginMultiplier(target);
        // The bucket changed even if the credit check fails, so the data is marked dirty here.
        LevelingService.INSTANCE.markDirty(player);
        // Both the spawn-origin credit and the repetition credit must meet their configured
        // minimums before any roll happens.
        if (!LuckPassiveRules.killCreditQualifies(
                originCredit,
                repetitionCredit,
                LevelingCommonConfig.LUCK_MINIMUM_ORIGIN_CREDIT.get(),
                LevelingCommonConfig.LUCK_MINIMUM_REPETITION_CREDIT.get())) {
            return;
        }

        // Each passive rolls independently on the player's random, so one kill can trigger all
        // three.
        if (recoveryReady
                && LuckPassiveRules.rollSucceeds(player.func_70681_au().nextDouble(), LuckPassiveRules.luckyRecoveryChance(recoveryLevel))) {
            player.func_70691_i((float) (player.func_110138_aP() * LuckPassiveRules.luckyRecoveryHealthFraction(recoveryLevel)));
            // The cooldown starts only on a successful recovery, so failed rolls can retry on the
            // next kill.
            data.setLuckyRecoveryNextAvailableEpochMillis(now + LuckPassiveRules.luckyRecoveryCooldownMillis());
        }
        if (dropReady
                && LuckPassiveRules.rollSucceeds(player.func_70681_au().nextDouble(), LuckPassiveRules.luckyDropChance(dropLevel))) {
            duplicateDrops(event, target);
        }
        // On success the active window and cooldown both start from now; modifiers apply at once,
        // and the cue's duration is converted at 50 ms per tick, e.g. 10000 ms becomes 200 ticks.
        if (egoReady && LuckPassiveRules.rollSucceeds(player.func_70681_au().nextDouble(), LuckPassiveRules.overconfidenceChance(egoLevel))) {
            data.setOverconfidenceActiveUntilEpochMillis(now + LuckPassiveRules.overconfidenceDurationMillis());
            data.setOverconfidenceNextAvailableEpochMillis(now + LuckPassiveRules.overconfidenceCooldownMillis());
            reconcileEgoAttributes(player, egoLevel);
            LevelingNetwork.sendPassiveCue(
                    player,
                    "overconfidence",
                    egoLevel,
                    (int) (LuckPassiveRules.overconfidenceDurationMillis() / 50L));
        }
        // A second dirty mark covers the timestamps written by successful rolls.
        LevelingService.INSTANCE.markDirty(player);
    }

    /**
     * While overconfidence is active, damage from the player is multiplied by 1 plus the level's
     * bonus, e.g. 8 with a 0.25 bonus becomes 10; the product is capped at Float.MAX_VALUE so it
     * stays finite.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        ServerPlayerEntity player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            long now = System.currentTimeMillis();
            int level = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
            if (level > 0 && data.getOverconfidenceActiveUntilEpochMillis() > now) {
                event.setAmount((float) Math.min(Float.MAX_VALUE,
                        event.getAmount() * (1.0 + LuckPassiveRules.overconfidenceDamageBonus(level))));
            }
        });
    }

    /**
     * Turns a fresh ThrowIntent into a PendingMark when a pearl owned by that player joins a
     * world.
     */
    @SubscribeEvent
    public static void onPearlSpawn(EntityJoinWorldEvent event) {
        if (event.getWorld().field_72995_K || !(event.getEntity() instanceof EnderPearlEntity)) {
            return;
        }
        EnderPearlEntity pearl = (EnderPearlEntity) event.getEntity();
        // Flagging the pearl keeps a repeated join of the same pearl from consuming a second
        // intent.
        if (pearl.getPersistentData().func_74767_n(PEARL_CHECKED)) {
            return;
        }
        pearl.getPersistentData().func_74757_a(PEARL_CHECKED, true);
        Entity owner = pearl.func_234616_v_();
        if (!(owner instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        // The intent is removed whatever happens next, so each right-click can seed at most one
        // pearl; it must be unexpired in game time and in the player's current dimension.
        ThrowIntent intent = THROW_INTENTS.remove(player.func_110124_au());
        if (intent == null
                || intent.expiresAtGameTime < player.field_70170_p.func_82737_E()
                || !intent.dimension.equals(player.field_70170_p.func_234923_W_())) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int level = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        long now = System.currentTimeMillis();
        // No new pending mark forms while the passive is off, the cooldown runs, a live return
        // mark exists, or the chance roll fails.
        ReturnMark previous = RETURN_MARKS.get(player.func_110124_au());
        if (level <= 0
                || data.getTurningPointNextAvailableEpochMillis() > now
                || (previous != null && previous.expiresAtEpochMillis > now)
                || !LuckPassiveRules.rollSucceeds(
                player.func_70681_au().nextDouble(),
                DexterityPassiveRules.turningPointChance(level))) {
            return;
        }
        // The mark stores the position and rotation from the right-click, not the pearl's, plus
        // the pearl UUID so the tick handler can drop it when the pearl is gone.
        PENDING_MARKS.put(player.func_110124_au(), new PendingMark(
                pearl.func_110124_au(),
                intent.dimension,
                intent.x,
                intent.y,
                intent.z,
                intent.yaw,
                intent.pitch,
                level,
                player.field_70170_p.func_82737_E() + 1200L));
    }

    /**
     * Lowest priority so a teleport cancelled by another handler forms no mark.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPearlTeleport(EnderTeleportEvent event) {
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        // The pending mark is consumed by the first teleport of that player, whether or not it
        // forms a mark.
        PendingMark pending = PENDING_MARKS.remove(player.func_110124_au());
        if (pending == null || pending.expiresAtGameTime < player.field_70170_p.func_82737_E()) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        // If the player's current level has dropped below the level rolled at throw time, the mark
        // is discarded.
        if (!optional.isPresent()
                || activeDexterityLevel(optional.get(), "solslevelingsystem:dex/turning_point") < pending.level) {
            return;
        }
        // Duration is in ticks and becomes wall-clock millis at 50 ms each, e.g. 600 ticks gives
        // 30000 ms.
        long expires = System.currentTimeMillis()
                + DexterityPassiveRules.turningPointDurationTicks(pending.level) * 50L;
        RETURN_MARKS.put(player.func_110124_au(), new ReturnMark(
                pending.dimension,
                pending.x,
                pending.y,
                pending.z,
                pending.yaw,
                pending.pitch,
                pending.level,
                expires));
        LevelingNetwork.sendPassiveCue(
                player,
                "turning_point_formed",
                pending.level,
                DexterityPassiveRules.turningPointDurationTicks(pending.level));
        // Tells the client the mark is active with its full remaining ticks and no cooldown.
        LevelingNetwork.sendTurningPointState(
                player,
                true,
                pending.dimension.func_240901_a_(),
                pending.x,
                pending.y,
                pending.z,
                DexterityPassiveRules.turningPointDurationTicks(pending.level),
                0);
    }

    /**
     * Highest priority so cancelling here stops the item's normal use before other handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUsePearl(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled()
                || !(event.getPlayer() instanceof ServerPlayerEntity)
                || event.getItemStack().func_77973_b() != Items.field_151079_bi) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ReturnMark mark = RETURN_MARKS.get(player.func_110124_au());
        long now = System.currentTimeMillis();
        // With func_213453_ef true and a mark this attempts a return; with it false a throw intent
        // is recorded; true without a mark does nothing.
        if (player.func_213453_ef() && mark != null) {
            // An expired mark, or one in another dimension, is dropped and the use goes ahead
            // unchanged.
            if (mark.expiresAtEpochMillis <= now || !mark.dimension.equals(player.field_70170_p.func_234923_W_())) {
                RETURN_MARKS.remove(player.func_110124_au(), mark);
                return;
            }
            Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
            if (!optional.isPresent()
                    || activeDexterityLevel(optional.get(), "solslevelingsystem:dex/turning_point") <= 0
                    || optional.get().getTurningPointNextAvailableEpochMillis() > now) {
                return;
            }
            // The use is cancelled only after the passive and cooldown checks pass, so failing
            // them leaves the item's use untouched.
            event.setCanceled(true);
            event.setCancellationResult(ActionResultType.SUCCESS);

            MinecraftServer server = player.func_184102_h();
            ServerWorld world = server == null ? null : server.func_71218_a(mark.dimension);
            if (world == null) {
                return;
            }
            // The destination is searched before the mark is removed, and the mark is removed
            // before the teleport.
            Vector3d safe = findReturnDestination(player, world, mark);
            RETURN_MARKS.remove(player.func_110124_au(), mark);
            LimitBreakerHandler.prohibitedEscape(player, "turning_point");
            player.func_200619_a(world, safe.field_72450_a, safe.field_72448_b, safe.field_72449_c, mark.yaw, mark.pitch);
            // The hunger cost subtracts from func_75116_a with a floor of 0, e.g. 5 minus a cost
            // of 6 leaves 0; func_75115_e is then clamped to no more than the new func_75116_a.
            player.func_71024_bL().func_75114_a(Math.max(
                    0,
                    player.func_71024_bL().func_75116_a() - DexterityPassiveRules.turningPointHungerCost()));
            player.func_71024_bL().func_75119_b(Math.min(
                    player.func_71024_bL().func_75115_e(),
                    player.func_71024_bL().func_75116_a()));
            // Damage, the effect and the cooldown are applied after the teleport, at the
            // destination.
            player.func_70097_a(DamageSource.field_76379_h, DexterityPassiveRules.turningPointDamage());
            player.func_195064_c(new EffectInstance(
                    Effects.field_76421_d,
                    DexterityPassiveRules.turningPointSlownessTicks(),
                    0,
                    false,
                    true,
                    true));
            // The cooldown length depends on the level stored in the mark, not the current level.
            optional.get().setTurningPointNextAvailableEpochMillis(
                    now + DexterityPassiveRules.turningPointCooldownMillis(mark.level));
            LevelingService.INSTANCE.markDirty(player);
            LevelingNetwork.sendPassiveCue(player, "turning_point_returned", 0, 0);
            // Tells the client the mark is gone and sends the cooldown converted to ticks.
            LevelingNetwork.sendTurningPointState(
                    player,
                    false,
                    mark.dimension.func_240901_a_(),
                    mark.x,
                    mark.y,
                    mark.z,
                    0,
                    (int) (DexterityPassiveRules.turningPointCooldownMillis(mark.level) / 50L));
        } else if (!player.func_213453_ef()) {
            recordThrowIntent(player, now);
        }
    }

    /**
     * Runs once per tick at END, server players only.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        // Without progress data the modifiers are stripped, so they do not persist on a player
        // with no data.
        if (!optional.isPresent()) {
            removeEgoAttributes(player);
            return;
        }
        PlayerProgressData data = optional.get();
        long now = System.currentTimeMillis();
        int level = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        // Reconciling every tick restores modifiers after anything removes them; replace leaves an
        // unchanged modifier alone.
        if (level > 0 && data.getOverconfidenceActiveUntilEpochMillis() > now) {
            reconcileEgoAttributes(player, level);
        } else {
            removeEgoAttributes(player);
            // Zeroes the window only once, so the data is not marked dirty every tick.
            if (data.getOverconfidenceActiveUntilEpochMillis() != 0L) {
                data.setOverconfidenceActiveUntilEpochMillis(0L);
                LevelingService.INSTANCE.markDirty(player);
            }
        }

        int turningLevel = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        ReturnMark mark = RETURN_MARKS.get(player.func_110124_au());
        // Losing the turning-point passive clears every stage of the chain, so no stale intent,
        // pending mark or return mark survives.
        if (turningLevel <= 0) {
            removeReturnMark(player);
            mark = null;
            THROW_INTENTS.remove(player.func_110124_au());
            PENDING_MARKS.remove(player.func_110124_au());
        }
        // Expiry is detected here and the client gets an expired cue; onUsePearl also drops
        // expired marks on use.
        if (mark != null && mark.expiresAtEpochMillis <= now) {
            RETURN_MARKS.remove(player.func_110124_au(), mark);
            LevelingNetwork.sendPassiveCue(player, "turning_point_expired", 0, 0);
            mark = null;
        }
        ThrowIntent intent = THROW_INTENTS.get(player.func_110124_au());
        if (intent != null && intent.expiresAtGameTime < player.field_70170_p.func_82737_E()) {
            THROW_INTENTS.remove(player.func_110124_au(), intent);
        }
        // A pending mark is dropped when it passes its game-time expiry or its pearl can no longer
        // be found in the mark's dimension.
        PendingMark pending = PENDING_MARKS.get(player.func_110124_au());
        if (pending != null
                && (pending.expiresAtGameTime < player.field_70170_p.func_82737_E()
                || findPearl(player, pending) == null)) {
            PENDING_MARKS.remove(player.func_110124_au(), pending);
        }
        // Syncs the client every 10 ticks.
        if (player.field_70173_aa % 10 == 0) {
            // Remaining times are rounded up to whole ticks.
            int markTicks = mark == null ? 0 : (int) Math.max(
                    0L, (mark.expiresAtEpochMillis - now + 49L) / 50L);
            int cooldownTicks = (int) Math.max(
                    0L, (data.getTurningPointNextAvailableEpochMillis() - now + 49L) / 50L);
            // Without a mark, the current dimension and zero coordinates are sent with the active
            // flag false.
            LevelingNetwork.sendTurningPointState(
                    player,
                    markTicks > 0,
                    mark == null
                            ? player.field_70170_p.func_234923_W_().func_240901_a_()
                            : mark.dimension.func_240901_a_(),
                    mark == null ? 0.0D : mark.x,
                    mark == null ? 0.0D : mark.y,
                    mark == null ? 0.0D : mark.z,
                    markTicks,
                    cooldownTicks);
        }
    }

    /**
     * Death clears all turning-point state and the overconfidence window, so none of it carries
     * across a respawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        removeReturnMark(player);
        THROW_INTENTS.remove(player.func_110124_au());
        PENDING_MARKS.remove(player.func_110124_au());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Dimension changes clear the same state as death; a mark from another dimension could not be
     * used anyway.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        removeReturnMark(player);
        THROW_INTENTS.remove(player.func_110124_au());
        PENDING_MARKS.remove(player.func_110124_au());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Public entry for other code to clear everything for a player; a null player is ignored.
     */
    public static void clearSession(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        removeReturnMark(player);
        THROW_INTENTS.remove(player.func_110124_au());
        PENDING_MARKS.remove(player.func_110124_au());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Clears only overconfidence modifiers and its window, leaving turning-point marks, intents
     * and cooldowns intact.
     */
    public static void clearLuckActiveEffects(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * The inactive state is sent only when a mark actually existed, avoiding redundant packets.
     */
    private static void removeReturnMark(ServerPlayerEntity player) {
        ReturnMark mark = RETURN_MARKS.remove(player.func_110124_au());
        if (mark != null) {
            LevelingNetwork.sendTurningPointState(
                    player, false, mark.dimension.func_240901_a_(), mark.x, mark.y, mark.z, 0, 0);
        }
    }

    /**
     * Iterates a snapshot because copies are appended to the live drop list inside the loop.
     */
    private static void duplicateDrops(LivingDropsEvent event, LivingEntity target) {
        List<ItemEntity> originals = new ArrayList<>(event.getDrops());
        int duplicated = 0;
        for (ItemEntity original : originals) {
            // Counts only copies made; skipped stacks do not use up the cap.
            if (duplicated >= MAX_DUPLICATED_DROP_ENTITIES) {
                break;
            }
            ItemStack stack = original.func_92059_d();
            // Skips empty stacks, items in either exclusion tag, and stacks where func_77942_o is
            // true unless the item is in the NBT-allowed tag.
            if (stack.func_190926_b()
                    || stack.func_77973_b().func_206844_a(LevelingTags.LUCKY_DROP_EXCLUDED)
                    || stack.func_77973_b().func_206844_a(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    || (stack.func_77942_o() && !stack.func_77973_b().func_206844_a(LevelingTags.LUCKY_DROP_NBT_ALLOWED))) {
                continue;
            }
            // Each copy spawns at the original's position with its own stack from func_77946_l and
            // the original's motion.
            ItemEntity copy = new ItemEntity(
                    target.field_70170_p,
                    original.func_226277_ct_(),
                    original.func_226278_cu_(),
                    original.func_226281_cx_(),
                    stack.func_77946_l());
            copy.func_213317_d(original.func_213322_ci());
            copy.func_174869_p();
            event.getDrops().add(copy);
            duplicated++;
        }
    }

    /**
     * Returns the stored level only when passives are enabled globally and for this passive, luck
     * is not suppressed, the level is positive, the capped player level meets the requirement, and
     * the effective luck rank meets the required rank; otherwise returns 0.
     */
    private static int activeLevel(ServerPlayerEntity player, PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled(id)
                || LimitBreakerHandler.isLuckSuppressed(player)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) {
            return 0;
        }
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        // The effective allocation is recomputed from the stored allocation, the aptitude cap and
        // earned entitlement on each call.
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck")
                >= LuckPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Same gates as activeLevel, without the luck-suppression check and against the dexterity
     * rank.
     */
    private static int activeDexterityLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled(id)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) {
            return 0;
        }
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:dex")
                >= DexterityPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Builds one bucket id per entity type, e.g. parts "minecraft" and "zombie" give
     * "solslevelingsystem:luck/minecraft/zombie".
     */
    private static String luckBucketId(ResourceLocation type) {
        return "solslevelingsystem:luck/" + type.func_110624_b() + "/" + type.func_110623_a();
    }

    /**
     * Records an intent only when turning point is active, off cooldown and no live mark exists; a
     * newer intent overwrites an older one.
     */
    private static void recordThrowIntent(ServerPlayerEntity player, long nowMillis) {
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        PlayerProgressData data = optional.get();
        int level = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        ReturnMark current = RETURN_MARKS.get(player.func_110124_au());
        if (level <= 0
                || data.getTurningPointNextAvailableEpochMillis() > nowMillis
                || (current != null && current.expiresAtEpochMillis > nowMillis)) {
            return;
        }
        // Position and rotation are captured at click time and become the return point; the intent
        // lasts 10 game ticks.
        THROW_INTENTS.put(player.func_110124_au(), new ThrowIntent(
                player.field_70170_p.func_234923_W_(),
                player.func_226277_ct_(),
                player.func_226278_cu_(),
                player.func_226281_cx_(),
                player.field_70177_z,
                player.field_70125_A,
                player.field_70170_p.func_82737_E() + 10L));
    }

    /**
     * Looks up the pearl by UUID in the pending mark's own dimension; returns null when the
     * server, world or entity is missing or the entity is not a pearl.
     */
    private static EnderPearlEntity findPearl(ServerPlayerEntity player, PendingMark pending) {
        MinecraftServer server = player.func_184102_h();
        if (server == null) {
            return null;
        }
        ServerWorld world = server.func_71218_a(pending.dimension);
        if (world == null) {
            return null;
        }
        Entity entity = world.func_217461_a(pending.pearlId);
        return entity instanceof EnderPearlEntity ? (EnderPearlEntity) entity : null;
    }

    /**
     * Shifts the player's current bounding box to each candidate and returns the first candidate
     * where func_226665_a__ is true.
     */
    private static Vector3d findReturnDestination(ServerPlayerEntity player, ServerWorld world, ReturnMark mark) {
        AxisAlignedBB current = player.func_174813_aQ();
        // Search square rings of growing radius around the mark for a spot without collisions.
        int[] verticalOffsets = {0, 1, 2, 3, 4, -1, -2, -3, -4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Radius 0 tests only the centre; radius r tests only the cells exactly r away in x or z,
        // e.g. 8 cells at r 1.
        for (int radius = 0; radius <= 4; radius++) {
            // Every vertical offset is tried before the radius grows: first 0 to 4 up, then 1 to 4
            // down, then 5 to 12 up.
            for (int dy : verticalOffsets) {
                for (int ox = -radius; ox <= radius; ox++) {
                    for (int oz = -radius; oz <= radius; oz++) {
                        if (radius > 0 && Math.max(Math.abs(ox), Math.abs(oz)) != radius) {
                            continue;
                        }
                        double x = mark.x + ox;
                        double y = mark.y + dy;
                        double z = mark.z + oz;
                        AxisAlignedBB moved = current.func_72317_d(x - player.func_226277_ct_(), y - player.func_226278_cu_(),
                                z - player.func_226281_cx_());
                        if (world.func_226665_a__(player, moved)) {
                            return new Vector3d(x, y, z);
                        }
                    }
                }
            }
        }
        // No free spot found: fall back to the surface above the mark.
        BlockPos origin = new BlockPos(mark.x, mark.y, mark.z);
        double surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                origin.func_177958_n(), origin.func_177952_p()) + 1.0D;
        return new Vector3d(mark.x, Math.max(mark.y, surfaceY), mark.z);
    }

    /**
     * The speed bonus does not depend on level; armor and toughness get the same level-based
     * penalty, negated.
     */
    private static void reconcileEgoAttributes(ServerPlayerEntity player, int level) {
        replace(player.func_110148_a(Attributes.field_233821_d_), EGO_SPEED,
                "Sol leveling overconfidence speed",
                LuckPassiveRules.overconfidenceMovementSpeedBonus());
        double penalty = -LuckPassiveRules.overconfidenceDefensePenalty(level);
        replace(player.func_110148_a(Attributes.field_233826_i_), EGO_ARMOR,
                "Sol leveling overconfidence armor", penalty);
        replace(player.func_110148_a(Attributes.field_233827_j_), EGO_TOUGHNESS,
                "Sol leveling overconfidence toughness", penalty);
    }

    private static void removeEgoAttributes(ServerPlayerEntity player) {
        remove(player.func_110148_a(Attributes.field_233821_d_), EGO_SPEED);
        remove(player.func_110148_a(Attributes.field_233826_i_), EGO_ARMOR);
        remove(player.func_110148_a(Attributes.field_233827_j_), EGO_TOUGHNESS);
    }

    /**
     * Skips work when an identical MULTIPLY_TOTAL modifier exists; otherwise removes the old one
     * and adds the new one unless the amount is within 1e-7 of zero, which leaves only the
     * removal.
     */
    private static void replace(
            ModifiableAttributeInstance instance,
            UUID id,
            String name,
            double amount) {
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.func_111127_a(id);
        if (old != null
                && Double.compare(old.func_111164_d(), amount) == 0
                && old.func_220375_c() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
            return;
        }
        if (old != null) {
            instance.func_111124_b(old);
        }
        if (Math.abs(amount) > 0.0000001) {
            instance.func_233767_b_(new AttributeModifier(
                    id,
                    name,
                    amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Removing an absent modifier or a missing attribute is a no-op.
     */
    private static void remove(ModifiableAttributeInstance instance, UUID id) {
        if (instance == null) {
            return;
        }
        AttributeModifier modifier = instance.func_111127_a(id);
        if (modifier != null) {
            instance.func_111124_b(modifier);
        }
    }

    /**
     * The constructor takes level before expiry, unlike the field order, so callers pass level
     * then expiresAtEpochMillis.
     */
    private static final class ReturnMark {
        final RegistryKey<World> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtEpochMillis;
        final int level;

        ReturnMark(
                RegistryKey<World> dimension,
                double x,
                double y,
                double z,
                float yaw,
                float pitch,
                int level,
                long expiresAtEpochMillis) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.level = level;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
        }
    }

    /**
     * The base record for both intents and pending marks; expiry is in game ticks, not wall-clock
     * time.
     */
    private static class ThrowIntent {
        final RegistryKey<World> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtGameTime;

        ThrowIntent(
                RegistryKey<World> dimension,
                double x,
                double y,
                double z,
                float yaw,
                float pitch,
                long expiresAtGameTime) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.expiresAtGameTime = expiresAtGameTime;
        }
    }

    /**
     * Reuses the intent's position fields and adds the pearl to watch and the level rolled when
     * the pearl joined.
     */
    private static final class PendingMark extends ThrowIntent {
        final UUID pearlId;
        final int level;

        PendingMark(
                UUID pearlId,
                RegistryKey<World> dimension,
                double x,
                double y,
                double z,
                float yaw,
                float pitch,
                int level,
                long expiresAtGameTime) {
            super(dimension, x, y, z, yaw, pitch, expiresAtGameTime);
            this.pearlId = pearlId;
            this.level = level;
        }
    }
}
