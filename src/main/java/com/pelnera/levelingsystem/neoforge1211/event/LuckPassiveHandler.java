/*
 * Server-side event handlers for three Luck passives (lucky recovery, lucky drop, overconfidence)
 * and the Dexterity "turning point" pearl return. On a qualifying kill, onLivingDrops draws from a
 * per-entity-type token bucket and then rolls each Luck passive on its own. Overconfidence is kept
 * as transient attribute modifiers that onPlayerTick re-applies or strips every tick, and
 * onOutgoingDamage scales the player's damage while it lasts. The turning point runs in order
 * through three static per-player maps: a non-crouching pearl use records a ThrowIntent,
 * onPearlSpawn turns it into a PendingMark tied to the pearl, and onPearlTeleport turns that into
 * a ReturnMark, which a crouching pearl use spends to teleport back. Tick, death, dimension change
 * and clearSession prune or clear these maps and sync the state to the client.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class LuckPassiveHandler {
    /**
     * Fixed modifier ids let replace and remove find the existing overconfidence modifier and swap
     * it, so repeated applications never stack.
     */
    private static final ResourceLocation EGO_SPEED = id("overconfidence_speed");
    private static final ResourceLocation EGO_ARMOR = id("overconfidence_armor");
    private static final ResourceLocation EGO_TOUGHNESS = id("overconfidence_toughness");
    /**
     * Persistent-data flags on the pearl and the slain entity, so each pearl and each kill is
     * processed at most once.
     */
    private static final String PEARL_CHECKED = "solslevelingsystem.turning_point_checked";
    private static final String KILL_CHECKED = "solslevelingsystem.luck_kill_checked";
    /**
     * Upper bound on the copies duplicateDrops adds for a single kill.
     */
    private static final int MAX_DUPLICATED_DROP_ENTITIES = 256;
    /**
     * Live return marks per player UUID; expiry is wall-clock millis and is checked wherever a
     * mark is read.
     */
    private static final Map<UUID, ReturnMark> RETURN_MARKS = new ConcurrentHashMap<>();
    /**
     * Where the player stood when using a pearl; it lives 10 game ticks and is consumed by
     * onPearlSpawn.
     */
    private static final Map<UUID, ThrowIntent> THROW_INTENTS = new ConcurrentHashMap<>();
    /**
     * A successful roll waiting for its pearl to teleport the player; onPearlTeleport converts it
     * into a ReturnMark.
     */
    private static final Map<UUID, PendingMark> PENDING_MARKS = new ConcurrentHashMap<>();

    /**
     * Only static handlers; never instantiated.
     */
    private LuckPassiveHandler() {
    }

    /**
     * Runs at LOWEST priority, so it sees the final drop list after other listeners have changed
     * or cancelled it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity target = event.getEntity();
        // Kills that are cancelled, client-side, not actually dying or already flagged are
        // ignored.
        if (event.isCanceled() || target.level().isClientSide || !target.isDeadOrDying()
                || target.getPersistentData().getBoolean(KILL_CHECKED)) {
            return;
        }
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) {
            return;
        }
        // Mark before any roll so each kill is checked only once.
        target.getPersistentData().putBoolean(KILL_CHECKED, true);
        Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
        if (stored.isEmpty()) {
            return;
        }
        PlayerProgressData data = stored.get();
        // Luck cooldowns and durations are wall-clock epoch millis, not game ticks, so they keep
        // running while the server is paused or stopped.
        long now = System.currentTimeMillis();
        int recovery = activeLevel(player, data, "solslevelingsystem:luck/lucky_recovery");
        int drop = activeLevel(player, data, "solslevelingsystem:luck/lucky_drop");
        int ego = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        // Recovery and overconfidence use the eligibility check called with true; drop duplication
        // uses the looser check called with false.
        boolean hostileAllowed = CombatProgressionHandler.isEligibleLuckTarget(target, true);
        boolean anyMobAllowed = CombatProgressionHandler.isEligibleLuckTarget(target, false);
        // Recovery needs missing health and an elapsed cooldown, so a full-health kill never
        // spends its roll.
        boolean recoveryAvailable = hostileAllowed && recovery > 0 && player.getHealth() < player.getMaxHealth()
                && data.getLuckyRecoveryNextAvailableEpochMillis() <= now;
        boolean dropAvailable = anyMobAllowed && drop > 0 && !event.getDrops().isEmpty();
        // Overconfidence cannot re-trigger while it is still active or on cooldown.
        boolean egoAvailable = hostileAllowed && ego > 0 && data.getOverconfidenceActiveUntilEpochMillis() <= now
                && data.getOverconfidenceNextAvailableEpochMillis() <= now;
        // Returning here, before any token is drawn, means a kill that could trigger nothing
        // leaves the bucket untouched.
        if (!recoveryAvailable && !dropAvailable && !egoAvailable) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (type == null) {
            return;
        }
        // Each entity type has its own Luck token bucket, consumed once per qualifying kill.
        int capacity = LevelingCommonConfig.killTokenCapacity();
        // The bucket id is built from the type key; for example minecraft:zombie gives
        // "solslevelingsystem:luck/minecraft/zombie".
        KillTokenBucket bucket = data.tokenBucket(luckBucketId(type), now, capacity);
        double repetition = bucket.consume(now, capacity, LevelingCommonConfig.killTokenRefillMillis(),
                LevelingCommonConfig.depletedKillCreditFloor());
        double origin = CombatProgressionHandler.spawnOriginMultiplier(target);
        // Marked dirty here as well, because the qualification check below can return before the
        // final markDirty.
        LevelingService.INSTANCE.markDirty(player);
        // Both the spawn-origin credit and the repetition credit from the bucket must reach their
        // configured minimums, or no passive rolls.
        if (!LuckPassiveRules.killCreditQualifies(origin,
                repetition,
                LevelingCommonConfig.LUCK_MINIMUM_ORIGIN_CREDIT.get(),
                LevelingCommonConfig.LUCK_MINIMUM_REPETITION_CREDIT.get())) {
            return;
        }
        // Each passive draws its own random number, so a single kill can trigger any combination
        // of the three.
        if (recoveryAvailable && LuckPassiveRules.rollSucceeds(player.getRandom().nextDouble(),
                LuckPassiveRules.luckyRecoveryChance(recovery))) {
            // Heals a fraction of max health; with 20 max health and a fraction of 0.1 this
            // restores 2.
            player.heal((float) (player.getMaxHealth() * LuckPassiveRules.luckyRecoveryHealthFraction(recovery)));
            // The cooldown starts only when the heal happens; a failed roll leaves recovery
            // available on the next kill.
            data.setLuckyRecoveryNextAvailableEpochMillis(now + LuckPassiveRules.luckyRecoveryCooldownMillis());
        }
        if (dropAvailable && LuckPassiveRules.rollSucceeds(player.getRandom().nextDouble(),
                LuckPassiveRules.luckyDropChance(drop))) {
            duplicateDrops(event, target);
        }
        if (egoAvailable && LuckPassiveRules.rollSucceeds(player.getRandom().nextDouble(),
                LuckPassiveRules.overconfidenceChance(ego))) {
            data.setOverconfidenceActiveUntilEpochMillis(now + LuckPassiveRules.overconfidenceDurationMillis());
            data.setOverconfidenceNextAvailableEpochMillis(now + LuckPassiveRules.overconfidenceCooldownMillis());
            // Attributes are applied at once instead of waiting for the next onPlayerTick
            // reconcile.
            reconcileEgoAttributes(player, ego);
            // The cue duration is in ticks at 50 ms each; for example 10000 ms becomes 200 ticks.
            LevelingNetwork.sendPassiveCue(player,
                    "overconfidence",
                    ego,
                    (int) (LuckPassiveRules.overconfidenceDurationMillis() / 50L));
        }
        LevelingService.INSTANCE.markDirty(player);
    }

    /**
     * The event fires for the victim, so the attacking player is resolved from the damage source;
     * at LOWEST priority the multiplier works on the amount after other listeners have adjusted
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntity().level().isClientSide) {
            return;
        }
        ServerPlayer player = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (player == null) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            long now = System.currentTimeMillis();
            int level = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
            if (level <= 0 || data.getOverconfidenceActiveUntilEpochMillis() <= now) {
                return;
            }
            // Scales by 1 + bonus and clamps to Float.MAX_VALUE; a bonus of 0.25 turns 8 damage
            // into 10.
            event.setAmount((float) Math.min(Float.MAX_VALUE,
                    event.getAmount() * (1.0D + LuckPassiveRules.overconfidenceDamageBonus(level))));
        });
    }

    /**
     * Runs whenever a thrown pearl joins a level on the server, and decides whether it may form a
     * return mark.
     */
    @SubscribeEvent
    public static void onPearlSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof ThrownEnderpearl pearl)) {
            return;
        }
        // A pearl can join a level more than once; the marker keeps one throw from creating multiple marks.
        if (pearl.getPersistentData().getBoolean(PEARL_CHECKED)) {
            return;
        }
        // The flag is set before the owner check, so a pearl without a player owner is not checked
        // again either.
        pearl.getPersistentData().putBoolean(PEARL_CHECKED, true);
        Entity owner = pearl.getOwner();
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        // The intent is removed whatever happens next, so one pearl use can pair with only one
        // pearl.
        ThrowIntent intent = THROW_INTENTS.remove(player.getUUID());
        // The intent must still be within its 10-tick window and come from the player's current
        // dimension.
        if (intent == null || intent.expiresAtGameTime < player.level().getGameTime()
                || !intent.dimension.equals(player.level().dimension())) {
            return;
        }
        Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
        if (stored.isEmpty()) {
            return;
        }
        PlayerProgressData data = stored.get();
        int level = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        long now = System.currentTimeMillis();
        ReturnMark current = RETURN_MARKS.get(player.getUUID());
        // Skipped when the passive is inactive, on cooldown, a live mark already exists, or the
        // chance roll fails.
        if (level <= 0 || data.getTurningPointNextAvailableEpochMillis() > now
                || (current != null && current.expiresAtEpochMillis > now)
                || !LuckPassiveRules.rollSucceeds(player.getRandom().nextDouble(),
                DexterityPassiveRules.turningPointChance(level))) {
            return;
        }
        // The mark only forms once this pearl actually teleports the player.
        PENDING_MARKS.put(player.getUUID(), new PendingMark(pearl.getUUID(),
                intent.dimension,
                intent.x,
                intent.y,
                intent.z,
                intent.yaw,
                intent.pitch,
                level,
                player.level().getGameTime() + 20L * 60L));
    }

    /**
     * At LOWEST priority a cancelled teleport is seen as cancelled, so no mark forms for a pearl
     * that did not move the player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPearlTeleport(EntityTeleportEvent.EnderPearl event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The pending mark for this pearl is consumed here whether or not it goes on to form a
        // mark.
        PendingMark pending = PENDING_MARKS.get(player.getUUID());
        // A teleport from any other pearl leaves the pending entry for the tracked pearl in place.
        if (pending == null || !pending.pearlId.equals(event.getPearlEntity().getUUID())) {
            return;
        }
        // The two-argument remove deletes only this exact entry, not one stored in its place
        // meanwhile.
        PENDING_MARKS.remove(player.getUUID(), pending);
        if (pending.expiresAtGameTime < player.level().getGameTime()) {
            return;
        }
        Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
        // If the passive level fell below the rolled level since the throw, the mark is not
        // formed.
        if (stored.isEmpty()
                || activeDexterityLevel(stored.get(), "solslevelingsystem:dex/turning_point") < pending.level) {
            return;
        }
        // The duration in ticks becomes millis at 50 ms per tick; 600 ticks gives a mark lasting
        // 30000 ms.
        long expires = System.currentTimeMillis() + DexterityPassiveRules.turningPointDurationTicks(pending.level) * 50L;
        RETURN_MARKS.put(player.getUUID(),
                new ReturnMark(pending.dimension, pending.x, pending.y, pending.z, pending.yaw, pending.pitch,
                        pending.level, expires));
        LevelingNetwork.sendPassiveCue(player,
                "turning_point_formed",
                pending.level,
                DexterityPassiveRules.turningPointDurationTicks(pending.level));
        LevelingNetwork.sendTurningPointState(player, true, pending.dimension.location(),
                pending.x, pending.y, pending.z,
                DexterityPassiveRules.turningPointDurationTicks(pending.level), 0);
    }

    /**
     * Runs at HIGHEST priority so a crouching return can cancel the pearl use before the normal
     * throw happens; crouching with no mark does nothing here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUsePearl(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.getItemStack().getItem() != Items.ENDER_PEARL) {
            return;
        }
        ReturnMark mark = RETURN_MARKS.get(player.getUUID());
        long now = System.currentTimeMillis();
        if (player.isCrouching() && mark != null) {
            // A stale mark or a mark from another dimension is dropped without cancelling, so the
            // pearl is thrown as usual.
            if (mark.expiresAtEpochMillis <= now || !mark.dimension.equals(player.level().dimension())) {
                RETURN_MARKS.remove(player.getUUID(), mark);
                return;
            }
            Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
            // When the passive is inactive or cooling down the mark is kept and the pearl use
            // proceeds normally.
            if (stored.isEmpty()
                    || activeDexterityLevel(stored.get(), "solslevelingsystem:dex/turning_point") <= 0
                    || stored.get().getTurningPointNextAvailableEpochMillis() > now) {
                return;
            }
            // The use is cancelled before the target level is looked up, so if that lookup fails
            // no pearl is thrown and the mark stays.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            ServerLevel world = player.getServer() == null ? null : player.getServer().getLevel(mark.dimension);
            if (world == null) {
                return;
            }
            // Finds a collision-free spot near the mark instead of teleporting straight into
            // blocks.
            Vec3 safe = findReturnDestination(player, world, mark);
            // The mark is spent before teleporting.
            RETURN_MARKS.remove(player.getUUID(), mark);
            LimitBreakerHandler.prohibitedEscape(player, "turning_point");
            player.teleportTo(world, safe.x, safe.y, safe.z, mark.yaw, mark.pitch);
            // Hunger cost is clamped at zero; food 4 with a cost of 6 leaves 0.
            player.getFoodData().setFoodLevel(Math.max(0,
                    player.getFoodData().getFoodLevel() - DexterityPassiveRules.turningPointHungerCost()));
            // Keeps saturation no higher than the reduced food level.
            player.getFoodData().setSaturation(Math.min(player.getFoodData().getSaturationLevel(),
                    (float) player.getFoodData().getFoodLevel()));
            // The return costs health through a fall-type damage source.
            player.hurt(player.damageSources().fall(), DexterityPassiveRules.turningPointDamage());
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    DexterityPassiveRules.turningPointSlownessTicks(),
                    0,
                    false,
                    true,
                    true));
            // The cooldown uses the level stored in the mark, not the player's current level.
            stored.get().setTurningPointNextAvailableEpochMillis(
                    now + DexterityPassiveRules.turningPointCooldownMillis(mark.level));
            LevelingService.INSTANCE.markDirty(player);
            LevelingNetwork.sendPassiveCue(player, "turning_point_returned", 0, 0);
            // Tells the client the mark is gone and sends the cooldown converted to ticks.
            LevelingNetwork.sendTurningPointState(player, false, mark.dimension.location(), mark.x, mark.y, mark.z, 0,
                    (int) (DexterityPassiveRules.turningPointCooldownMillis(mark.level) / 50L));
        } else if (!player.isCrouching()) {
            recordThrowIntent(player, now);
        }
    }

    /**
     * Runs after each player tick: reconciles overconfidence modifiers, prunes expired
     * turning-point state and syncs it to the client every 10 ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
        // Without progress data the overconfidence modifiers are stripped so they cannot linger.
        if (stored.isEmpty()) {
            removeEgoAttributes(player);
            return;
        }
        PlayerProgressData data = stored.get();
        long now = System.currentTimeMillis();
        int ego = activeLevel(player, data, "solslevelingsystem:luck/overconfidence");
        if (ego > 0 && data.getOverconfidenceActiveUntilEpochMillis() > now) {
            reconcileEgoAttributes(player, ego);
        } else {
            removeEgoAttributes(player);
            // The expired timestamp is reset to 0 once, so markDirty is not called again on later
            // ticks.
            if (data.getOverconfidenceActiveUntilEpochMillis() != 0L) {
                data.setOverconfidenceActiveUntilEpochMillis(0L);
                LevelingService.INSTANCE.markDirty(player);
            }
        }
        int returnLevel = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        ReturnMark mark = RETURN_MARKS.get(player.getUUID());
        if (returnLevel <= 0) {
            // The passive is no longer active, so any existing mark or pending throw is dropped.
            removeReturnMark(player);
            mark = null;
            THROW_INTENTS.remove(player.getUUID());
            PENDING_MARKS.remove(player.getUUID());
        }
        // An expired mark is removed with an "expired" cue to the client.
        if (mark != null && mark.expiresAtEpochMillis <= now) {
            RETURN_MARKS.remove(player.getUUID(), mark);
            LevelingNetwork.sendPassiveCue(player, "turning_point_expired", 0, 0);
            mark = null;
        }
        ThrowIntent intent = THROW_INTENTS.get(player.getUUID());
        // Unused intents are discarded once their 10-tick window has passed.
        if (intent != null && intent.expiresAtGameTime < player.level().getGameTime()) {
            THROW_INTENTS.remove(player.getUUID(), intent);
        }
        PendingMark pending = PENDING_MARKS.get(player.getUUID());
        if (pending != null) {
            // A pending entry is dropped when it expires or when its pearl can no longer be found
            // in the stored dimension.
            boolean pearlGone = pending.expiresAtGameTime < player.level().getGameTime()
                    || findPearl(player, pending) == null;
            if (pearlGone) {
                PENDING_MARKS.remove(player.getUUID(), pending);
            }
        }
        // Client sync is throttled to once every 10 ticks.
        if (player.tickCount % 10 == 0) {
            // Adding 49 before dividing by 50 rounds up to whole ticks: 1 ms gives 1, 50 gives 1,
            // 51 gives 2; values in the past clamp to 0.
            int remaining = mark == null ? 0 : (int) Math.max(0L, (mark.expiresAtEpochMillis - now + 49L) / 50L);
            int cooldown = (int) Math.max(0L, (data.getTurningPointNextAvailableEpochMillis() - now + 49L) / 50L);
            // With no mark it sends the current dimension and zero coordinates, with the active
            // flag false.
            LevelingNetwork.sendTurningPointState(player,
                    remaining > 0,
                    mark == null ? player.level().dimension().location() : mark.dimension.location(),
                    mark == null ? 0.0D : mark.x,
                    mark == null ? 0.0D : mark.y,
                    mark == null ? 0.0D : mark.z,
                    remaining,
                    cooldown);
        }
    }

    /**
     * Death clears every turning-point entry and ends overconfidence at once.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        removeReturnMark(player);
        THROW_INTENTS.remove(player.getUUID());
        PENDING_MARKS.remove(player.getUUID());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Marks, intents and pending entries are tied to a dimension, so a dimension change clears
     * them and ends overconfidence.
     */
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeReturnMark(player);
            THROW_INTENTS.remove(player.getUUID());
            PENDING_MARKS.remove(player.getUUID());
            removeEgoAttributes(player);
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                data.setOverconfidenceActiveUntilEpochMillis(0L);
                LevelingService.INSTANCE.markDirty(player);
            });
        }
    }

    /**
     * Public entry for the same cleanup as death; a null player is ignored.
     */
    public static void clearSession(ServerPlayer player) {
        if (player == null) {
            return;
        }
        removeReturnMark(player);
        THROW_INTENTS.remove(player.getUUID());
        PENDING_MARKS.remove(player.getUUID());
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Clears only the active Luck effects (overconfidence).
     */
    public static void clearLuckActiveEffects(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Unlike clearSession, turning-point marks, intents and pending entries are left in place.
        removeEgoAttributes(player);
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.setOverconfidenceActiveUntilEpochMillis(0L);
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Sends the cleared state to the client only when a mark was actually removed.
     */
    private static void removeReturnMark(ServerPlayer player) {
        ReturnMark removed = RETURN_MARKS.remove(player.getUUID());
        if (removed != null) {
            LevelingNetwork.sendTurningPointState(player, false, removed.dimension.location(),
                    removed.x, removed.y, removed.z, 0, 0);
        }
    }

    /**
     * Adds one extra ItemEntity for each eligible drop, capped at MAX_DUPLICATED_DROP_ENTITIES.
     */
    private static void duplicateDrops(LivingDropsEvent event, LivingEntity target) {
        // Iterates a snapshot so the copies added to the live drop list are not copied again.
        List<ItemEntity> originals = new ArrayList<>(event.getDrops());
        int count = 0;
        for (ItemEntity original : originals) {
            if (count >= MAX_DUPLICATED_DROP_ENTITIES) {
                break;
            }
            ItemStack stack = original.getItem();
            // Skips empty stacks, stacks in either exclusion tag, and stacks with changed data
            // components unless their item is in the allow tag.
            if (stack.isEmpty() || stack.is(LevelingTags.LUCKY_DROP_EXCLUDED)
                    || stack.is(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    || (!stack.isComponentsPatchEmpty() && !stack.is(LevelingTags.LUCKY_DROP_NBT_ALLOWED))) {
                continue;
            }
            // One dropped entity becomes two; the stack itself is copied unchanged.
            ItemEntity copy = new ItemEntity(target.level(), original.getX(), original.getY(), original.getZ(),
                    stack.copy());
            // The copy keeps the original's position and velocity and gets the normal pickup
            // delay.
            copy.setDeltaMovement(original.getDeltaMovement());
            copy.setDefaultPickUpDelay();
            event.getDrops().add(copy);
            count++;
        }
    }

    /**
     * Returns the passive's level only when every gate passes, otherwise 0: the global passive
     * switch, the per-passive toggle, Luck suppression from LimitBreakerHandler, the required
     * player level and the required Luck aptitude rank.
     */
    private static int activeLevel(ServerPlayer player, PlayerProgressData data, String passive) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(passive)
                || LimitBreakerHandler.isLuckSuppressed(player)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(passive);
        if (level <= 0) {
            return 0;
        }
        if (data.playerLevel(LevelingCommonConfig.playerCap()) < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                passive,
                level)) {
            return 0;
        }
        // The rank check uses the effective allocation, limited by the aptitude cap and the earned
        // entitlement.
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck") >= LuckPassiveRules.requiredAptitudeRank(passive, level)
                ? level : 0;
    }

    /**
     * Same gates as activeLevel but checks the Dexterity rank and skips the Luck suppression
     * check.
     */
    private static int activeDexterityLevel(PlayerProgressData data, String passive) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(passive)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(passive);
        if (level <= 0) {
            return 0;
        }
        if (data.playerLevel(LevelingCommonConfig.playerCap()) < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                passive,
                level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:dex") >= DexterityPassiveRules.requiredAptitudeRank(passive, level)
                ? level : 0;
    }

    private static String luckBucketId(ResourceLocation type) {
        return "solslevelingsystem:luck/" + type.getNamespace() + "/" + type.getPath();
    }

    /**
     * Records where the player stands when a pearl use could form a mark, with the same gates
     * onPearlSpawn applies before its roll.
     */
    private static void recordThrowIntent(ServerPlayer player, long nowMillis) {
        Optional<PlayerProgressData> stored = LevelingService.INSTANCE.data(player);
        if (stored.isEmpty()) {
            return;
        }
        PlayerProgressData data = stored.get();
        int level = activeDexterityLevel(data, "solslevelingsystem:dex/turning_point");
        ReturnMark current = RETURN_MARKS.get(player.getUUID());
        if (level <= 0 || data.getTurningPointNextAvailableEpochMillis() > nowMillis
                || (current != null && current.expiresAtEpochMillis > nowMillis)) {
            return;
        }
        // The intent only lasts a few ticks so it matches the pearl thrown by this use.
        THROW_INTENTS.put(player.getUUID(), new ThrowIntent(player.level().dimension(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot(),
                player.level().getGameTime() + 10L));
    }

    /**
     * Looks the pearl up by UUID in the pending entry's dimension; null when there is no server,
     * no such level, or no matching pearl.
     */
    private static ThrownEnderpearl findPearl(ServerPlayer player, PendingMark pending) {
        if (player.getServer() == null) {
            return null;
        }
        ServerLevel world = player.getServer().getLevel(pending.dimension);
        if (world == null) {
            return null;
        }
        Entity entity = world.getEntity(pending.pearlId);
        return entity instanceof ThrownEnderpearl pearl ? pearl : null;
    }

    /**
     * Searches square rings of radius 0 to 4 around the mark; for each ring every height offset is
     * tried before moving outward, and the first spot where the player's shifted bounding box
     * collides with nothing wins.
     */
    private static Vec3 findReturnDestination(ServerPlayer player, ServerLevel world, ReturnMark mark) {
        AABB current = player.getBoundingBox();
        // Try the recorded height first, then nearby heights below and above it.
        int[] heightOffsets = {0, 1, 2, 3, 4, -1, -2, -3, -4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Radius 0 tests only the centre; radius r tests the 8r cells on its ring, so at most 17
        // heights × 81 cells = 1377 boxes are checked.
        for (int radius = 0; radius <= 4; radius++) {
            for (int yOffset : heightOffsets) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Keeps only cells on the ring's edge (Chebyshev distance equal to
                        // radius), since inner cells were tried at smaller radii.
                        if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        double candidateX = mark.x + x;
                        double candidateY = mark.y + yOffset;
                        double candidateZ = mark.z + z;
                        AABB moved = current.move(
                                candidateX - player.getX(),
                                candidateY - player.getY(),
                                candidateZ - player.getZ());
                        if (world.noCollision(player, moved)) {
                            return new Vec3(candidateX, candidateY, candidateZ);
                        }
                    }
                }
            }
        }
        // When nothing fits, falls back to one block above the motion-blocking surface (ignoring
        // leaves) at the mark's column, never below the mark's own height.
        BlockPos mark2d = BlockPos.containing(mark.x, mark.y, mark.z);
        double ground = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mark2d.getX(), mark2d.getZ()) + 1.0D;
        return new Vec3(mark.x, Math.max(mark.y, ground), mark.z);
    }

    /**
     * Speed bonus does not depend on level; armor and toughness both get the same level-based
     * negative amount.
     */
    private static void reconcileEgoAttributes(ServerPlayer player, int level) {
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED),
                EGO_SPEED,
                "Sol leveling overconfidence speed",
                LuckPassiveRules.overconfidenceMovementSpeedBonus());
        // Used with ADD_MULTIPLIED_TOTAL, so a penalty of 0.2 multiplies armor and toughness by
        // 0.8.
        double defense = -LuckPassiveRules.overconfidenceDefensePenalty(level);
        replace(player.getAttribute(Attributes.ARMOR), EGO_ARMOR, "Sol leveling overconfidence armor", defense);
        replace(player.getAttribute(Attributes.ARMOR_TOUGHNESS),
                EGO_TOUGHNESS,
                "Sol leveling overconfidence toughness",
                defense);
    }

    private static void removeEgoAttributes(ServerPlayer player) {
        remove(player.getAttribute(Attributes.MOVEMENT_SPEED), EGO_SPEED);
        remove(player.getAttribute(Attributes.ARMOR), EGO_ARMOR);
        remove(player.getAttribute(Attributes.ARMOR_TOUGHNESS), EGO_TOUGHNESS);
    }

    /**
     * Leaves an identical modifier alone, otherwise swaps it; an amount of effectively zero just
     * removes the old modifier.
     */
    private static void replace(AttributeInstance instance, ResourceLocation id, String name, double amount) {
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.getModifier(id);
        if (old != null && Double.compare(old.amount(), amount) == 0
                && old.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return;
        }
        if (old != null) {
            instance.removeModifier(old);
        }
        // Amounts within 1e-7 of zero count as zero and add no modifier.
        if (Math.abs(amount) > 0.0000001D) {
            // Transient modifiers are not saved with the player, so they must be re-applied each
            // session by onPlayerTick.
            instance.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Removes the modifier with this id if present; a missing attribute is ignored.
     */
    private static void remove(AttributeInstance instance, ResourceLocation id) {
        if (instance == null) {
            return;
        }
        AttributeModifier modifier = instance.getModifier(id);
        if (modifier != null) {
            instance.removeModifier(modifier);
        }
    }

    /**
     * Builds a ResourceLocation in the "solslevelingsystem" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }

    /**
     * An active return point; its expiry is wall-clock millis, while intents and pending entries
     * expire in game time.
     */
    private static final class ReturnMark {
        final ResourceKey<Level> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtEpochMillis;
        /**
         * Stored so the return cooldown follows the level the mark was formed at.
         */
        final int level;

        ReturnMark(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch, int level,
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
     * Not final because PendingMark extends it with the pearl id and level.
     */
    private static class ThrowIntent {
        final ResourceKey<Level> dimension;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final long expiresAtGameTime;

        ThrowIntent(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch,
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
     * Adds the tracked pearl's UUID and the rolled level; its inherited expiry is 1200 game ticks
     * after the pearl spawned.
     */
    private static final class PendingMark extends ThrowIntent {
        final UUID pearlId;
        final int level;

        PendingMark(UUID pearlId, ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch,
                    int level, long expiresAtGameTime) {
            super(dimension, x, y, z, yaw, pitch, expiresAtGameTime);
            this.pearlId = pearlId;
            this.level = level;
        }
    }
}
