/*
 * Runs a per-player "Limit Breaker" encounter on the Forge event bus. When a player with the
 * passive takes a hit that leaves them critical after enough recent damage, an offer naming the
 * best recent opponent is stored, and a held sneak input turns it into an active encounter. The
 * encounter runs until the target dies, the timer or distance grace runs out, or a death, logout,
 * dimension change or prohibited item ends it. Static maps hold transient per-player data: offers,
 * combat history, aggro ownership, and pending loot and XP grants. The player's
 * LimitBreakerSavedState holds the active encounter, shield, timers and cooldowns, which the
 * damage, heal and tick handlers read to scale damage, healing and movement speed. Success, fail
 * and neutral each clear the encounter, release aggro, strip the target's elite modifiers, mark
 * data dirty and sync the client.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.api.LimitBreakerApi;
import com.pelnera.levelingsystem.api.event.LimitBreakerEvent;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.integration.PartyIntegration;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class LimitBreakerHandler {
    /**
     * Fixed modifier UUIDs let replace() find and swap the same modifier on every call instead of
     * stacking new ones. ELITE_KNOCKBACK alone is added with ADDITION; the other three use
     * MULTIPLY_TOTAL.
     */
    private static final UUID OWNER_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af101");
    private static final UUID CRASH_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af102");
    private static final UUID ELITE_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af103");
    private static final UUID ELITE_KNOCKBACK = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af104");
    /**
     * At most one pending offer per player UUID. The offer's nonce must be echoed back by
     * acceptSneakInput, and begin and expireOffer remove it only if the stored instance is still
     * the same one.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /**
     * Per-player combat history keyed by opponent UUID. remember() creates the inner maps as
     * LinkedHashMap, so their insertion order lets it evict the oldest opponent once more than 32
     * are tracked.
     */
    private static final Map<UUID, Map<UUID, Interaction>> COMBAT = new ConcurrentHashMap<>();
    /**
     * Consecutive ticks a player has spent beyond the failure range of their target. It is reset
     * when the player is back in range and by every outcome method.
     */
    private static final Map<UUID, Integer> OUT_OF_RANGE_TICKS = new ConcurrentHashMap<>();
    /**
     * Keyed by a defeated target's UUID, listing the owners who succeeded against it. onDrops
     * removes the entry on first use, so each death grants bonus drops once.
     */
    private static final Map<UUID, List<UUID>> PENDING_LOOT = new ConcurrentHashMap<>();
    /**
     * Same shape as PENDING_LOOT, consumed once per target by awardPlayerExperienceBonuses.
     */
    private static final Map<UUID, List<UUID>> PENDING_PLAYER_XP = new ConcurrentHashMap<>();
    /**
     * Consecutive ticks in which an active target could not be found in any level; at 200 the
     * encounter ends as neutral.
     */
    private static final Map<UUID, Integer> MISSING_TARGET_TICKS = new ConcurrentHashMap<>();
    /**
     * After a crashing fail against a non-player target, that target's hits on the player keep a
     * damage bonus for 10 seconds. onPlayerTick purges expired entries.
     */
    private static final Map<UUID, DefianceTail> DEFIANCE_TAILS = new ConcurrentHashMap<>();
    /**
     * Target UUID to owning player UUID, so each mob has at most one owner. Written only through
     * putIfAbsent, replace and two-argument remove, so a stale removal never drops a newer owner.
     */
    private static final Map<UUID, UUID> AGGRO_OWNERS = new ConcurrentHashMap<>();
    /**
     * Players whose encounter was started through adminStart. On success, these players get no
     * mastery bonus and no pending loot or XP.
     */
    private static final Set<UUID> DEBUG_SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Per entity class, either the first field whose type is ServerBossEvent or the NO_BOSS_FIELD
     * marker, so the reflective field scan runs once per class.
     */
    private static final Map<Class<?>, Object> BOSS_FIELDS = new ConcurrentHashMap<>();
    private static final Object NO_BOSS_FIELD = new Object();
    /**
     * Incremented before each use, so the first nonce is 1 and the 0 sent by sync means no offer
     * is pending.
     */
    private static long nonceCounter;
    private static volatile boolean serverStopping;

    private LimitBreakerHandler() {
    }

    /**
     * Clearing aggro owners when stopping means enforceAggroOwners has nothing left to re-target
     * during shutdown.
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
     * True only while the crash window from a failed encounter is still running. A null player or
     * missing progress data counts as not suppressed.
     */
    public static boolean isLuckSuppressed(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return LevelingService.INSTANCE.data(player)
                .map(data -> data.limitBreaker().getCrashUntilMillis() > System.currentTimeMillis())
                .orElse(false);
    }

    /**
     * During a crash window exhaustion is scaled by 1.5, so 0.4 becomes 0.6; otherwise the amount
     * passes through unchanged.
     */
    public static float modifyExhaustion(ServerPlayer player, float amount) {
        return isLuckSuppressed(player) ? amount * 1.5F : amount;
    }

    /**
     * A null player gives false. A pending offer gives true at once, because player is non-null in
     * that branch. Otherwise the result is true if an encounter is active or an afterglow or crash
     * window is still running.
     */
    public static boolean blocksPassiveMutation(ServerPlayer player) {
        if (player == null || OFFERS.containsKey(player.m_20148_())) {
            return player != null;
        }
        long now = System.currentTimeMillis();
        return LevelingService.INSTANCE.data(player).map(data -> {
            LimitBreakerSavedState state = data.limitBreaker();
            return state.isActive() || state.getAfterglowUntilMillis() > now || state.getCrashUntilMillis() > now;
        }).orElse(false);
    }

    /**
     * Starts an encounter directly, skipping the offer and hold steps. adminClear runs first, so
     * any earlier encounter ends without result events. A target that cannot be classified is
     * forced to ELITE, and the level is clamped to 1..10, so 15 becomes 10 and 0 becomes 1.
     */
    public static boolean adminStart(ServerPlayer player, LivingEntity target, int level) {
        if (player == null || target == null || player == target || !target.m_6084_()) {
            return false;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return false;
        }
        adminClear(player);
        LimitBreakerRules.TargetType type = classify(player, target);
        if (type == null) {
            type = LimitBreakerRules.TargetType.ELITE;
        }
        int safeLevel = Math.max(1, Math.min(10, level));
        Offer offer = new Offer(++nonceCounter, target.m_20148_(), target.m_19879_(),
                target.m_5446_().getString(), type, safeLevel,
                player.m_9236_().m_46467_() + 100L, false);
        // The offer is stored before begin because begin only proceeds when it can remove this
        // exact offer from OFFERS. The debug mark must be set before success reads it.
        DEBUG_SESSIONS.add(player.m_20148_());
        OFFERS.put(player.m_20148_(), offer);
        begin(player, optional.get(), target, offer);
        return true;
    }

    /**
     * Ends the current encounter with a chosen outcome. "success" needs the target to be found; a
     * missing target or an unknown outcome returns false and leaves state unchanged.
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
     * Resets every timer to 0 and re-arms the threshold without posting any result event or
     * network outcome.
     */
    public static void adminClear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        OFFERS.remove(player.m_20148_());
        DEBUG_SESSIONS.remove(player.m_20148_());
        OUT_OF_RANGE_TICKS.remove(player.m_20148_());
        MISSING_TARGET_TICKS.remove(player.m_20148_());
        DEFIANCE_TAILS.remove(player.m_20148_());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // The target is resolved and aggro released from the target id as it stands before
            // clearActive runs.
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
            removeEliteAttributesIfUnused(target);
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
        });
    }

    /**
     * A null player, no offer or a nonce from a different offer is ignored, so a late packet from
     * an expired offer cannot touch a newer one.
     */
    public static void acceptSneakInput(ServerPlayer player, long nonce, boolean pressed, boolean menuOpen) {
        Offer offer = player == null ? null : OFFERS.get(player.m_20148_());
        if (offer == null || offer.nonce != nonce) {
            return;
        }
        // With the menus-cancel option on, an open menu expires the offer with the prompt lockout.
        // This happens only when progress data exists.
        if (menuOpen && LevelingCommonConfig.LIMIT_BREAKER_MENUS_CANCEL.get()) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> expireOffer(player, offer, true));
            return;
        }
        offer.inputPressed = pressed;
        // A release marks the offer as released and restarts the hold count. A player who was
        // already sneaking when the offer appeared must therefore let go and press again before
        // tickOffer counts hold ticks.
        if (!pressed) {
            offer.released = true;
            offer.holdTicks = 0;
        }
    }

    /**
     * Runs at LOWEST priority so it sees the amount other handlers have already settled. For a
     * player victim it applies the encounter's reductions and shield. For any other victim it adds
     * damage to every online player's active encounter that targets that victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntity().m_9236_().f_46443_) {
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
            float amount = event.getAmount();
            // Damage judged unavoidable skips both reductions and the shield.
            if (state.isActive() && !unavoidable(event.getSource(), player)) {
                // Reductions multiply in order, and the shield absorbs what is left. For example,
                // 10 damage with finalReduction 0.2 becomes 8, ailmentReduction 0.25 makes it 6,
                // and a shield of 4 absorbs 4, leaving 2 and a shield of 0.
                amount *= 1.0F - (float) LimitBreakerRules.finalReduction(state.getPassiveLevel());
                if (harmfulEffect(event.getSource(), victim)) {
                    amount *= 1.0F - (float) LimitBreakerRules.ailmentReduction(state.getPassiveLevel());
                }
                double absorbed = Math.min(state.getShield(), amount);
                if (absorbed > 0.0) {
                    state.setShield(state.getShield() - absorbed);
                    amount -= (float) absorbed;
                }
                event.setAmount(Math.max(0.0F, amount));
            }
            LivingEntity resolvedAttacker = resolveLivingAttacker(event.getSource());
            if (resolvedAttacker != null) {
                LivingEntity attacker = resolvedAttacker;
                // event.getAmount() is read after setAmount, so the combat history and the
                // encounter's received damage record the reduced amount.
                remember(player, attacker, Math.max(0.0F, event.getAmount()), true);
                if (state.isActive() && attacker.m_20148_().equals(state.getTargetId())) {
                    state.addDamageReceived(event.getAmount());
                }
                // maybeOffer is called on every hit with a resolvable attacker; its own gates
                // reject the call while an offer exists or an encounter is active.
                maybeOffer(player, data, attacker, event.getSource(), event.getAmount());
            }
            return;
        }
        ServerPlayer attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            // Capped at the victim's current health, so overkill does not inflate contribution.
            // For example, a 30-damage hit on a mob at 12 health counts 12.
            remember(attacker, victim, Math.min(event.getAmount(), victim.m_21223_()), false);
        }
        float actualDamage = Math.min(event.getAmount(), victim.m_21223_());
        // A victim with no server gives an empty loop. Several players targeting the same entity
        // each accumulate the total, while damage dealt is added only for the player who resolved
        // as the attacker.
        for (ServerPlayer owner : victim.m_20194_() == null
                ? Collections.<ServerPlayer>emptyList()
                : victim.m_20194_().m_6846_().m_11314_()) {
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (state.isActive() && victim.m_20148_().equals(state.getTargetId())) {
                    state.addTotalTargetDamage(actualDamage);
                    if (owner == attacker) {
                        state.addDamageDealt(actualDamage);
                    }
                    LevelingService.INSTANCE.markDirty(owner);
                }
            });
        }
    }

    /**
     * Runs on LivingHurtEvent at LOWEST priority to scale raw damage. The attacking player's bonus
     * depends on their encounter phase, and a player victim takes extra damage from their own
     * target or from a defiance tail.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageModifiers(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        ServerPlayer attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            LevelingService.INSTANCE.data(attacker).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                long now = System.currentTimeMillis();
                double bonus = 0.0;
                // Active: full damageBonus against the target and half against anything else.
                // Afterglow: half. Crash: a flat -0.5. For example, damageBonus 0.4 turns 10
                // damage to a non-target into 10 × 1.2 = 12, and during a crash 10 becomes 5.
                if (state.isActive()) {
                    bonus = LimitBreakerRules.damageBonus(state.getPassiveLevel())
                            * (event.getEntity().m_20148_().equals(state.getTargetId()) ? 1.0 : 0.5);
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
        // This second block reads the source's m_7639_ entity directly and ignores projectile
        // owners. When a player hits a player, both blocks can apply to the same event.
        if (event.getEntity() instanceof ServerPlayer && event.getSource().m_7639_() instanceof LivingEntity) {
            ServerPlayer owner = (ServerPlayer) event.getEntity();
            LivingEntity limit = (LivingEntity) event.getSource().m_7639_();
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                    if (state.isActive() && limit.m_20148_().equals(state.getTargetId())) {
                        event.setAmount((float) (event.getAmount()
                                * (1.0 + LimitBreakerRules.defianceDamage(state.getTargetType()))));
                    } else {
                        // With no active encounter against this attacker, a defiance tail left by
                        // an earlier crash against it still adds its bonus until untilMillis
                        // passes.
                        DefianceTail tail = DEFIANCE_TAILS.get(owner.m_20148_());
                        if (tail != null && tail.targetId.equals(limit.m_20148_())
                                && tail.untilMillis > System.currentTimeMillis()) {
                            event.setAmount((float) (event.getAmount() * (1.0 + tail.bonus)));
                        }
                    }
            });
        }
    }

    /**
     * During a crash window healing is cut to 60%, so 5 becomes 3.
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
     * Per-player tick at END phase. It first drops an offer whose level the player no longer
     * qualifies for, advances the offer (which may begin an encounter), then checks or advances
     * the active encounter. Speed modifiers are reconciled every tick, and the client is synced
     * when f_19797_ is a multiple of 5.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        LimitBreakerSavedState state = data.limitBreaker();
        long now = System.currentTimeMillis();
        Offer currentOffer = OFFERS.get(player.m_20148_());
        // An offer above the player's current level expires without the prompt lockout.
        if (currentOffer != null && activeLevel(player, data) < currentOffer.level) {
            expireOffer(player, currentOffer, false);
        }
        tickOffer(player, data);
        // If the passive level dropped below the level the encounter started at, it ends as
        // neutral instead of failing.
        if (state.isActive() && activeLevel(player, data) < state.getPassiveLevel()) {
            neutral(player, data, "passive_invalidated");
        } else if (state.isActive()) {
            tickActive(player, data, state);
        }
        reconcileOwnerAttributes(player, state, now);
        if (player.f_19797_ % 5 == 0) {
            sync(player, data);
        }
        cleanupCombat(player, player.m_9236_().m_46467_());
        // This purge covers every player's tail, not only this player's, each time any player
        // ticks.
        DEFIANCE_TAILS.entrySet().removeIf(entry -> entry.getValue().untilMillis <= now);
    }

    /**
     * Runs once per server tick at END phase, after the player ticks have adjusted ownership.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        enforceAggroOwners(event.getServer());
    }

    /**
     * Re-applies each owner as its mob's target. Entries whose owner is offline, dead, no longer
     * active on that target, or fighting a player are dropped with a two-argument remove, so an
     * owner replaced meanwhile is kept. A target that cannot be found stays registered in case it
     * loads again; a target that is not a Mob is dropped.
     */
    private static void enforceAggroOwners(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : AGGRO_OWNERS.entrySet()) {
            UUID targetId = entry.getKey();
            UUID ownerId = entry.getValue();
            ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
            boolean active = owner != null && owner.m_6084_() && LevelingService.INSTANCE.data(owner).map(ownerData -> {
                LimitBreakerSavedState state = ownerData.limitBreaker();
                return state.isActive()
                        && targetId.equals(state.getTargetId())
                        && state.getTargetType() != LimitBreakerRules.TargetType.PLAYER;
            }).orElse(false);
            if (!active) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            LivingEntity target = findTarget(owner, targetId);
            if (target == null) {
                continue;
            }
            if (!(target instanceof Mob)) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            try {
                ((Mob) target).m_6710_(owner);
            } catch (RuntimeException | LinkageError ignored) {
                // Compat mobs may reject direct aggro assignment.
            }
        }
    }

    /**
     * Runs at HIGHEST priority, before other handlers can change the outcome. A dying player loses
     * their offer, emergency state and encounter (failed without a crash). Then every online
     * player whose active target is the dead entity wins or fails.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) dead;
            OFFERS.remove(player.m_20148_());
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                data.limitBreaker().clearEmergency();
                if (data.limitBreaker().isActive()) {
                    fail(player, data, "death", false);
                }
            });
        }
        if (dead.m_20194_() == null) {
            return;
        }
        ServerPlayer finalHitter = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
            for (ServerPlayer owner : dead.m_20194_().m_6846_().m_11314_()) {
                LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (state.isActive() && dead.m_20148_().equals(state.getTargetId())) {
                    boolean finalBlow = owner == finalHitter;
                    state.setFinalBlow(finalBlow);
                    // && binds tighter than ||, so the ratio test is one clause. For example, with
                    // 200 max health, 30 dealt of 100 total fails the 40-point 20% test but passes
                    // the 25% share, so it qualifies. An encounter credit from the API also
                    // qualifies.
                    boolean qualified = finalBlow
                            || state.getDamageDealt() >= dead.m_21233_() * 0.20D
                            || state.getTotalTargetDamage() > 0.0D
                            && state.getDamageDealt() / state.getTotalTargetDamage() >= 0.25D
                            || LimitBreakerApi.encounterCredits(owner, dead);
                    // Against a player, only the final blow counts; contribution and credits are
                    // ignored.
                    if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER) {
                        qualified = finalBlow;
                    }
                    // An owner who is no longer alive fails with a crash even when qualified.
                    if (owner.m_6084_() && qualified) {
                        success(owner, data, dead);
                    } else {
                        fail(owner, data, "insufficient_contribution", true);
                    }
                }
            });
        }
    }

    /**
     * Runs at LOWEST priority even when canceled. The pending entry is removed before any check,
     * so owners lose their bonus if the drops are empty or none qualify.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        List<UUID> owners = PENDING_LOOT.remove(event.getEntity().m_20148_());
        if (owners == null || owners.isEmpty() || event.getDrops().isEmpty()) {
            return;
        }
        List<ItemEntity> candidates = new ArrayList<>();
        for (ItemEntity item : event.getDrops()) {
            ItemStack stack = item.m_32055_();
            // A drop qualifies if it is non-empty, has the eligible tag and not the excluded tag,
            // and either has no tag data (m_41782_) or carries the NBT-allowed tag.
            if (!stack.m_41619_()
                    && stack.m_204117_(LevelingTags.LIMIT_BREAKER_BONUS_ELIGIBLE)
                    && !stack.m_204117_(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    && (!stack.m_41782_() || stack.m_204117_(LevelingTags.LIMIT_BREAKER_BONUS_NBT_ALLOWED))) {
                candidates.add(item);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Each online owner adds one extra drop: a copy of a weighted pick, placed at the chosen
        // drop's position and passed the owner's UUID through m_266426_. Owners who went offline
        // are skipped.
        for (UUID ownerId : owners) {
            ServerPlayer owner = event.getEntity().m_20194_() == null ? null
                    : event.getEntity().m_20194_().m_6846_().m_11259_(ownerId);
            if (owner == null) {
                continue;
            }
            ItemEntity chosen = weightedCandidate(candidates, owner);
            ItemEntity bonus = new ItemEntity(event.getEntity().m_9236_(), chosen.m_20185_(), chosen.m_20186_(),
                    chosen.m_20189_(), chosen.m_32055_().m_41777_());
            bonus.m_266426_(ownerId);
            bonus.m_32060_();
            event.getDrops().add(bonus);
        }
    }

    /**
     * Any dimension change drops a pending offer and fails an active encounter with a crash.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            OFFERS.remove(player.m_20148_());
            if (data.limitBreaker().isActive()) {
                fail(player, data, "dimension", true);
            }
        });
    }

    /**
     * Using either of the two listed items fails an active encounter with a crash. The item use
     * itself is not canceled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProhibitedItemUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.m_41720_() == Items.f_42584_ || stack.m_41720_() == Items.f_42730_) {
            prohibitedEscape((ServerPlayer) event.getEntity(), "prohibited_teleport");
        }
    }

    /**
     * With forfeit enabled and the server not stopping, any other player in an active PLAYER
     * encounter against the leaving player wins at once. The leaving player's own encounter then
     * fails with a crash, but only when the server is not stopping.
     */
    public static void onLogout(ServerPlayer player, boolean serverStopping) {
        if (player == null) {
            return;
        }
        if (!serverStopping && player.m_20194_() != null && LevelingCommonConfig.LIMIT_BREAKER_PVP_LOGOUT_FORFEIT.get()) {
            for (ServerPlayer owner : player.m_20194_().m_6846_().m_11314_()) {
                if (owner == player) {
                    continue;
                }
                LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                    LimitBreakerSavedState state = data.limitBreaker();
                    if (state.isActive()
                            && state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                            && player.m_20148_().equals(state.getTargetId())) {
                        success(owner, data, player);
                    }
                });
            }
        }
        // Combat history is dropped in every case, so a rejoining player starts with no recent
        // interactions.
        COMBAT.remove(player.m_20148_());
        if (!serverStopping) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                OFFERS.remove(player.m_20148_());
                if (data.limitBreaker().isActive()) {
                    fail(player, data, "logout", true);
                }
            });
        } else {
            OFFERS.remove(player.m_20148_());
        }
        removeOwnerAttributes(player);
    }

    /**
     * Accumulates mastery tenths only while the given target is the active target. Zero or
     * negative amounts are ignored, and success later grants half of each total.
     */
    public static void recordMastery(ServerPlayer player, LivingEntity target, String masteryId, long appliedTenths) {
        if (player == null || target == null || appliedTenths <= 0L) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.limitBreaker().isActive()
                    && target.m_20148_().equals(data.limitBreaker().getTargetId())) {
                data.limitBreaker().addMasteryTenths(masteryId, appliedTenths);
                LevelingService.INSTANCE.markDirty(player);
            }
        });
    }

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
     * Consumed once per target. Each listed owner found in adjustedAwards with a positive value is
     * granted that same amount again as bonus XP, so an adjusted award of 40 yields another 40.
     * Owners missing from the map get nothing.
     */
    public static void awardPlayerExperienceBonuses(LivingEntity target, Map<ServerPlayer, Long> adjustedAwards) {
        if (target == null) {
            return;
        }
        List<UUID> owners = PENDING_PLAYER_XP.remove(target.m_20148_());
        if (owners == null || owners.isEmpty()) {
            return;
        }
        for (UUID ownerId : owners) {
            for (Map.Entry<ServerPlayer, Long> entry : adjustedAwards.entrySet()) {
                if (ownerId.equals(entry.getKey().m_20148_()) && entry.getValue() > 0L) {
                    LevelingService.INSTANCE.awardPlayerExperience(entry.getKey(), entry.getValue(),
                            "solslevelingsystem:limit_breaker_player_xp");
                    LevelingNetwork.sendLimitOutcome(entry.getKey(), "reward", entry.getValue(), 0L);
                    break;
                }
            }
        }
    }

    /**
     * A pending emergency is cleared on login and saved before the first sync.
     */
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
     * Cheap gates come first: no damage, an existing offer, an active encounter, a running crash,
     * cooldown or lockout window, disabled abilities, or the player's m_7500_ or m_5833_ state.
     * Then come the passive level, the hostility of the damage, a recent target with enough
     * cumulative incoming damage, and finally whether this hit leaves the player critical.
     */
    private static void maybeOffer(ServerPlayer player, PlayerProgressData data, LivingEntity attacker,
                                   DamageSource source, float amount) {
        LimitBreakerSavedState state = data.limitBreaker();
        long nowMillis = System.currentTimeMillis();
        if (amount <= 0.0F || OFFERS.containsKey(player.m_20148_()) || state.isActive()
                || state.getCrashUntilMillis() > nowMillis || state.getCooldownUntilMillis() > nowMillis
                || state.getPromptLockoutUntilMillis() > nowMillis || LimitBreakerApi.abilitiesDisabled(player)
                || player.m_7500_() || player.m_5833_()) {
            return;
        }
        int level = activeLevel(player, data);
        if (level <= 0 || !validHostileDamage(player, attacker, source)) {
            return;
        }
        Candidate selected = selectTarget(player);
        if (selected == null
                || !LimitBreakerRules.hasRequiredCumulativeDamage(
                        selected.interaction.incomingDamage, player.m_21233_())) {
            return;
        }
        if (!LimitBreakerRules.isCriticalAfterHit(
                player.m_21223_(), amount, player.m_21233_())) {
            return;
        }
        long nonce = ++nonceCounter;
        // The window is 100 ticks from now. The player's current m_6047_ state is passed as
        // alreadySneaking, so a sneak already held does not count toward the hold.
        Offer offer = new Offer(nonce, selected.entity.m_20148_(), selected.entity.m_19879_(),
                selected.entity.m_5446_().getString(), selected.type, level,
                player.m_9236_().m_46467_() + 100L, player.m_6047_());
        OFFERS.put(player.m_20148_(), offer);
        // The posted duration is base ticks plus the target-type bonus, the same sum that begin
        // uses.
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Offer(player, selected.entity, level,
                selected.type, LimitBreakerRules.baseTicks(level)
                        + LimitBreakerRules.targetBonusTicks(selected.type)));
        LevelingService.INSTANCE.markDirty(player);
        sync(player, data);
    }

    /**
     * An offer past its expiry tick expires with the prompt lockout. A missing or dead target only
     * removes the offer, with no lockout.
     */
    private static void tickOffer(ServerPlayer player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.m_20148_());
        if (offer == null) {
            return;
        }
        if (player.m_9236_().m_46467_() >= offer.expiresAtTick) {
            expireOffer(player, offer, true);
            return;
        }
        LivingEntity target = findTarget(player, offer.targetId);
        if (target == null || !target.m_6084_()) {
            OFFERS.remove(player.m_20148_(), offer);
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
            return;
        }
        // Hold ticks count only while input is pressed, the player is sneaking, and the offer has
        // seen a release; 25 consecutive counted ticks begin the encounter. Pressed and sneaking
        // without a release leaves the count unchanged, and any lapse resets it to 0.
        if (offer.inputPressed && player.m_6047_() && offer.released) {
            if (++offer.holdTicks >= 25) {
                begin(player, data, target, offer);
            }
        } else if (!offer.inputPressed || !player.m_6047_()) {
            offer.holdTicks = 0;
        }
    }

    /**
     * The two-argument remove makes a second begin for the same offer a no-op, so one offer cannot
     * start two encounters.
     */
    private static void begin(ServerPlayer player, PlayerProgressData data, LivingEntity target, Offer offer) {
        if (!OFFERS.remove(player.m_20148_(), offer)) {
            return;
        }
        int ticks = LimitBreakerRules.baseTicks(offer.level)
                + LimitBreakerRules.targetBonusTicks(offer.type);
        // The shield scales with max health: with 20 max health and a fraction of 0.5, it is 10.
        double shield = player.m_21233_() * LimitBreakerRules.shieldFraction(offer.level);
        data.limitBreaker().begin(target.m_20148_(), target.m_9236_().m_46472_().m_135782_().toString(),
                offer.type, offer.level, ticks, shield);
        claimAggroOwner(player, target, offer.type);
        // The player is set to max health as the encounter starts, after the saved state records
        // the target, level, ticks and shield.
        player.m_21153_(player.m_21233_());
        if (offer.type == LimitBreakerRules.TargetType.ELITE) {
            applyEliteAttributes(target);
        }
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "accepted", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", offer.level, 1);
        if (offer.type == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayer) {
            LevelingNetwork.sendLimitAudience((ServerPlayer) target, true, player, ticks);
        }
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "activated"));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Activated(player, target, offer.level, ticks));
        sync(player, data);
    }

    /**
     * Advances one encounter tick. A target missing for 200 consecutive ticks ends it as neutral.
     * Staying beyond range for the type's grace ticks fails it with a crash, and the remaining
     * time reaching 0 also fails with a crash.
     */
    private static void tickActive(ServerPlayer player, PlayerProgressData data, LimitBreakerSavedState state) {
        LivingEntity target = findTarget(player, state.getTargetId());
        if (target == null) {
            int missing = MISSING_TARGET_TICKS.getOrDefault(player.m_20148_(), 0) + 1;
            MISSING_TARGET_TICKS.put(player.m_20148_(), missing);
            if (missing >= 200) {
                neutral(player, data, "target_lost");
            }
            return;
        }
        MISSING_TARGET_TICKS.remove(player.m_20148_());
        double range = LimitBreakerRules.failureRange(state.getTargetType());
        // The range is compared squared to avoid a square root: a failureRange of 32 means failure
        // counting starts beyond a squared distance of 1024.
        if (player.m_20280_(target) > range * range) {
            int ticks = OUT_OF_RANGE_TICKS.getOrDefault(player.m_20148_(), 0) + 1;
            OUT_OF_RANGE_TICKS.put(player.m_20148_(), ticks);
            if (ticks >= LimitBreakerRules.distanceGraceTicks(state.getTargetType())) {
                fail(player, data, "distance", true);
                return;
            }
        } else {
            OUT_OF_RANGE_TICKS.remove(player.m_20148_());
        }
        // Claimed every tick, so a mob whose previous owner became invalid is taken over while
        // this encounter lasts.
        claimAggroOwner(player, target, state.getTargetType());
        // A player target's audience display is refreshed when the challenger's f_19797_ is a
        // multiple of 20.
        if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayer
                && player.f_19797_ % 20 == 0) {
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
     * Makes the player the aggro owner of a mob target unless another player still validly owns
     * it. Player targets, non-Mob targets and players without a server are skipped.
     */
    private static void claimAggroOwner(ServerPlayer player, LivingEntity target,
                                        LimitBreakerRules.TargetType type) {
        if (type == null || type == LimitBreakerRules.TargetType.PLAYER
                || !(target instanceof Mob) || player.m_20194_() == null) {
            return;
        }
        UUID targetId = target.m_20148_();
        UUID playerId = player.m_20148_();
        // A compare-and-swap loop. A free slot or self-ownership breaks out and applies targeting.
        // A valid other owner returns without retargeting. An invalid owner is swapped with
        // replace, and the next pass then sees this player as owner; if replace loses a race, the
        // method returns.
        while (true) {
            UUID ownerId = AGGRO_OWNERS.putIfAbsent(targetId, playerId);
            if (ownerId == null || ownerId.equals(playerId)) {
                break;
            }
            ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(ownerId);
            boolean valid = owner != null && owner.m_6084_() && owner.m_9236_() == target.m_9236_()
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
            ((Mob) target).m_6710_(player);
        } catch (RuntimeException | LinkageError ignored) {
            // Compat mobs may reject direct aggro assignment.
        }
    }

    private static void releaseAggroOwner(ServerPlayer player, UUID targetId) {
        if (player != null && targetId != null) {
            AGGRO_OWNERS.remove(targetId, player.m_20148_());
        }
    }

    /**
     * Target type, level and debug flag are read before clearActive, because cooldown, loot
     * routing and events still need them afterwards.
     */
    private static void success(ServerPlayer player, PlayerProgressData data, LivingEntity target) {
        LimitBreakerSavedState state = data.limitBreaker();
        int level = state.getPassiveLevel();
        LimitBreakerRules.TargetType targetType = state.getTargetType();
        boolean debug = DEBUG_SESSIONS.remove(player.m_20148_());
        long masteryBonus = 0L;
        for (Map.Entry<String, Long> entry : debug
                ? Collections.<String, Long>emptyMap().entrySet()
                : state.copyMasteryTenths().entrySet()) {
            // Half of each recorded total is granted, rounded down by integer division, so 7
            // tenths grant 3 and 1 tenth grants nothing.
            long bonus = entry.getValue() / 2L;
            if (bonus > 0L) {
                masteryBonus += LevelingService.INSTANCE.awardMasteryExperienceTenthsApplied(
                        player, entry.getKey(), bonus,
                        "solslevelingsystem:limit_breaker_mastery");
            }
        }
        // Heals 15% of max health, so 20 max health heals 3, then removes one harmful effect.
        player.m_5634_(player.m_21233_() * 0.15F);
        removeOneHarmfulEffect(player);
        long now = System.currentTimeMillis();
        clearPvpAudience(player, target, targetType);
        releaseAggroOwner(player, state.getTargetId());
        state.clearActive();
        // Success leaves a 3000 ms afterglow, during which speed and damage bonuses run at half
        // strength, plus the level's full cooldown.
        state.setAfterglowUntilMillis(now + 3000L);
        OUT_OF_RANGE_TICKS.remove(player.m_20148_());
        MISSING_TARGET_TICKS.remove(player.m_20148_());
        state.setCooldownUntilMillis(now + LimitBreakerRules.cooldownMillis(level));
        // Bonus loot and XP are queued only for non-debug wins against non-players. Every other
        // win, including a debug win against a mob, stores a 1,800,000 ms reward lockout for that
        // target.
        if (!debug && targetType != LimitBreakerRules.TargetType.PLAYER) {
            PENDING_LOOT.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>())
                    .add(player.m_20148_());
            PENDING_PLAYER_XP.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>())
                    .add(player.m_20148_());
        } else {
            state.putPvpRewardLockout(target.m_20148_(), now + 1_800_000L);
        }
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "success", 0L, masteryBonus);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LevelingNetwork.broadcastPassiveVisual(player, "afterglow", level, 60);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "success"));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, true, false, "success"));
        sync(player, data);
    }

    /**
     * Ends the encounter as lost. With crash set it also starts a crash window, and against a
     * non-player target it adds a 10-second defiance tail. The level is clamped to at least 1 so
     * cooldown and crash lengths stay defined.
     */
    private static void fail(ServerPlayer player, PlayerProgressData data, String reason, boolean crash) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.m_20148_());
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
            // Crash length is converted from ticks to milliseconds at 50 ms per tick: 100 crash
            // ticks give 5000 ms.
            state.setCrashUntilMillis(now + LimitBreakerRules.crashTicks(level) * 50L);
        }
        if (crash && targetId != null && targetType != null
                && targetType != LimitBreakerRules.TargetType.PLAYER) {
            DEFIANCE_TAILS.put(player.m_20148_(), new DefianceTail(targetId, now + 10_000L,
                    LimitBreakerRules.defianceDamage(targetType)));
        }
        OUT_OF_RANGE_TICKS.remove(player.m_20148_());
        MISSING_TARGET_TICKS.remove(player.m_20148_());
        // Luck effects are cleared on every fail, with or without a crash.
        LuckPassiveHandler.clearLuckActiveEffects(player);
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, crash ? "crash" : "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        if (crash) {
            LevelingNetwork.broadcastPassiveVisual(player, "crash", level, 20);
        }
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, false, false, reason));
        sync(player, data);
    }

    /**
     * Ends without a loss penalty: no crash, no tail, and a cooldown of a quarter of the full
     * length, so 60000 ms becomes 15000 ms. The posted result's fifth argument is true here,
     * marking the neutral end.
     */
    private static void neutral(ServerPlayer player, PlayerProgressData data, String reason) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.m_20148_());
        int level = Math.max(1, state.getPassiveLevel());
        LivingEntity target = findTarget(player, state.getTargetId());
        clearPvpAudience(player, target, state.getTargetType());
        releaseAggroOwner(player, state.getTargetId());
        state.clearActive();
        state.setAfterglowUntilMillis(0L);
        state.setCooldownUntilMillis(System.currentTimeMillis() + LimitBreakerRules.cooldownMillis(level) / 4L);
        OUT_OF_RANGE_TICKS.remove(player.m_20148_());
        MISSING_TARGET_TICKS.remove(player.m_20148_());
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, false, true, reason));
        sync(player, data);
    }

    /**
     * Only a PLAYER encounter whose target resolves to a ServerPlayer has an audience display to
     * close.
     */
    private static void clearPvpAudience(ServerPlayer challenger, LivingEntity target,
                                         LimitBreakerRules.TargetType type) {
        if (type == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayer) {
            LevelingNetwork.sendLimitAudience((ServerPlayer) target, false, challenger, 0);
        }
    }

    /**
     * Expires only if this exact offer is still stored, so a newer offer is never removed. With
     * lockout set, new offers are blocked for 60000 ms.
     */
    private static void expireOffer(ServerPlayer player, Offer offer, boolean lockout) {
        if (!OFFERS.remove(player.m_20148_(), offer)) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (lockout) {
                data.limitBreaker().setPromptLockoutUntilMillis(System.currentTimeMillis() + 60_000L);
            }
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
        });
    }

    /**
     * The 64-block box is a coarse prefilter; each candidate must also lie within its own type's
     * searchRange, compared squared. Only entities with a recent interaction qualify, and the
     * first entry after sorting by CANDIDATE_ORDER wins.
     */
    private static Candidate selectTarget(ServerPlayer player) {
        List<Candidate> values = new ArrayList<>();
        AABB box = player.m_20191_().m_82400_(64.0);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                entity -> entity != player && entity.m_6084_())) {
            LimitBreakerRules.TargetType type = classify(player, target);
            if (type == null || player.m_20280_(target) > Math.pow(LimitBreakerRules.searchRange(type), 2.0)) {
                continue;
            }
            Interaction interaction = interaction(player, target);
            if (interaction != null && interaction.recent(player.m_9236_().m_46467_())) {
                values.add(new Candidate(target, type, interaction,
                        target instanceof Mob && ((Mob) target).m_5448_() == player));
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        values.sort(CANDIDATE_ORDER);
        return values.get(0);
    }

    /**
     * Classification order: denied entities return null, the API's answer wins next, then boss tag
     * or visible boss bar, then elite tag, then the compatibility result, then other players.
     * Compatibility is computed first but only used after the tag checks.
     */
    private static LimitBreakerRules.TargetType classify(ServerPlayer player, LivingEntity target) {
        if (LimitBreakerCompatibility.isDenied(target)) {
            return null;
        }
        LimitBreakerRules.TargetType compatible = LimitBreakerCompatibility.classify(player, target);
        LimitBreakerRules.TargetType integrated = LimitBreakerApi.classify(player, target);
        if (integrated != null) {
            return integrated;
        }
        if (!(target instanceof ServerPlayer)
                && (target.m_6095_().m_204039_(LevelingTags.BOSSES) || bossInfo(target) != null)) {
            return LimitBreakerRules.TargetType.BOSS;
        }
        if (!(target instanceof ServerPlayer)
                && target.m_6095_().m_204039_(LevelingTags.LIMIT_BREAKER_ELITES)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        if (compatible != null) {
            return compatible;
        }
        if (target instanceof ServerPlayer) {
            ServerPlayer other = (ServerPlayer) target;
            // A player counts as a target only if the server's m_129799_ check passes and the
            // other player passes the m_7500_, m_5833_, m_7307_ and party checks.
            if (player.m_20194_() == null || !player.m_20194_().m_129799_()
                    || other.m_7500_() || other.m_5833_() || player.m_7307_(other)
                    || PartyIntegration.arePartyMembers(player, other)) {
                return null;
            }
            return LimitBreakerRules.TargetType.PLAYER;
        }
        return null;
    }

    /**
     * Self-damage, the f_268724_ damage type, "genericKill", owned entities and players who do not
     * classify as PLAYER targets never count. Otherwise any classifiable attacker, any Mob
     * targeting this player, any Monster or any entity with the aggressive-neutral tag counts.
     */
    private static boolean validHostileDamage(ServerPlayer player, LivingEntity attacker, DamageSource source) {
        if (attacker == player || source.m_276093_(DamageTypes.f_268724_)
                || "genericKill".equals(source.m_19385_())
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
        if (attacker instanceof Mob && ((Mob) attacker).m_5448_() == player) {
            return true;
        }
        return attacker instanceof Monster
                || attacker.m_6095_().m_204039_(LevelingTags.AGGRESSIVE_NEUTRAL);
    }

    /**
     * Prefers the source's m_7639_ entity, then the owner of a projectile that dealt the damage
     * directly, then the direct entity itself; returns null if none is living.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        Entity owner = source.m_7639_();
        if (owner instanceof LivingEntity) {
            return (LivingEntity) owner;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile) {
            Entity projectileOwner = ((Projectile) direct).m_19749_();
            if (projectileOwner instanceof LivingEntity) {
                return (LivingEntity) projectileOwner;
            }
        }
        return direct instanceof LivingEntity ? (LivingEntity) direct : null;
    }

    /**
     * Damage matching these cases skips both encounter reductions and the shield.
     */
    private static boolean unavoidable(DamageSource source, ServerPlayer player) {
        return source.m_276093_(DamageTypes.f_268724_)
                || "genericKill".equals(source.m_19385_())
                || LimitBreakerApi.bypasses(source, player);
    }

    /**
     * Decides whether the ailment reduction also applies: a harmful tick in progress, magic
     * damage, or one of three named source ids.
     */
    private static boolean harmfulEffect(DamageSource source, LivingEntity victim) {
        String id = source.m_19385_();
        return AilmentDamageContext.isHarmfulTick(victim)
                || DamageSourceCompat.magic(source) || "dragonBreath".equals(id)
                || "wither".equals(id) || "poison".equals(id);
    }

    /**
     * Returns the passive level only when passives are enabled, this passive is enabled, the
     * player level meets the requirement for that level, and the effective luck rank reaches
     * requiredRank(level). Any failed gate returns 0; there is no fallback to a lower level.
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
     * A stale interaction is replaced, not extended, so old totals never carry into a new fight.
     * maxHealth and distance are refreshed on every hit for the candidate sort.
     */
    private static void remember(ServerPlayer player, LivingEntity target, double damage, boolean incoming) {
        Map<UUID, Interaction> entries = COMBAT.computeIfAbsent(player.m_20148_(), ignored -> new LinkedHashMap<>());
        long tick = player.m_9236_().m_46467_();
        Interaction value = entries.get(target.m_20148_());
        if (value == null || !value.recent(tick)) {
            value = new Interaction();
            entries.put(target.m_20148_(), value);
        }
        value.record(tick, damage, incoming);
        value.maxHealth = target.m_21233_();
        value.distanceSquared = player.m_20280_(target);
        // Evicts by insertion order. Replacing a stale entry keeps its original position, so the
        // oldest-inserted opponent goes first once 32 are exceeded.
        while (entries.size() > 32) {
            Iterator<UUID> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static Interaction interaction(ServerPlayer player, LivingEntity target) {
        Map<UUID, Interaction> entries = COMBAT.get(player.m_20148_());
        return entries == null ? null : entries.get(target.m_20148_());
    }

    /**
     * Drops interactions that are no longer recent, and the player's map once it is empty, so
     * COMBAT does not grow with idle players.
     */
    private static void cleanupCombat(ServerPlayer player, long tick) {
        Map<UUID, Interaction> entries = COMBAT.get(player.m_20148_());
        if (entries == null) {
            return;
        }
        entries.entrySet().removeIf(entry -> !entry.getValue().recent(tick));
        if (entries.isEmpty()) {
            COMBAT.remove(player.m_20148_());
        }
    }

    /**
     * Searches every loaded level, because the target may be in another dimension than the player;
     * returns the first living match.
     */
    private static LivingEntity findTarget(ServerPlayer player, UUID id) {
        if (player == null || id == null || player.m_20194_() == null) {
            return null;
        }
        for (ServerLevel world : player.m_20194_().m_129785_()) {
            Entity entity = world.m_8791_(id);
            if (entity instanceof LivingEntity) {
                return (LivingEntity) entity;
            }
        }
        return null;
    }

    /**
     * Speed bonus is the full movementBonus while active, half during afterglow and 0 otherwise.
     * The crash modifier is a separate -0.15 MULTIPLY_TOTAL, so both can coexist and a 0 removes
     * each one.
     */
    private static void reconcileOwnerAttributes(ServerPlayer player, LimitBreakerSavedState state, long now) {
        double speed = state.isActive()
                ? LimitBreakerRules.movementBonus(state.getPassiveLevel())
                : state.getAfterglowUntilMillis() > now
                    ? LimitBreakerRules.movementBonus(state.getPassiveLevel()) * 0.5 : 0.0;
        replace(player.m_21051_(Attributes.f_22279_), OWNER_SPEED, "Sol leveling All In speed", speed);
        replace(player.m_21051_(Attributes.f_22279_), CRASH_SPEED, "Sol leveling Limit Crash speed",
                state.getCrashUntilMillis() > now ? -0.15 : 0.0);
    }

    /**
     * A zero amount makes replace remove the modifier without adding one.
     */
    private static void removeOwnerAttributes(ServerPlayer player) {
        replace(player.m_21051_(Attributes.f_22279_), OWNER_SPEED, "", 0.0);
        replace(player.m_21051_(Attributes.f_22279_), CRASH_SPEED, "", 0.0);
    }

    /**
     * Adds +0.10 MULTIPLY_TOTAL on f_22279_ and +0.25 ADDITION through the ELITE_KNOCKBACK
     * modifier on f_22278_.
     */
    private static void applyEliteAttributes(LivingEntity target) {
        replace(target.m_21051_(Attributes.f_22279_), ELITE_SPEED, "Sol leveling Limit Defiance speed", 0.10);
        replace(target.m_21051_(Attributes.f_22278_), ELITE_KNOCKBACK,
                "Sol leveling Limit Defiance knockback", 0.25);
    }

    /**
     * The modifiers stay while any online player still has an active ELITE encounter on this
     * target; otherwise both are removed.
     */
    private static void removeEliteAttributesIfUnused(LivingEntity target) {
        if (target == null) {
            return;
        }
        if (target.m_20194_() != null) {
            for (ServerPlayer owner : target.m_20194_().m_6846_().m_11314_()) {
                LimitBreakerSavedState active = LevelingService.INSTANCE.data(owner)
                        .map(PlayerProgressData::limitBreaker).orElse(null);
                if (active != null && active.isActive()
                        && target.m_20148_().equals(active.getTargetId())
                        && active.getTargetType() == LimitBreakerRules.TargetType.ELITE) {
                    return;
                }
            }
        }
        replace(target.m_21051_(Attributes.f_22279_), ELITE_SPEED, "", 0.0);
        replace(target.m_21051_(Attributes.f_22278_), ELITE_KNOCKBACK, "", 0.0);
    }

    /**
     * Any existing modifier with this id is removed first, and a new one is added only if the
     * amount is non-zero beyond 1e-7. A missing attribute instance is skipped silently.
     */
    private static void replace(AttributeInstance instance, UUID id, String name, double amount) {
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.m_22111_(id);
        if (old != null) {
            instance.m_22130_(old);
        }
        if (Math.abs(amount) > 0.0000001) {
            instance.m_22118_(new AttributeModifier(id, name, amount, id.equals(ELITE_KNOCKBACK)
                    ? AttributeModifier.Operation.ADDITION : AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Removes at most one effect: the first present entry of the fixed priority list, or else the
     * first active effect whose m_19486_ is false. It returns right after removal, so the effect
     * collection is not walked further after it changes.
     */
    private static void removeOneHarmfulEffect(ServerPlayer player) {
        MobEffect[] priority = {
            MobEffects.f_19615_, MobEffects.f_19614_, MobEffects.f_19613_,
            MobEffects.f_19597_, MobEffects.f_19599_
        };
        for (MobEffect effect : priority) {
            if (player.m_21023_(effect)) {
                player.m_21195_(effect);
                return;
            }
        }
        for (MobEffectInstance effect : player.m_21220_()) {
            if (!effect.m_19544_().m_19486_()) {
                player.m_21195_(effect.m_19544_());
                return;
            }
        }
    }

    /**
     * Weighted pick where stacks with m_41763_ true use the configured equipment weight and others
     * weigh 1. For example, with weight 3 and candidates [A(3), B(1), C(1)], total 5 and a roll of
     * 2.5 gives 2.5 − 3 = −0.5, so A is chosen. The last candidate covers rounding leftovers.
     */
    private static ItemEntity weightedCandidate(List<ItemEntity> candidates, ServerPlayer player) {
        double total = 0.0;
        for (ItemEntity item : candidates) {
            total += item.m_32055_().m_41763_()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0;
        }
        double roll = player.m_217043_().m_188500_() * total;
        for (ItemEntity item : candidates) {
            roll -= item.m_32055_().m_41763_()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0;
            if (roll <= 0.0) {
                return item;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Walks the class hierarchy up to Object for the first field whose type is ServerBossEvent and
     * caches it per class. A field that cannot be made accessible is cached as none. Returns the
     * event only if it is non-null and m_8323_ is true; read errors give null.
     */
    private static ServerBossEvent bossInfo(LivingEntity entity) {
        Object cached = BOSS_FIELDS.computeIfAbsent(entity.getClass(), type -> {
            for (Class<?> current = type; current != null && current != Object.class;
                 current = current.getSuperclass()) {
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
        if (!(cached instanceof Field)) {
            return null;
        }
        try {
            ServerBossEvent info = (ServerBossEvent) ((Field) cached).get(entity);
            return info == null || !info.m_8323_() ? null : info;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Sends a single client state with this mode priority: offered, active, crash, afterglow,
     * cooldown, ready. Fields that do not apply to the mode keep their defaults: nonce 0, entity
     * id -1, empty name and type.
     */
    private static void sync(ServerPlayer player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.m_20148_());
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
            // Offer remaining time is in ticks; total is the fixed 100-tick window set when the
            // offer is created.
            remaining = (int) Math.max(0L, offer.expiresAtTick - player.m_9236_().m_46467_());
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
            total = LimitBreakerRules.baseTicks(level)
                    + LimitBreakerRules.targetBonusTicks(state.getTargetType());
            targetId = state.getTargetId();
            type = state.getTargetType().name();
            shield = state.getShield();
            LivingEntity target = findTarget(player, targetId);
            if (target != null) {
                entityId = target.m_19879_();
                targetName = target.m_5446_().getString();
            }
            contribution = state.getTotalTargetDamage() <= 0.0 ? 0.0
                    : state.getDamageDealt() / state.getTotalTargetDamage();
        } else if (state.getCrashUntilMillis() > now) {
            mode = "crash";
            // Milliseconds are converted to ticks rounding up: 120 ms gives (120 + 49) / 50 = 3
            // ticks.
            remaining = (int) ((state.getCrashUntilMillis() - now + 49L) / 50L);
        } else if (state.getAfterglowUntilMillis() > now) {
            mode = "afterglow";
            remaining = (int) ((state.getAfterglowUntilMillis() - now + 49L) / 50L);
        } else if (state.getCooldownUntilMillis() > now) {
            mode = "cooldown";
            // Only the cooldown count is clamped to Integer.MAX_VALUE before narrowing.
            remaining = (int) Math.min(Integer.MAX_VALUE, (state.getCooldownUntilMillis() - now + 49L) / 50L);
        } else {
            mode = "ready";
        }
        LevelingNetwork.sendLimitState(player, mode, nonce, level, entityId, targetId, targetName, type,
                remaining, total, hold, shield, contribution);
    }

    /**
     * Sorts best first: higher type priority, then the more recent incoming hit, then mobs
     * targeting the player, then the more recent outgoing hit, then the higher score. After that
     * come the nearer entity, the larger max health, and finally UUID order, so the pick is
     * deterministic.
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
        return compare != 0 ? compare : left.entity.m_20148_().compareTo(right.entity.m_20148_());
    };

    /**
     * BOSS ranks 3, ELITE 2, and everything else 1, including PLAYER.
     */
    private static int priority(LimitBreakerRules.TargetType type) {
        return type == LimitBreakerRules.TargetType.BOSS ? 3
                : type == LimitBreakerRules.TargetType.ELITE ? 2 : 1;
    }

    /**
     * Mutable input fields are written by acceptSneakInput and read by tickOffer; the final fields
     * are the snapshot that sync reports.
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

        Offer(long nonce, UUID targetId, int entityId, String targetName,
              LimitBreakerRules.TargetType type, int level, long expiresAtTick, boolean alreadySneaking) {
            this.nonce = nonce;
            this.targetId = targetId;
            this.entityId = entityId;
            this.targetName = targetName;
            this.type = type;
            this.level = level;
            this.expiresAtTick = expiresAtTick;
            // An offer created while the player is already sneaking starts unreleased, so that
            // held sneak cannot confirm it.
            this.released = !alreadySneaking;
        }
    }

    /**
     * Two sliding windows of per-tick damage. Totals are recomputed after every prune or record,
     * so incomingDamage and outgoingDamage always match the window contents.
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
         * Hits within the same tick merge into one entry, and negative damage is clamped to 0.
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

        void prune(long tick) {
            // Entries older than 240 ticks are dropped: at tick 1000 the cutoff is 760, so an
            // entry at 759 goes and one at 760 stays.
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
         * Prunes as a side effect, so even a check updates the damage totals. The most recent hit
         * in either direction is tested.
         */
        boolean recent(long tick) {
            prune(tick);
            long latest = Math.max(lastIncomingTick, lastOutgoingTick);
            return LimitBreakerRules.isRecentCombatInteraction(latest, tick);
        }

        /**
         * Incoming damage weighs 3 and outgoing 2, so 10 in and 5 out score 40.
         */
        double score() {
            return incomingDamage * 3.0 + outgoingDamage * 2.0;
        }
    }

    /**
     * Damage stays mutable so record() can add to the entry for the current tick.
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
     * targetingPlayer is captured at selection time and breaks ties in CANDIDATE_ORDER.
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
     * Bonus is the defianceDamage fraction for the target type, applied as a 1 + bonus multiplier
     * until untilMillis.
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
