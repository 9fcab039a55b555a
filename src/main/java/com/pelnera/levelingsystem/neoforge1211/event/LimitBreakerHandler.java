/*
 * Runs a server-side "limit breaker" cycle for players with the luck/limit_breaker passive. A
 * hostile hit that leaves the player critical creates an offer against the best recent opponent.
 * Holding sneak on that offer for 25 ticks starts an active session with a shield, a full heal,
 * and damage and speed bonuses. The session ends through success (the target dies and the player's
 * contribution qualifies), failure (timer, distance, death, dimension change, logout or teleport
 * item), or a neutral end (target lost or passive no longer valid); each end sets the cooldown,
 * crash and afterglow times in LimitBreakerSavedState. The event handlers share static per-player
 * maps keyed by UUID, and sync pushes a summary of the current mode to the client after each
 * change.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.api.LimitBreakerApi;
import com.pelnera.levelingsystem.api.event.LimitBreakerEvent;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.integration.PartyIntegration;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class LimitBreakerHandler {
    /**
     * Attribute modifier ids that replace() adds and removes by id. ELITE_KNOCKBACK is added as a
     * flat value; the other three multiply the attribute's total.
     */
    private static final ResourceLocation OWNER_SPEED = id("limit_owner_speed");
    private static final ResourceLocation CRASH_SPEED = id("limit_crash_speed");
    private static final ResourceLocation ELITE_SPEED = id("limit_elite_speed");
    private static final ResourceLocation ELITE_KNOCKBACK = id("limit_elite_knockback");
    /**
     * At most one pending offer per player UUID. While an entry exists, maybeOffer makes no new
     * offer and blocksPassiveMutation returns true. Entries are removed by begin, expireOffer,
     * tickOffer, death, dimension change, logout and adminClear.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /**
     * Per-player recent combat history: opponent UUID mapped to Interaction. The inner map is an
     * insertion-ordered LinkedHashMap that remember() caps at 32 opponents. cleanupCombat drops
     * the player's key once the map is empty.
     */
    private static final Map<UUID, Map<UUID, Interaction>> COMBAT = new ConcurrentHashMap<>();
    /**
     * Consecutive ticks the player has spent beyond the failure range of the active target. The
     * entry is reset when the player is back in range and cleared at every session end.
     */
    private static final Map<UUID, Integer> OUT_OF_RANGE_TICKS = new ConcurrentHashMap<>();
    /**
     * Maps a target UUID to the players who succeeded against it. onDrops consumes the entry to
     * add one bonus item per listed player.
     */
    private static final Map<UUID, List<UUID>> PENDING_LOOT = new ConcurrentHashMap<>();
    /**
     * Maps a target UUID to the players owed an extra experience award.
     * awardPlayerExperienceBonuses consumes the entry.
     */
    private static final Map<UUID, List<UUID>> PENDING_PLAYER_XP = new ConcurrentHashMap<>();
    /**
     * Consecutive ticks the active target could not be found in any level. At 200 ticks the
     * session ends neutrally with "target_lost".
     */
    private static final Map<UUID, Integer> MISSING_TARGET_TICKS = new ConcurrentHashMap<>();
    /**
     * After a crashing failure against a non-player target, that target deals extra damage to the
     * player for ten seconds. onDamageModifiers applies the bonus, and onPlayerTick prunes expired
     * tails.
     */
    private static final Map<UUID, DefianceTail> DEFIANCE_TAILS = new ConcurrentHashMap<>();
    /**
     * Maps a mob's UUID to the single player whose session forces that mob to target them. Entries
     * are claimed with compare-and-set style calls so only one player owns each mob.
     */
    private static final Map<UUID, UUID> AGGRO_OWNERS = new ConcurrentHashMap<>();
    /**
     * Players whose session was started by adminStart. On success these players get no mastery
     * bonus and no queued loot or experience; a PvP reward lockout on the target is set instead.
     */
    private static final Set<UUID> DEBUG_SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Per entity class, caches either the reflected ServerBossEvent field or the NO_BOSS_FIELD
     * sentinel, so the field scan runs once per class.
     */
    private static final Map<Class<?>, Object> BOSS_FIELDS = new ConcurrentHashMap<>();
    private static final Object NO_BOSS_FIELD = new Object();
    /**
     * Each offer takes the next value. Client sneak input must echo it, so input meant for an
     * older offer is ignored.
     */
    private static long nonceCounter;
    private static volatile boolean serverStopping;

    private LimitBreakerHandler() {}

    /**
     * On shutdown the aggro map is emptied so the server tick stops forcing mob targets.
     */
    public static void setServerStopping(boolean value) {
        serverStopping = value;
        if (value) {
            AGGRO_OWNERS.clear();
        }
    }

    public static boolean isServerStopping() {
        return serverStopping;
    }

    /**
     * Luck counts as suppressed only while the crash window is open (crashUntilMillis later than
     * now). The result is false for a null player or a player without data. During that window
     * exhaustion is scaled up and healing is scaled down.
     */
    public static boolean isLuckSuppressed(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return LevelingService.INSTANCE.data(player).map(data -> data.limitBreaker()
                .getCrashUntilMillis() > System.currentTimeMillis()).orElse(false);
    }

    /**
     * During a crash, exhaustion is raised by half: 2.0 becomes 3.0.
     */
    public static float modifyExhaustion(ServerPlayer player, float amount) {
        return isLuckSuppressed(player) ? amount * 1.5F : amount;
    }

    /**
     * A pending offer blocks mutation on its own: the first branch returns true whenever the
     * player is non-null and has an offer, and false for a null player. Otherwise mutation is
     * blocked during an active session, afterglow or crash.
     */
    public static boolean blocksPassiveMutation(ServerPlayer player) {
        if (player == null || OFFERS.containsKey(player.getUUID())) {
            return player != null;
        }
        long now = System.currentTimeMillis();
        return LevelingService.INSTANCE.data(player).map(data -> {
            LimitBreakerSavedState state = data.limitBreaker();
            return state.isActive() || state.getAfterglowUntilMillis() > now
                    || state.getCrashUntilMillis() > now;
        }).orElse(false);
    }

    /**
     * Debug entry point. It wipes all of the player's limit breaker state, builds an offer and
     * begins the session at once, without the critical-health check or the sneak hold. The target
     * must be alive and must not be the player.
     */
    public static boolean adminStart(ServerPlayer player, LivingEntity target, int level) {
        if (player == null || target == null || player == target || !target.isAlive()) {
            return false;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return false;
        }
        adminClear(player);
        // A target that classify would reject (null) is still accepted here and treated as ELITE,
        // which also gives it the elite attribute modifiers in begin.
        LimitBreakerRules.TargetType type = classify(player, target);
        if (type == null) {
            type = LimitBreakerRules.TargetType.ELITE;
        }
        // The level is clamped to 1..10: 15 becomes 10, and 0 or a negative value becomes 1.
        int safeLevel = Math.max(1, Math.min(10, level));
        Offer offer = new Offer(++nonceCounter, target.getUUID(), target.getId(),
                target.getDisplayName().getString(), type, safeLevel,
                player.level().getGameTime() + 100L, false);
        DEBUG_SESSIONS.add(player.getUUID());
        // The offer must be in OFFERS before begin, because begin proceeds only if it can remove
        // this exact offer.
        OFFERS.put(player.getUUID(), offer);
        begin(player, optional.get(), target, offer);
        return true;
    }

    /**
     * Forces an outcome for an active session. The outcome "success" needs the target to be found:
     * when the target is missing, no branch matches and false is returned with the state
     * unchanged. "failure" crashes, and any unknown string returns false.
     */
    public static boolean adminOutcome(ServerPlayer player, String outcome) {
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty() || !optional.get().limitBreaker().isActive()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        LivingEntity target = findTarget(player, data.limitBreaker().getTargetId());
        if ("success".equals(outcome) && target != null) {
            success(player, data, target);
        } else if ("failure".equals(outcome)) {
            fail(player, data, "admin_debug", true);
        } else if ("neutral".equals(outcome)) {
            neutral(player, data, "admin_debug");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Resets the player's limit breaker state completely: pending maps, the active session, and
     * all timers set to zero so the next offer can come at once. The threshold is also rearmed.
     */
    public static void adminClear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        OFFERS.remove(player.getUUID());
        DEBUG_SESSIONS.remove(player.getUUID());
        OUT_OF_RANGE_TICKS.remove(player.getUUID());
        MISSING_TARGET_TICKS.remove(player.getUUID());
        DEFIANCE_TAILS.remove(player.getUUID());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // The target is looked up and its aggro released before clearActive, while the state
            // still holds the session's target id.
            LivingEntity target = findTarget(player, data.limitBreaker().getTargetId());
            releaseAggroOwner(player, data.limitBreaker().getTargetId());
            data.limitBreaker().clearActive();
            data.limitBreaker().setCooldownUntilMillis(0L);
            data.limitBreaker().setCrashUntilMillis(0L);
            data.limitBreaker().setAfterglowUntilMillis(0L);
            data.limitBreaker().setPromptLockoutUntilMillis(0L);
            data.limitBreaker().setThresholdArmed(true);
            data.limitBreaker().clearEmergency();
            removeOwnerAttributes(player);
            // This runs after clearActive so the player's own, now-ended session no longer counts
            // as using the elite's modifiers.
            removeEliteAttributesIfUnused(target);
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
        });
    }

    /**
     * Network input for the sneak hold. It is ignored unless the nonce matches the player's
     * current offer. When the client reports an open menu and the config allows it, the offer
     * expires with the 60-second prompt lockout.
     */
    public static void acceptSneakInput(ServerPlayer player, long nonce, boolean pressed, boolean menuOpen) {
        Offer offer = player == null ? null : OFFERS.get(player.getUUID());
        if (offer == null || offer.nonce != nonce) {
            return;
        }
        if (menuOpen && LevelingCommonConfig.LIMIT_BREAKER_MENUS_CANCEL.get()) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> expireOffer(player, offer, true));
            return;
        }
        offer.inputPressed = pressed;
        // Letting go marks the offer as released and restarts the hold count. tickOffer counts
        // hold ticks only after a release, so a player already crouching when the offer appeared
        // must release and press again.
        if (!pressed) {
            offer.released = true;
            offer.holdTicks = 0;
        }
    }

    /**
     * Runs at LOWEST priority, so it scales the damage after other listeners. In an active session
     * with avoidable damage, the final reduction is applied, then the ailment reduction, then the
     * shield absorbs what is left. For example, 10 damage with a 0.2 final reduction becomes 8; a
     * shield of 5 then absorbs 5, leaving 3 and a shield of 0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void reduceFinalDamage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0.0F || event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        LimitBreakerSavedState state = optional.get().limitBreaker();
        float amount = event.getNewDamage();
        if (state.isActive() && !unavoidable(event.getSource(), player)) {
            amount *= 1.0F - (float) LimitBreakerRules.finalReduction(state.getPassiveLevel());
            if (harmfulEffect(event.getSource(), player)) {
                amount *= 1.0F - (float) LimitBreakerRules.ailmentReduction(state.getPassiveLevel());
            }
            double absorbed = Math.min(state.getShield(), amount);
            if (absorbed > 0.0) {
                state.setShield(state.getShield() - absorbed);
                amount -= (float) absorbed;
                LevelingService.INSTANCE.markDirty(player);
            }
            event.setNewDamage(Math.max(0.0F, amount));
        }
    }

    /**
     * Runs after the damage is applied, so actualDamage is what the entity really lost. Hits on
     * players are recorded as incoming and may produce an offer. Hits on other entities are
     * recorded as outgoing for the attacking player and added to the totals of every online player
     * whose active target is the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void accountFinalDamage(LivingDamageEvent.Post event) {
        float actualDamage = event.getNewDamage();
        if (actualDamage <= 0.0F || event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim instanceof ServerPlayer player) {
            Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
            if (optional.isEmpty()) {
                return;
            }
            PlayerProgressData data = optional.get();
            LimitBreakerSavedState state = data.limitBreaker();
            LivingEntity attacker = resolveLivingAttacker(event.getSource());
            if (attacker != null) {
                remember(player, attacker, actualDamage, true);
                // Damage received is counted only when it comes from the session's own target.
                if (state.isActive() && attacker.getUUID().equals(state.getTargetId())) {
                    state.addDamageReceived(actualDamage);
                }
                maybeOffer(player, data, attacker, event.getSource(), actualDamage);
            }
            return;
        }
        ServerPlayer attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            remember(attacker, victim, actualDamage, false);
        }
        // The victim's share of tracked damage is built from these sums. Every hit on the target
        // adds to totalTargetDamage, and only the owner's own hits add to damageDealt. onDeath and
        // sync divide the second by the first.
        for (ServerPlayer owner : victim.getServer() == null ? Collections.<ServerPlayer>emptyList()
                : victim.getServer().getPlayerList().getPlayers()) {
            LevelingService.INSTANCE.data(owner).ifPresent(ownerData -> {
                LimitBreakerSavedState ownerState = ownerData.limitBreaker();
                if (!ownerState.isActive() || !victim.getUUID().equals(ownerState.getTargetId())) {
                    return;
                }
                ownerState.addTotalTargetDamage(actualDamage);
                if (owner == attacker) {
                    ownerState.addDamageDealt(actualDamage);
                }
                LevelingService.INSTANCE.markDirty(owner);
            });
        }
    }

    /**
     * Changes incoming damage in two independent steps, and in PvP both can apply to the same hit.
     * The attacker's bonus is full against the active target and half against anything else, half
     * during afterglow, and -0.5 during a crash. With a damageBonus of 0.4, a 10-damage hit on the
     * target becomes 14, a hit on another entity becomes 12, and any hit during a crash becomes 5.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageModifiers(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntity().level().isClientSide()) {
            return;
        }
        ServerPlayer attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            LevelingService.INSTANCE.data(attacker).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                long now = System.currentTimeMillis();
                double bonus = 0.0;
                if (state.isActive()) {
                    bonus = LimitBreakerRules.damageBonus(state.getPassiveLevel())
                            * (event.getEntity().getUUID().equals(state.getTargetId()) ? 1.0 : 0.5);
                } else if (state.getAfterglowUntilMillis() > now) {
                    bonus = LimitBreakerRules.damageBonus(state.getPassiveLevel()) * 0.5;
                } else if (state.getCrashUntilMillis() > now) {
                    bonus = -0.5;
                }
                if (bonus != 0.0) {
                    event.setAmount((float) Math.max(0.0, event.getAmount() * (1.0 + bonus)));
                }
            });
        }
        // Second step: when a player is hit by the entity that is their active target, the damage
        // is raised by the defiance bonus for that target type. Without an active session, a
        // defiance tail that is still running for that entity applies its stored bonus instead.
        if (event.getEntity() instanceof ServerPlayer && event.getSource().getEntity() instanceof LivingEntity) {
            ServerPlayer owner = (ServerPlayer) event.getEntity();
            LivingEntity limit = (LivingEntity) event.getSource().getEntity();
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (state.isActive() && limit.getUUID().equals(state.getTargetId())) {
                    event.setAmount((float) (event.getAmount() * (1.0 + LimitBreakerRules.defianceDamage(state.getTargetType()))));
                } else {
                    DefianceTail tail = DEFIANCE_TAILS.get(owner.getUUID());
                    if (tail != null && tail.targetId.equals(limit.getUUID())
                            && tail.untilMillis > System.currentTimeMillis()) {
                        event.setAmount((float) (event.getAmount() * (1.0 + tail.bonus)));
                    }
                }
            });
        }
    }

    /**
     * During a crash, healing is cut to 60 percent: 5 becomes 3.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHealing(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            if (isLuckSuppressed(player)) {
                event.setAmount(event.getAmount() * 0.6F);
            }
        }
    }

    /**
     * The order matters each tick. An offer whose level is above the player's current passive
     * level expires without lockout. tickOffer may then begin a session. An active session whose
     * level is no longer supported ends neutrally; otherwise it ticks. After that come the speed
     * modifiers, a sync every 5 ticks, and the combat history pruning.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        LimitBreakerSavedState state = data.limitBreaker();
        long now = System.currentTimeMillis();
        Offer currentOffer = OFFERS.get(player.getUUID());
        if (currentOffer != null && activeLevel(player, data) < currentOffer.level) {
            expireOffer(player, currentOffer, false);
        }
        tickOffer(player, data);
        if (state.isActive() && activeLevel(player, data) < state.getPassiveLevel()) {
            neutral(player, data, "passive_invalidated");
        } else if (state.isActive()) {
            tickActive(player, data, state);
        }
        reconcileOwnerAttributes(player, state, now);
        if (player.tickCount % 5 == 0) {
            sync(player, data);
        }
        cleanupCombat(player, player.level().getGameTime());
        // Expired defiance tails for all players are pruned on every player's tick, not only this
        // player's tail.
        DEFIANCE_TAILS.entrySet().removeIf(entry -> entry.getValue().untilMillis <= now);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(ServerTickEvent.Post event) {
        enforceAggroOwners(event.getServer());
    }

    /**
     * Keeps each claimed mob targeting its owner on every server tick. An entry is dropped when
     * the owner is offline or dead, or no longer has an active non-player session on that mob. The
     * two-argument remove deletes the entry only if it still maps to this owner, so an ownership
     * change made in between is kept.
     */
    private static void enforceAggroOwners(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : AGGRO_OWNERS.entrySet()) {
            UUID targetId = entry.getKey();
            UUID ownerId = entry.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            boolean active = owner != null && owner.isAlive()
                    && LevelingService.INSTANCE.data(owner).map(ownerData -> {
                        LimitBreakerSavedState state = ownerData.limitBreaker();
                        return state.isActive() && targetId.equals(state.getTargetId())
                                && state.getTargetType() != LimitBreakerRules.TargetType.PLAYER;
                    }).orElse(false);
            if (!active) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            LivingEntity target = findTarget(owner, targetId);
            // A target not found in any level keeps its entry and is checked again next tick.
            // tickActive ends the session if the target stays missing.
            if (target == null) {
                continue;
            }
            if (!(target instanceof Mob)) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            try {
                ((Mob) target).setTarget(owner);
            } catch (RuntimeException | LinkageError ignored) {
                // Retargeting is best-effort.
            }
        }
    }

    /**
     * Runs at HIGHEST priority, before other death handling. A dying player loses any offer, has
     * any pending emergency cleared, and has an active session failed without a crash. Then every
     * online player whose active target is the dead entity gets a success or a failure.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player) {
            OFFERS.remove(player.getUUID());
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                data.limitBreaker().clearEmergency();
                if (data.limitBreaker().isActive()) {
                    fail(player, data, "death", false);
                }
            });
        }
        if (dead.getServer() == null) {
            return;
        }
        ServerPlayer finalHitter = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        for (ServerPlayer owner : dead.getServer().getPlayerList().getPlayers()) {
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (!state.isActive() || !dead.getUUID().equals(state.getTargetId())) {
                    return;
                }
                boolean finalBlow = owner == finalHitter;
                state.setFinalBlow(finalBlow);
                // Because && binds tighter than ||, the ratio is tested only when
                // totalTargetDamage is positive, which avoids dividing by zero. For example,
                // against a 100-health target, 15 damage dealt is below the 20 percent mark, but
                // 15 out of 50 tracked damage is 0.30 of the share and qualifies.
                boolean qualified = finalBlow
                        || state.getDamageDealt() >= dead.getMaxHealth() * 0.20
                        || state.getTotalTargetDamage() > 0.0
                        && state.getDamageDealt() / state.getTotalTargetDamage() >= 0.25
                        || LimitBreakerApi.encounterCredits(owner, dead);
                // Against a player target, only the final blow counts; the other ways to qualify
                // are overridden.
                if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER) {
                    qualified = finalBlow;
                }
                // An owner who is dead or whose contribution does not qualify fails with a crash.
                if (owner.isAlive() && qualified) {
                    success(owner, data, dead);
                } else {
                    fail(owner, data, "insufficient_contribution", true);
                }
            });
        }
    }

    /**
     * receiveCanceled is set, so the PENDING_LOOT entry is consumed even when the drops event was
     * canceled and does not linger. An item can become a bonus only if it has the eligible tag and
     * not the excluded tag. It must also have no component changes or carry the tag that allows
     * them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        List<UUID> owners = PENDING_LOOT.remove(event.getEntity().getUUID());
        if (owners == null || owners.isEmpty() || event.getDrops().isEmpty()) {
            return;
        }
        List<ItemEntity> candidates = new ArrayList<>();
        for (ItemEntity item : event.getDrops()) {
            ItemStack stack = item.getItem();
            if (stack.isEmpty()
                    || !stack.is(LevelingTags.LIMIT_BREAKER_BONUS_ELIGIBLE)
                    || stack.is(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    || !stack.isComponentsPatchEmpty()
                    && !stack.is(LevelingTags.LIMIT_BREAKER_BONUS_NBT_ALLOWED)) {
                continue;
            }
            candidates.add(item);
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Each online owner independently gets a copy of one weighted pick, spawned at that item's
        // position. The copy is set to target the owner's UUID and uses the default pickup delay.
        // Owners who are offline are skipped.
        for (UUID ownerId : owners) {
            ServerPlayer owner = event.getEntity().getServer() == null ? null
                    : event.getEntity().getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null) {
                continue;
            }
            ItemEntity chosen = weightedCandidate(candidates, owner);
            ItemEntity bonus = new ItemEntity(event.getEntity().level(), chosen.getX(), chosen.getY(),
                    chosen.getZ(), chosen.getItem().copy());
            bonus.setTarget(ownerId);
            bonus.setDefaultPickUpDelay();
            event.getDrops().add(bonus);
        }
    }

    /**
     * Changing dimension drops any offer and fails an active session with a crash.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            OFFERS.remove(player.getUUID());
            if (data.limitBreaker().isActive()) {
                fail(player, data, "dimension", true);
            }
        });
    }

    /**
     * Right-clicking an ender pearl or chorus fruit fails an active session with a crash. This
     * handler does not cancel the event, so the item use itself is not blocked here.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProhibitedItemUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.getItem() == Items.ENDER_PEARL || stack.getItem() == Items.CHORUS_FRUIT) {
            prohibitedEscape((ServerPlayer) event.getEntity(), "prohibited_teleport");
        }
    }

    /**
     * Outside shutdown, and when the config enables forfeits, any player whose active PvP target
     * is the one logging out is given a success against them. The leaving player's combat history
     * is always dropped. Their active session fails only when the server is not stopping; during
     * shutdown the saved state stays as it is. Speed modifiers are removed in both cases.
     */
    public static void onLogout(ServerPlayer player, boolean serverStopping) {
        if (player == null) {
            return;
        }
        if (!serverStopping && player.getServer() != null
                && LevelingCommonConfig.LIMIT_BREAKER_PVP_LOGOUT_FORFEIT.get()) {
            for (ServerPlayer owner : player.getServer().getPlayerList().getPlayers()) {
                if (owner == player) {
                    continue;
                }
                LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                    LimitBreakerSavedState state = data.limitBreaker();
                    if (state.isActive()
                            && state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                            && player.getUUID().equals(state.getTargetId())) {
                        success(owner, data, player);
                    }
                });
            }
        }
        COMBAT.remove(player.getUUID());
        if (!serverStopping) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                OFFERS.remove(player.getUUID());
                if (data.limitBreaker().isActive()) {
                    fail(player, data, "logout", true);
                }
            });
        } else {
            OFFERS.remove(player.getUUID());
        }
        removeOwnerAttributes(player);
    }

    /**
     * Mastery experience is counted only while a session is active against this exact target and
     * the amount is positive. success later awards half of each accumulated total.
     */
    public static void recordMastery(ServerPlayer player, LivingEntity target, String masteryId, long appliedTenths) {
        if (player == null || target == null || appliedTenths <= 0L) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.limitBreaker().isActive()
                    && target.getUUID().equals(data.limitBreaker().getTargetId())) {
                data.limitBreaker().addMasteryTenths(masteryId, appliedTenths);
                LevelingService.INSTANCE.markDirty(player);
            }
        });
    }

    /**
     * Entry point for other handlers to fail an active session with a crash for the given reason.
     * It does nothing without an active session.
     */
    public static void prohibitedEscape(ServerPlayer player, String reason) {
        if (player == null) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.limitBreaker().isActive()) {
                fail(player, data, reason, true);
            }
        });
    }

    /**
     * Consumes the pending experience list for the target. For each owner, the first matching
     * player in adjustedAwards with a positive value gets that same amount awarded again under the
     * limit breaker experience source, and a "reward" outcome is sent. The entry is removed even
     * for owners who have no positive award.
     */
    public static void awardPlayerExperienceBonuses(LivingEntity target, Map<ServerPlayer, Long> adjustedAwards) {
        if (target == null) {
            return;
        }
        List<UUID> owners = PENDING_PLAYER_XP.remove(target.getUUID());
        if (owners == null || owners.isEmpty()) {
            return;
        }
        for (UUID ownerId : owners) {
            for (Map.Entry<ServerPlayer, Long> entry : adjustedAwards.entrySet()) {
                if (ownerId.equals(entry.getKey().getUUID()) && entry.getValue() > 0L) {
                    LevelingService.INSTANCE.awardPlayerExperience(entry.getKey(), entry.getValue(),
                            "solslevelingsystem:limit_breaker_player_xp");
                    LevelingNetwork.sendLimitOutcome(entry.getKey(), "reward", entry.getValue(), 0);
                    break;
                }
            }
        }
    }

    /** Clears a pending emergency and sends the current state to the client. */
    public static void onLogin(ServerPlayer player) {
        if (player == null) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            LimitBreakerSavedState state = data.limitBreaker();
            if (state.isEmergencyPending()) {
                state.clearEmergency();
                LevelingService.INSTANCE.markDirty(player);
            }
            sync(player, data);
        });
    }

    /**
     * Makes an offer only when no offer, session, crash, cooldown or prompt lockout is active,
     * abilities are not disabled, and the player is in neither creative nor spectator mode. The
     * offered target is the best recent candidate from selectTarget, which need not be the
     * attacker of this hit. That candidate's incoming damage in the 240-tick window must meet the
     * cumulative threshold.
     */
    private static void maybeOffer(ServerPlayer player, PlayerProgressData data,
                                   LivingEntity attacker, DamageSource source, float amount) {
        LimitBreakerSavedState state = data.limitBreaker();
        long nowMillis = System.currentTimeMillis();
        if (amount <= 0.0F || OFFERS.containsKey(player.getUUID()) || state.isActive()
                || state.getCrashUntilMillis() > nowMillis || state.getCooldownUntilMillis() > nowMillis
                || state.getPromptLockoutUntilMillis() > nowMillis
                || LimitBreakerApi.abilitiesDisabled(player) || player.isCreative() || player.isSpectator()) {
            return;
        }
        int level = activeLevel(player, data);
        if (level <= 0 || !validHostileDamage(player, attacker, source)) {
            return;
        }
        Candidate selected = selectTarget(player);
        if (selected == null
                || !LimitBreakerRules.hasRequiredCumulativeDamage(
                        selected.interaction.incomingDamage, player.getMaxHealth())) {
            return;
        }
        // This runs from LivingDamageEvent.Post, after the hit already lowered the health.
        if (!LimitBreakerRules.isCriticalAfterHit(player.getHealth() + amount, amount, player.getMaxHealth())) {
            return;
        }
        // The offer expires 100 ticks (5 seconds) after it is made. If the player is crouching
        // now, released starts false, so they must let go before the hold counts.
        Offer offer = new Offer(++nonceCounter, selected.entity.getUUID(),
                selected.entity.getId(), selected.entity.getDisplayName().getString(), selected.type,
                level, player.level().getGameTime() + 100L, player.isCrouching());
        OFFERS.put(player.getUUID(), offer);
        // The duration in the event is the same sum that begin will use: base ticks for the level
        // plus the bonus for the target type.
        NeoForge.EVENT_BUS.post(new LimitBreakerEvent.Offer(player, selected.entity, level, selected.type,
                LimitBreakerRules.baseTicks(level) + LimitBreakerRules.targetBonusTicks(selected.type)));
        LevelingService.INSTANCE.markDirty(player);
        sync(player, data);
    }

    /**
     * An offer that times out expires with the 60-second prompt lockout. An offer whose target is
     * gone or dead is dropped without lockout. The hold counter rises only while the client
     * reports the key pressed, the server sees the player crouching, and a release has happened.
     * At 25 ticks (1.25 seconds) the session begins.
     */
    private static void tickOffer(ServerPlayer player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.getUUID());
        if (offer == null) {
            return;
        }
        if (player.level().getGameTime() >= offer.expiresAtTick) {
            expireOffer(player, offer, true);
            return;
        }
        LivingEntity target = findTarget(player, offer.targetId);
        if (target == null || !target.isAlive()) {
            OFFERS.remove(player.getUUID(), offer);
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
            return;
        }
        if (offer.inputPressed && player.isCrouching() && offer.released) {
            if (++offer.holdTicks >= 25) {
                begin(player, data, target, offer);
            }
        } else if (!offer.inputPressed || !player.isCrouching()) {
            offer.holdTicks = 0;
        }
    }

    /**
     * Removing the exact offer object first ensures each offer begins at most once, even if
     * tickOffer and adminStart both reach it. The shield is max health times shieldFraction: 20
     * health with a fraction of 0.25 gives 5. The player is then healed to full.
     */
    private static void begin(ServerPlayer player, PlayerProgressData data, LivingEntity target,
                              Offer offer) {
        if (!OFFERS.remove(player.getUUID(), offer)) {
            return;
        }
        int ticks = LimitBreakerRules.baseTicks(offer.level)
                + LimitBreakerRules.targetBonusTicks(offer.type);
        double shield = player.getMaxHealth() * LimitBreakerRules.shieldFraction(offer.level);
        data.limitBreaker().begin(target.getUUID(), target.level().dimension().location().toString(),
                offer.type, offer.level, ticks, shield);
        // Claims forced aggro before the heal and notifications; claimAggroOwner skips player
        // targets and non-mob entities.
        claimAggroOwner(player, target, offer.type);
        player.setHealth(player.getMaxHealth());
        if (offer.type == LimitBreakerRules.TargetType.ELITE) {
            applyEliteAttributes(target);
        }
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "accepted", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", offer.level, 1);
        if (offer.type == LimitBreakerRules.TargetType.PLAYER && target instanceof ServerPlayer) {
            LevelingNetwork.sendLimitAudience((ServerPlayer) target, true, player, ticks);
        }
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "activated"));
        NeoForge.EVENT_BUS.post(new LimitBreakerEvent.Activated(player, target, offer.level, ticks));
        sync(player, data);
    }

    /**
     * The target is checked in three stages. A missing target increments a counter and ends the
     * session neutrally after 200 ticks. Distance is compared in squared form against the type's
     * failure range and fails with a crash after the grace ticks. Once those checks pass, the
     * timer decrements, and reaching zero fails with "timer".
     */
    private static void tickActive(ServerPlayer player, PlayerProgressData data,
                                   LimitBreakerSavedState state) {
        LivingEntity target = findTarget(player, state.getTargetId());
        if (target == null) {
            int missing = MISSING_TARGET_TICKS.getOrDefault(player.getUUID(), 0) + 1;
            MISSING_TARGET_TICKS.put(player.getUUID(), missing);
            if (missing >= 200) {
                neutral(player, data, "target_lost");
            }
            return;
        }
        MISSING_TARGET_TICKS.remove(player.getUUID());
        double range = LimitBreakerRules.failureRange(state.getTargetType());
        if (player.distanceToSqr(target) > range * range) {
            int ticks = OUT_OF_RANGE_TICKS.getOrDefault(player.getUUID(), 0) + 1;
            OUT_OF_RANGE_TICKS.put(player.getUUID(), ticks);
            if (ticks >= LimitBreakerRules.distanceGraceTicks(state.getTargetType())) {
                fail(player, data, "distance", true);
                return;
            }
        } else {
            OUT_OF_RANGE_TICKS.remove(player.getUUID());
        }
        // The claim is repeated every tick, so ownership passes to this player once the previous
        // owner's session is no longer valid.
        claimAggroOwner(player, target, state.getTargetType());
        // Every 20 ticks the PvP target gets the remaining time again.
        if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayer && player.tickCount % 20 == 0) {
            LevelingNetwork.sendLimitAudience((ServerPlayer) target, true, player, state.getRemainingTicks());
        }
        state.tickActive();
        if (state.getRemainingTicks() <= 0) {
            fail(player, data, "timer", true);
        } else {
            LevelingService.INSTANCE.markDirty(player);
        }
    }

    /**
     * Gives one player forced aggro over a mob. putIfAbsent takes a free slot. If another player
     * holds it and is still online, alive, in the same level and active against this mob, the
     * claim gives up without retargeting. Otherwise replace swaps the owner atomically and the
     * loop runs again, where putIfAbsent now returns this player and ends the loop. A failed
     * replace means the entry changed in between, so the claim gives up.
     */
    private static void claimAggroOwner(ServerPlayer player, LivingEntity target,
                                        LimitBreakerRules.TargetType type) {
        if (type == null || type == LimitBreakerRules.TargetType.PLAYER
                || !(target instanceof Mob) || player.getServer() == null) {
            return;
        }
        UUID targetId = target.getUUID();
        UUID playerId = player.getUUID();
        while (true) {
            UUID ownerId = AGGRO_OWNERS.putIfAbsent(targetId, playerId);
            if (ownerId == null || ownerId.equals(playerId)) {
                break;
            }
            ServerPlayer owner = player.getServer().getPlayerList().getPlayer(ownerId);
            boolean valid = owner != null && owner.isAlive() && owner.level() == target.level()
                    && LevelingService.INSTANCE.data(owner).map(ownerData -> {
                        LimitBreakerSavedState ownerState = ownerData.limitBreaker();
                        return ownerState.isActive() && targetId.equals(ownerState.getTargetId())
                                && ownerState.getTargetType() != LimitBreakerRules.TargetType.PLAYER;
                    }).orElse(false);
            if (valid || !AGGRO_OWNERS.replace(targetId, ownerId, playerId)) {
                return;
            }
        }
        try {
            ((Mob) target).setTarget(player);
        } catch (RuntimeException | LinkageError ignored) {
            // Forced aggro is best-effort.
        }
    }

    /**
     * The two-argument remove clears the entry only while this player still owns it.
     */
    private static void releaseAggroOwner(ServerPlayer player, UUID targetId) {
        if (player != null && targetId != null) {
            AGGRO_OWNERS.remove(targetId, player.getUUID());
        }
    }

    /**
     * Mastery bonuses are half of each accumulated total, using integer division: 35 tenths awards
     * 17, and 1 tenth awards nothing. They are read before clearActive. The player heals 15
     * percent of max health (3 of 20) and loses one harmful effect. Afterglow lasts 3 seconds,
     * which matches the 60-tick visual.
     */
    private static void success(ServerPlayer player, PlayerProgressData data, LivingEntity target) {
        LimitBreakerSavedState state = data.limitBreaker();
        int level = state.getPassiveLevel();
        LimitBreakerRules.TargetType targetType = state.getTargetType();
        boolean debug = DEBUG_SESSIONS.remove(player.getUUID());
        long masteryBonus = 0L;
        for (Map.Entry<String, Long> entry : debug ? Collections.<String, Long>emptyMap().entrySet()
                : state.copyMasteryTenths().entrySet()) {
            long bonus = entry.getValue() / 2L;
            if (bonus > 0L) {
                masteryBonus += LevelingService.INSTANCE.awardMasteryExperienceTenthsApplied(player,
                        entry.getKey(), bonus, "solslevelingsystem:limit_breaker_mastery");
            }
        }
        player.heal(player.getMaxHealth() * 0.15F);
        removeOneHarmfulEffect(player);
        long now = System.currentTimeMillis();
        clearPvpAudience(player, target, targetType);
        releaseAggroOwner(player, state.getTargetId());
        state.clearActive();
        state.setAfterglowUntilMillis(now + 3_000L);
        OUT_OF_RANGE_TICKS.remove(player.getUUID());
        MISSING_TARGET_TICKS.remove(player.getUUID());
        state.setCooldownUntilMillis(now + LimitBreakerRules.cooldownMillis(level));
        // Debug and PvP successes instead lock rewards from that target for 30 minutes (1,800,000
        // ms). Other successes queue the bonus loot and experience that the target's drops and
        // experience handling will consume.
        if (debug || targetType == LimitBreakerRules.TargetType.PLAYER) {
            state.putPvpRewardLockout(target.getUUID(), now + 1_800_000L);
        } else {
            PENDING_LOOT.computeIfAbsent(target.getUUID(), ignored -> new ArrayList<>()).add(player.getUUID());
            PENDING_PLAYER_XP.computeIfAbsent(target.getUUID(), ignored -> new ArrayList<>()).add(player.getUUID());
        }
        // This comes after clearActive so the player's own session no longer keeps the elite
        // modifiers in place.
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "success", 0L, masteryBonus);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LevelingNetwork.broadcastPassiveVisual(player, "afterglow", level, 60);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "success"));
        NeoForge.EVENT_BUS.post(new LimitBreakerEvent.Result(
                player, target, level, true, false, "success"));
        sync(player, data);
    }

    /**
     * The target, its id and its type are read before clearActive empties the session. The level
     * is floored at 1 so cooldown and crash lengths stay defined. The crash length converts ticks
     * to milliseconds at 50 ms per tick, so 100 ticks becomes 5,000 ms. Only a crashing failure
     * against a non-player target starts a 10-second defiance tail.
     */
    private static void fail(ServerPlayer player, PlayerProgressData data,
                             String reason, boolean crash) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.getUUID());
        int level = Math.max(1, state.getPassiveLevel());
        LivingEntity target = findTarget(player, state.getTargetId());
        UUID targetId = state.getTargetId();
        LimitBreakerRules.TargetType targetType = state.getTargetType();
        long now = System.currentTimeMillis();
        clearPvpAudience(player, target, targetType);
        releaseAggroOwner(player, targetId);
        state.clearActive();
        state.setAfterglowUntilMillis(0L);
        state.setCooldownUntilMillis(now + LimitBreakerRules.cooldownMillis(level));
        if (crash) {
            state.setCrashUntilMillis(now + LimitBreakerRules.crashTicks(level) * 50L);
        }
        if (crash && targetId != null && targetType != null
                && targetType != LimitBreakerRules.TargetType.PLAYER) {
            DEFIANCE_TAILS.put(player.getUUID(), new DefianceTail(targetId,
                    now + 10_000L, LimitBreakerRules.defianceDamage(targetType)));
        }
        OUT_OF_RANGE_TICKS.remove(player.getUUID());
        MISSING_TARGET_TICKS.remove(player.getUUID());
        LuckPassiveHandler.clearLuckActiveEffects(player);
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, crash ? "crash" : "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        if (crash) {
            LevelingNetwork.broadcastPassiveVisual(player, "crash", level, 20);
        }
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        NeoForge.EVENT_BUS.post(new LimitBreakerEvent.Result(
                player, target, level, false, false, reason));
        sync(player, data);
    }

    /**
     * A neutral end gives no crash and no afterglow, and only a quarter of the cooldown: 60,000 ms
     * becomes 15,000 ms. Of the three end paths, only this one posts the result event with the
     * second boolean set to true, which marks a neutral end apart from a failure.
     */
    private static void neutral(ServerPlayer player, PlayerProgressData data, String reason) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.getUUID());
        int level = Math.max(1, state.getPassiveLevel());
        LivingEntity target = findTarget(player, state.getTargetId());
        clearPvpAudience(player, target, state.getTargetType());
        releaseAggroOwner(player, state.getTargetId());
        state.clearActive();
        state.setAfterglowUntilMillis(0L);
        state.setCooldownUntilMillis(System.currentTimeMillis()
                + LimitBreakerRules.cooldownMillis(level) / 4L);
        OUT_OF_RANGE_TICKS.remove(player.getUUID());
        MISSING_TARGET_TICKS.remove(player.getUUID());
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        NeoForge.EVENT_BUS.post(new LimitBreakerEvent.Result(
                player, target, level, false, true, reason));
        sync(player, data);
    }

    /**
     * Tells a player target that they are no longer being challenged; for any other target type
     * this does nothing.
     */
    private static void clearPvpAudience(ServerPlayer challenger, LivingEntity target,
                                         LimitBreakerRules.TargetType type) {
        if (type == LimitBreakerRules.TargetType.PLAYER && target instanceof ServerPlayer) {
            LevelingNetwork.sendLimitAudience((ServerPlayer) target, false, challenger, 0);
        }
    }

    /**
     * Acts only if this exact offer is still pending, so an offer replaced in between is
     * untouched. With lockout, no new offer can appear for 60 seconds because maybeOffer checks
     * the prompt lockout. Expiry through a level drop passes false and sets no lockout.
     */
    private static void expireOffer(ServerPlayer player, Offer offer, boolean lockout) {
        if (!OFFERS.remove(player.getUUID(), offer)) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (lockout) {
                data.limitBreaker().setPromptLockoutUntilMillis(
                        System.currentTimeMillis() + 60_000L);
            }
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
        });
    }

    /**
     * Scans living entities in a box inflated by 64 blocks. Each one is then limited by the search
     * range of its own type and must have a recent interaction in COMBAT. The first entity in
     * CANDIDATE_ORDER wins, and null means no candidate.
     */
    private static Candidate selectTarget(ServerPlayer player) {
        List<Candidate> values = new ArrayList<>();
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(64.0), entity -> entity != player && entity.isAlive())) {
            LimitBreakerRules.TargetType type = classify(player, target);
            if (type == null || player.distanceToSqr(target) > Math.pow(LimitBreakerRules.searchRange(type), 2.0)) {
                continue;
            }
            Interaction interaction = interaction(player, target);
            if (interaction == null || !interaction.recent(player.level().getGameTime())) {
                continue;
            }
            values.add(new Candidate(target, type, interaction,
                    target instanceof Mob && ((Mob) target).getTarget() == player));
        }
        if (values.isEmpty()) {
            return null;
        }
        values.sort(CANDIDATE_ORDER);
        return values.get(0);
    }

    /**
     * Sorts candidates best first by these keys: type priority, then the latest incoming hit tick,
     * then whether the mob targets the player, then the latest outgoing hit tick, then the
     * weighted damage score. Remaining ties go to the smaller stored distance, then the larger max
     * health, then UUID order, so the result does not depend on the scan order. The distance is
     * the one stored at the last recorded hit, not the current distance.
     */
    private static final Comparator<Candidate> CANDIDATE_ORDER = (left, right) -> {
        int compare = Integer.compare(priority(right.type), priority(left.type));
        if (compare != 0) {
            return compare;
        }
        compare = Long.compare(right.interaction.lastIncomingTick, left.interaction.lastIncomingTick);
        if (compare != 0) {
            return compare;
        }
        compare = Boolean.compare(right.targetingPlayer, left.targetingPlayer);
        if (compare != 0) {
            return compare;
        }
        compare = Long.compare(right.interaction.lastOutgoingTick, left.interaction.lastOutgoingTick);
        if (compare != 0) {
            return compare;
        }
        compare = Double.compare(right.interaction.score(), left.interaction.score());
        if (compare != 0) {
            return compare;
        }
        compare = Double.compare(left.interaction.distanceSquared, right.interaction.distanceSquared);
        if (compare != 0) {
            return compare;
        }
        compare = Double.compare(right.interaction.maxHealth, left.interaction.maxHealth);
        return compare != 0 ? compare
                : left.entity.getUUID().compareTo(right.entity.getUUID());
    };

    /**
     * BOSS ranks 3 and ELITE 2; PLAYER and any other type rank 1.
     */
    private static int priority(LimitBreakerRules.TargetType type) {
        return type == LimitBreakerRules.TargetType.BOSS ? 3
                : type == LimitBreakerRules.TargetType.ELITE ? 2 : 1;
    }

    /**
     * Denied entities never qualify. An API classification wins next, then a boss tag or a visible
     * boss bar, then the elite tag, then the compatibility classification computed above. A player
     * counts as a PLAYER target only when PvP is allowed and they are in neither creative nor
     * spectator mode. They must also be neither allied with the player nor a party member.
     */
    private static LimitBreakerRules.TargetType classify(ServerPlayer player, LivingEntity target) {
        if (LimitBreakerCompatibility.isDenied(target)) {
            return null;
        }
        LimitBreakerRules.TargetType compatible =
                LimitBreakerCompatibility.classify(player, target);
        LimitBreakerRules.TargetType integrated = LimitBreakerApi.classify(player, target);
        if (integrated != null) {
            return integrated;
        }
        if (!(target instanceof ServerPlayer) && (target.getType().is(LevelingTags.BOSSES)
                || bossInfo(target) != null)) {
            return LimitBreakerRules.TargetType.BOSS;
        }
        if (!(target instanceof ServerPlayer) && target.getType().is(LevelingTags.LIMIT_BREAKER_ELITES)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        if (compatible != null) {
            return compatible;
        }
        if (target instanceof ServerPlayer) {
            ServerPlayer other = (ServerPlayer) target;
            if (player.getServer() != null && player.getServer().isPvpAllowed()
                    && !other.isCreative() && !other.isSpectator()
                    && !player.isAlliedTo(other)
                    && !PartyIntegration.arePartyMembers(player, other)) {
                return LimitBreakerRules.TargetType.PLAYER;
            }
        }
        return null;
    }

    /**
     * Rejects damage from the player themself, the void, genericKill, and players who do not
     * classify as PvP targets. Damage from entities that OwnedEntityDetector.isOwned reports is
     * also rejected. Damage then counts if the attacker classifies as a target, is a mob targeting
     * the player, is a Monster, or has the aggressive-neutral tag.
     */
    private static boolean validHostileDamage(ServerPlayer player, LivingEntity attacker, DamageSource source) {
        if (attacker == player || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || "genericKill".equals(source.getMsgId())
                || attacker instanceof ServerPlayer
                && classify(player, attacker) != LimitBreakerRules.TargetType.PLAYER) {
            return false;
        }
        if (OwnedEntityDetector.isOwned(attacker)) {
            return false;
        }
        if (classify(player, attacker) != null) {
            return true;
        }
        if (attacker instanceof Mob && ((Mob) attacker).getTarget() == player) {
            return true;
        }
        return attacker instanceof Monster || attacker.getType().is(LevelingTags.AGGRESSIVE_NEUTRAL);
    }

    /**
     * Prefers the causing entity, then the owner of a projectile, then the direct entity when it
     * is living. Returns null when none of these is living.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        Entity owner = source.getEntity();
        if (owner instanceof LivingEntity) {
            return (LivingEntity) owner;
        }
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile) {
            Entity projectileOwner = ((Projectile) direct).getOwner();
            if (projectileOwner instanceof LivingEntity) {
                return (LivingEntity) projectileOwner;
            }
        }
        return direct instanceof LivingEntity ? (LivingEntity) direct : null;
    }

    /**
     * Void, genericKill and API bypass sources skip both reductions and the shield in
     * reduceFinalDamage.
     */
    private static boolean unavoidable(DamageSource source, ServerPlayer player) {
        return source.is(DamageTypes.FELL_OUT_OF_WORLD) || "genericKill".equals(source.getMsgId())
                || LimitBreakerApi.bypasses(source, player);
    }

    /**
     * A true result adds the ailment reduction on top of the final reduction in reduceFinalDamage.
     */
    private static boolean harmfulEffect(DamageSource source, LivingEntity victim) {
        String id = source.getMsgId();
        return AilmentDamageContext.isHarmfulTick(victim) || DamageSourceCompat.magic(source)
                || "dragonBreath".equals(id) || "wither".equals(id) || "poison".equals(id);
    }

    /**
     * Returns 0 unless passives are enabled globally, this passive is enabled, its level is
     * positive, and the player level meets the level required for that passive level. The
     * effective luck rank, from the allocation capped and entitled by the config, must also reach
     * requiredRank(level). Otherwise the passive level is returned.
     */
    private static int activeLevel(ServerPlayer player, PlayerProgressData data) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled("solslevelingsystem:luck/limit_breaker")) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel("solslevelingsystem:luck/limit_breaker");
        if (level <= 0 || data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                        "solslevelingsystem:luck/limit_breaker", level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck") >= LimitBreakerRules.requiredRank(level)
                ? level : 0;
    }

    /**
     * An opponent whose last interaction is no longer recent gets a fresh Interaction, so old
     * totals do not carry into a new fight. The stored max health and distance are snapshots taken
     * at this hit. Beyond 32 opponents the earliest-inserted entry is evicted; putting an existing
     * key again keeps its place in that order.
     */
    private static void remember(ServerPlayer player, LivingEntity target, double damage,
                                 boolean incoming) {
        Map<UUID, Interaction> entries = COMBAT.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashMap<>());
        long tick = player.level().getGameTime();
        Interaction value = entries.get(target.getUUID());
        if (value == null || !value.recent(tick)) {
            value = new Interaction();
            entries.put(target.getUUID(), value);
        }
        value.record(tick, damage, incoming);
        value.maxHealth = target.getMaxHealth();
        value.distanceSquared = player.distanceToSqr(target);
        while (entries.size() > 32) {
            Iterator<UUID> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static Interaction interaction(ServerPlayer player, LivingEntity target) {
        Map<UUID, Interaction> entries = COMBAT.get(player.getUUID());
        return entries == null ? null : entries.get(target.getUUID());
    }

    /**
     * Called every player tick. recent() also prunes each entry's window as it checks it. The
     * player's key is dropped once no opponents remain.
     */
    private static void cleanupCombat(ServerPlayer player, long tick) {
        Map<UUID, Interaction> entries = COMBAT.get(player.getUUID());
        if (entries == null) {
            return;
        }
        entries.entrySet().removeIf(entry -> !entry.getValue().recent(tick));
        if (entries.isEmpty()) {
            COMBAT.remove(player.getUUID());
        }
    }

    /**
     * Searches every loaded level and returns the first living entity with the UUID. It returns
     * null for a null player, a null id, or an entity that is missing or not living.
     */
    private static LivingEntity findTarget(ServerPlayer player, UUID id) {
        if (player == null || id == null || player.getServer() == null) {
            return null;
        }
        for (ServerLevel world : player.getServer().getAllLevels()) {
            Entity entity = world.getEntity(id);
            if (entity instanceof LivingEntity) {
                return (LivingEntity) entity;
            }
        }
        return null;
    }

    /**
     * Runs every tick and overwrites both speed modifiers with the current values. A value of zero
     * removes the modifier. With a movementBonus of 0.2, active sessions give +20 percent speed
     * and afterglow gives +10 percent. A crash subtracts 15 percent of the total.
     */
    private static void reconcileOwnerAttributes(ServerPlayer player, LimitBreakerSavedState state, long now) {
        double speed = state.isActive() ? LimitBreakerRules.movementBonus(state.getPassiveLevel())
                : state.getAfterglowUntilMillis() > now
                ? LimitBreakerRules.movementBonus(state.getPassiveLevel()) * 0.5 : 0.0;
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), OWNER_SPEED, "Sol leveling All In speed", speed);
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), CRASH_SPEED, "Sol leveling Limit Crash speed",
                state.getCrashUntilMillis() > now ? -0.15 : 0.0);
    }

    /**
     * Passing zero removes both modifiers without adding new ones.
     */
    private static void removeOwnerAttributes(ServerPlayer player) {
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), OWNER_SPEED, "", 0.0);
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), CRASH_SPEED, "", 0.0);
    }

    /**
     * Gives the elite +10 percent of total movement speed and a flat +0.25 knockback resistance.
     */
    private static void applyEliteAttributes(LivingEntity target) {
        replace(target.getAttribute(Attributes.MOVEMENT_SPEED), ELITE_SPEED, "Sol leveling Limit Defiance speed", 0.10);
        replace(target.getAttribute(Attributes.KNOCKBACK_RESISTANCE), ELITE_KNOCKBACK,
                "Sol leveling Limit Defiance knockback", 0.25);
    }

    /**
     * The modifiers stay while any online player still has an active ELITE session against this
     * entity. They are removed only when no such session is left.
     */
    private static void removeEliteAttributesIfUnused(LivingEntity target) {
        if (target == null) {
            return;
        }
        if (target.getServer() != null) {
            for (ServerPlayer owner : target.getServer().getPlayerList().getPlayers()) {
                LimitBreakerSavedState active = LevelingService.INSTANCE.data(owner)
                        .map(PlayerProgressData::limitBreaker).orElse(null);
                if (active != null && active.isActive() && target.getUUID().equals(active.getTargetId())
                        && active.getTargetType() == LimitBreakerRules.TargetType.ELITE) {
                    return;
                }
            }
        }
        replace(target.getAttribute(Attributes.MOVEMENT_SPEED), ELITE_SPEED, "", 0.0);
        replace(target.getAttribute(Attributes.KNOCKBACK_RESISTANCE), ELITE_KNOCKBACK, "", 0.0);
    }

    /**
     * Always removes the old modifier with the same id first, so repeated calls never stack. A new
     * transient modifier is added only when the amount is non-zero beyond 1e-7.
     */
    private static void replace(AttributeInstance instance, ResourceLocation id, String name, double amount) {
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.getModifier(id);
        if (old != null) {
            instance.removeModifier(old);
        }
        if (Math.abs(amount) > 0.0000001) {
            instance.addTransientModifier(new AttributeModifier(id, amount,
                    id.equals(ELITE_KNOCKBACK) ? AttributeModifier.Operation.ADD_VALUE
                            : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }

    /**
     * Removes at most one effect. Wither, poison, weakness, slowness and mining fatigue go first,
     * in that order; otherwise the first non-beneficial active effect is removed. The method
     * returns right after a removal, so the loop over active effects does not continue once that
     * collection has changed.
     */
    private static void removeOneHarmfulEffect(ServerPlayer player) {
        List<Holder<MobEffect>> priority = List.of(MobEffects.WITHER, MobEffects.POISON, MobEffects.WEAKNESS,
                MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DIG_SLOWDOWN);
        for (Holder<MobEffect> effect : priority) {
            if (player.hasEffect(effect)) {
                player.removeEffect(effect);
                return;
            }
        }
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (!effect.getEffect().value().isBeneficial()) {
                player.removeEffect(effect.getEffect());
                return;
            }
        }
    }

    /**
     * Damageable items weigh the configured equipment weight and all other items weigh 1.0. A
     * random roll is walked down the list. For example, with a sword of weight 0.5 followed by two
     * other items, the total is 2.5. A roll of 1.2 drops to 0.7 after the sword and to -0.3 after
     * the next item, so the second item is chosen. The last item is the fallback if the roll never
     * reaches zero.
     */
    private static ItemEntity weightedCandidate(List<ItemEntity> candidates, ServerPlayer player) {
        double total = 0.0;
        for (ItemEntity item : candidates) {
            total += item.getItem().isDamageableItem()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0;
        }
        double roll = player.getRandom().nextDouble() * total;
        for (ItemEntity item : candidates) {
            roll -= item.getItem().isDamageableItem()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0;
            if (roll <= 0.0) {
                return item;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Walks the class hierarchy below Object and takes the first declared field whose type is a
     * ServerBossEvent. It caches that field, or the sentinel if none is found or it cannot be made
     * accessible. Only a non-null, visible boss bar is returned; read errors give null.
     */
    private static ServerBossEvent bossInfo(LivingEntity entity) {
        Object cached = BOSS_FIELDS.computeIfAbsent(entity.getClass(), type -> {
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (ServerBossEvent.class.isAssignableFrom(field.getType())) {
                        try {
                            field.setAccessible(true);
                            return field;
                        } catch (RuntimeException ignored) {
                            return NO_BOSS_FIELD;
                        }
                    }
                }
            }
            return NO_BOSS_FIELD;
        });
        if (!(cached instanceof Field field)) {
            return null;
        }
        try {
            ServerBossEvent info = (ServerBossEvent) field.get(entity);
            return info != null && info.isVisible() ? info : null;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Mode precedence is offered, then active, then crash, then afterglow, then cooldown, then
     * ready. Remaining milliseconds are rounded up to ticks: 120 ms gives (120 + 49) / 50 = 3
     * ticks. The cooldown is clamped to Integer.MAX_VALUE. For an offer, total is 100, the length
     * of the offer window.
     */
    private static void sync(ServerPlayer player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.getUUID());
        LimitBreakerSavedState state = data.limitBreaker();
        String mode;
        int level = 0;
        int entityId = -1;
        int remaining = 0;
        int total = 0;
        int hold = 0;
        UUID targetId = null;
        String targetName = "";
        String type = "";
        double shield = 0.0;
        double contribution = 0.0;
        long now = System.currentTimeMillis();
        long nonce = 0L;
        if (offer != null) {
            mode = "offered";
            level = offer.level;
            entityId = offer.entityId;
            remaining = (int) Math.max(0L, offer.expiresAtTick - player.level().getGameTime());
            total = 100;
            hold = offer.holdTicks;
            nonce = offer.nonce;
            targetId = offer.targetId;
            targetName = offer.targetName;
            type = offer.type.name();
        } else if (state.isActive()) {
            mode = "active";
            level = state.getPassiveLevel();
            remaining = state.getRemainingTicks();
            total = LimitBreakerRules.baseTicks(level) + LimitBreakerRules.targetBonusTicks(state.getTargetType());
            targetId = state.getTargetId();
            type = state.getTargetType().name();
            shield = state.getShield();
            LivingEntity target = findTarget(player, targetId);
            if (target != null) {
                entityId = target.getId();
                targetName = target.getDisplayName().getString();
            }
            // The contribution is zero until some damage to the target is tracked, which avoids
            // dividing by zero.
            contribution = state.getTotalTargetDamage() <= 0.0 ? 0.0
                    : state.getDamageDealt() / state.getTotalTargetDamage();
        } else {
            if (state.getCrashUntilMillis() > now) {
                mode = "crash";
                remaining = (int) ((state.getCrashUntilMillis() - now + 49L) / 50L);
            } else if (state.getAfterglowUntilMillis() > now) {
                mode = "afterglow";
                remaining = (int) ((state.getAfterglowUntilMillis() - now + 49L) / 50L);
            } else if (state.getCooldownUntilMillis() > now) {
                mode = "cooldown";
                remaining = (int) Math.min(Integer.MAX_VALUE, (state.getCooldownUntilMillis() - now + 49L) / 50L);
            } else {
                mode = "ready";
            }
        }
        LevelingNetwork.sendLimitState(player, mode, nonce, level, entityId, targetId, targetName,
                type, remaining, total, hold, shield, contribution);
    }

    /**
     * The identity fields are fixed when the offer is created. released, inputPressed and
     * holdTicks are written by acceptSneakInput from network input and read each tick by
     * tickOffer.
     */
    private static final class Offer {
        final long nonce;
        final UUID targetId;
        final int entityId;
        final String targetName;
        final LimitBreakerRules.TargetType type;
        final int level;
        final long expiresAtTick;
        boolean released;
        boolean inputPressed;
        int holdTicks;

        Offer(long nonce, UUID targetId, int entityId, String targetName, LimitBreakerRules.TargetType type,
              int level, long expiresAtTick, boolean alreadySneaking) {
            this.nonce = nonce;
            this.targetId = targetId;
            this.entityId = entityId;
            this.targetName = targetName;
            this.type = type;
            this.level = level;
            this.expiresAtTick = expiresAtTick;
            this.released = !alreadySneaking;
        }
    }

    /**
     * Holds per-tick damage buckets for each direction over a sliding 240-tick (12-second) window.
     * The last hit ticks start at Long.MIN_VALUE, meaning no hit yet. The totals are recomputed
     * after every prune and record.
     */
    private static final class Interaction {
        long lastIncomingTick = Long.MIN_VALUE;
        long lastOutgoingTick = Long.MIN_VALUE;
        double incomingDamage;
        double outgoingDamage;
        double distanceSquared;
        double maxHealth;
        final Deque<TimedDamage> incoming = new ArrayDeque<>();
        final Deque<TimedDamage> outgoing = new ArrayDeque<>();

        /**
         * Hits on the same tick merge into one bucket, and negative damage is counted as zero.
         */
        void record(long tick, double damage, boolean received) {
            prune(tick);
            Deque<TimedDamage> values = received ? incoming : outgoing;
            TimedDamage last = values.peekLast();
            if (last != null && last.tick == tick) {
                last.damage += Math.max(0.0, damage);
            } else {
                values.addLast(new TimedDamage(tick, Math.max(0.0, damage)));
            }
            if (received) {
                lastIncomingTick = tick;
            } else {
                lastOutgoingTick = tick;
            }
            recalculate();
        }

        /**
         * Only entries strictly older than the cutoff are removed: at tick 1000, an entry at tick
         * 760 stays and one at 759 goes.
         */
        void prune(long tick) {
            long cutoff = tick - 240L;
            while (!incoming.isEmpty() && incoming.peekFirst().tick < cutoff) {
                incoming.removeFirst();
            }
            while (!outgoing.isEmpty() && outgoing.peekFirst().tick < cutoff) {
                outgoing.removeFirst();
            }
            recalculate();
        }

        void recalculate() {
            incomingDamage = total(incoming);
            outgoingDamage = total(outgoing);
        }

        private static double total(Deque<TimedDamage> values) {
            double result = 0.0;
            for (TimedDamage value : values) {
                result += value.damage;
            }
            return result;
        }

        /**
         * Has a side effect: it prunes first. The later of the two last-hit ticks is passed to the
         * rules check.
         */
        boolean recent(long tick) {
            prune(tick);
            long latest = Math.max(lastIncomingTick, lastOutgoingTick);
            return LimitBreakerRules.isRecentCombatInteraction(latest, tick);
        }

        /**
         * Incoming damage weighs 3 and outgoing weighs 2: 4 incoming and 5 outgoing give 12 + 10 =
         * 22.
         */
        double score() {
            return incomingDamage * 3.0 + outgoingDamage * 2.0;
        }
    }

    /**
     * damage is mutable so hits landing on the same tick can be added into one entry.
     */
    private static final class TimedDamage {
        final long tick;
        double damage;

        TimedDamage(long tick, double damage) {
            this.tick = tick;
            this.damage = damage;
        }
    }

    /**
     * targetingPlayer is a snapshot taken during the scan and serves as the third sort key in
     * CANDIDATE_ORDER.
     */
    private static final class Candidate {
        final LivingEntity entity;
        final LimitBreakerRules.TargetType type;
        final Interaction interaction;
        final boolean targetingPlayer;

        Candidate(LivingEntity entity, LimitBreakerRules.TargetType type,
                  Interaction interaction, boolean targetingPlayer) {
            this.entity = entity;
            this.type = type;
            this.interaction = interaction;
            this.targetingPlayer = targetingPlayer;
        }
    }

    /**
     * While untilMillis is in the future, damage from targetId to the player is multiplied by 1 +
     * bonus.
     */
    private static final class DefianceTail {
        final UUID targetId;
        final long untilMillis;
        final double bonus;

        DefianceTail(UUID targetId, long untilMillis, double bonus) {
            this.targetId = targetId;
            this.untilMillis = untilMillis;
            this.bonus = bonus;
        }
    }
}
