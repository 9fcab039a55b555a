/*
 * Runs the Limit Breaker cycle on the server. Combat hits are recorded per player, and when a
 * tracked hostile has dealt enough recent damage and a hit leaves the player critical, a
 * nonce-keyed offer is stored in OFFERS. Holding sneak for 25 ticks, reported through
 * acceptSneakInput and counted in onPlayerTick, turns the offer into an active session in the
 * player's saved state, which the damage, heal and tick handlers then adjust. A session ends
 * through success, fail or neutral; each clears it, sets timers, releases the aggro claim and
 * calls sync. Success queues bonus loot and experience that onDrops and
 * awardPlayerExperienceBonuses consume later.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.api.LimitBreakerApi;
import com.pelnera.levelingsystem.api.event.LimitBreakerEvent;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.integration.PartyIntegration;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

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

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.potion.Effect;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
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
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Server-authoritative Limit Breaker state machine and combat accounting.
 */
public final class LimitBreakerHandler {
    /**
     * Fixed modifier ids let replace find and swap exactly this class's own modifier on an
     * attribute instance. The first two go on the owner's speed attribute and the last two on an
     * elite target. Only ELITE_KNOCKBACK makes replace use ADDITION; the other three use
     * MULTIPLY_TOTAL.
     */
    private static final UUID OWNER_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af101");
    private static final UUID CRASH_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af102");
    private static final UUID ELITE_SPEED = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af103");
    private static final UUID ELITE_KNOCKBACK = UUID.fromString("f18ad320-9a0e-4afd-9fac-6028714af104");

    /**
     * Holds at most one pending offer per player UUID. An entry here blocks new offers in
     * maybeOffer and makes blocksPassiveMutation return true. Entries are removed with the
     * two-argument remove, so a stale Offer object can never remove a newer one.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<UUID, Offer>();
    /**
     * Per-player combat memory: player UUID to a map of target UUID to Interaction, filled by
     * remember. Each inner map holds at most 32 targets. cleanupCombat prunes it on every player
     * tick and drops it when empty, and onLogout removes it.
     */
    private static final Map<UUID, Map<UUID, Interaction>> COMBAT = new ConcurrentHashMap<UUID, Map<UUID, Interaction>>();
    /**
     * Counts consecutive ticks the owner has spent beyond the failure range of its target.
     * tickActive resets it when the owner is back in range, and every outcome removes it, so the
     * grace period always starts from zero.
     */
    private static final Map<UUID, Integer> OUT_OF_RANGE_TICKS = new ConcurrentHashMap<UUID, Integer>();
    /**
     * Target UUID to the owners who succeeded against that target, filled in success. onDrops
     * removes the whole list when it reads it, so each success pays bonus loot at most once.
     */
    private static final Map<UUID, List<UUID>> PENDING_LOOT = new ConcurrentHashMap<UUID, List<UUID>>();
    /**
     * Same shape as PENDING_LOOT, but consumed by awardPlayerExperienceBonuses. The list is
     * removed on read, so a target's queued owners receive the experience bonus only once.
     */
    private static final Map<UUID, List<UUID>> PENDING_PLAYER_XP = new ConcurrentHashMap<UUID, List<UUID>>();
    /**
     * Counts consecutive ticks on which findTarget could not resolve the session target.
     * tickActive ends the session as neutral when the count reaches 200, and any tick that finds
     * the target clears the count.
     */
    private static final Map<UUID, Integer> MISSING_TARGET_TICKS = new ConcurrentHashMap<UUID, Integer>();
    /**
     * After a crashing fail against a non-player target, records for 10000 ms the defiance
     * multiplier that target still gets against this player. onDamageModifiers reads it, and
     * onPlayerTick sweeps out expired entries.
     */
    private static final Map<UUID, DefianceTail> DEFIANCE_TAILS = new ConcurrentHashMap<UUID, DefianceTail>();
    /**
     * Target UUID to the one player whose session has claimed that mob. claimAggroOwner takes or
     * steals a claim, enforceAggroOwners reapplies it every server tick, and releaseAggroOwner
     * drops it only for its holder.
     */
    private static final Map<UUID, UUID> AGGRO_OWNERS = new ConcurrentHashMap<UUID, UUID>();
    /**
     * Players whose session was started through adminStart. For these success skips the mastery
     * payout and the loot and experience queues, and sets the reward lockout instead. Every
     * outcome removes the player from the set.
     */
    private static final Set<UUID> DEBUG_SESSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Caches, per entity class, either the reflected boss-info Field or the NO_BOSS_FIELD
     * sentinel. A ConcurrentHashMap cannot store null, so the sentinel records that a class was
     * searched and has no such field, and the reflection walk is not repeated.
     */
    private static final Map<Class<?>, Object> BOSS_FIELDS = new ConcurrentHashMap<Class<?>, Object>();
    private static final Object NO_BOSS_FIELD = new Object();
    /**
     * Incremented for each new offer, including admin ones. Clients must echo the current offer's
     * nonce back to acceptSneakInput, which rejects any other value.
     */
    private static long nonceCounter;
    private static volatile boolean serverStopping;

    private LimitBreakerHandler() {
    }

    /**
     * Turning the flag on also drops every aggro claim, so enforceAggroOwners has nothing left to
     * reapply while the server shuts down.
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
     * True only while the saved crash deadline lies in the future. A null player or a player
     * without progress data yields false, so modifyExhaustion and onHealing leave such players
     * unchanged.
     */
    public static boolean isLuckSuppressed(ServerPlayerEntity player) {
        if (player == null) return false;
        return LevelingService.INSTANCE.data(player)
                .map(data -> data.limitBreaker().getCrashUntilMillis() > System.currentTimeMillis())
                .orElse(Boolean.FALSE);
    }

    /**
     * Raises exhaustion by half during a crash: an input of 2.0 becomes 3.0. Otherwise the amount
     * passes through unchanged.
     */
    public static float modifyExhaustion(ServerPlayerEntity player, float amount) {
        return isLuckSuppressed(player) ? amount * 1.5F : amount;
    }

    /**
     * The first test doubles as a null guard. For a null player it returns false, and for a player
     * with a pending offer it returns true. Otherwise it is true while a session is active or
     * while the afterglow or crash deadline is still ahead.
     */
    public static boolean blocksPassiveMutation(ServerPlayerEntity player) {
        if (player == null || OFFERS.containsKey(player.func_110124_au())) return player != null;
        long now = System.currentTimeMillis();
        return LevelingService.INSTANCE.data(player).map(data -> {
            LimitBreakerSavedState state = data.limitBreaker();
            return state.isActive() || state.getAfterglowUntilMillis() > now
                    || state.getCrashUntilMillis() > now;
        }).orElse(Boolean.FALSE);
    }

    /**
     * Refuses a null or self target and a target that fails func_70089_S. Any previous offer,
     * session and timers are wiped first through adminClear, so the admin session starts from a
     * clean state.
     */
    public static boolean adminStart(ServerPlayerEntity player, LivingEntity target, int level) {
        if (player == null || target == null || player == target || !target.func_70089_S()) return false;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return false;
        adminClear(player);
        // Targets that classify refuses, such as ordinary mobs, are still allowed here and are
        // treated as ELITE, so they also receive the elite attribute modifiers in begin.
        LimitBreakerRules.TargetType type = classify(player, target);
        if (type == null) {
            type = LimitBreakerRules.TargetType.ELITE;
        }
        // Clamps the requested level to 1..10: 15 becomes 10 and 0 becomes 1.
        int safeLevel = Math.max(1, Math.min(10, level));
        // The offer is built as not already sneaking and is begun at once, so the 25-tick hold and
        // the 100-tick expiry never come into play here.
        Offer offer = new Offer(++nonceCounter, target.func_110124_au(), target.func_145782_y(),
                target.func_145748_c_().getString(), type, safeLevel,
                player.field_70170_p.func_82737_E() + 100L, false);
        DEBUG_SESSIONS.add(player.func_110124_au());
        // begin only proceeds when it can remove this exact offer from OFFERS, so the offer must
        // be stored before begin is called.
        OFFERS.put(player.func_110124_au(), offer);
        begin(player, optional.get(), target, offer);
        return true;
    }

    /**
     * Returns false when the player has no active session or the outcome string is unknown. A
     * "success" request whose target cannot be resolved also returns false, because it fails the
     * first test and matches neither of the other two strings.
     */
    public static boolean adminOutcome(ServerPlayerEntity player, String outcome) {
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent() || !optional.get().limitBreaker().isActive()) return false;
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
     * Resets all Limit Breaker state to ready: offer, debug mark, both counters, defiance tail,
     * session, cooldown, crash, afterglow and prompt lockout. It also rearms the threshold and
     * clears any pending emergency.
     */
    public static void adminClear(ServerPlayerEntity player) {
        if (player == null) return;
        OFFERS.remove(player.func_110124_au());
        DEBUG_SESSIONS.remove(player.func_110124_au());
        OUT_OF_RANGE_TICKS.remove(player.func_110124_au());
        MISSING_TARGET_TICKS.remove(player.func_110124_au());
        DEFIANCE_TAILS.remove(player.func_110124_au());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // The target and its aggro claim are resolved from the state before clearActive runs.
            // removeEliteAttributesIfUnused then keeps the elite modifiers only if another online
            // session still targets that entity as ELITE.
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
     * Applies client sneak input to the pending offer.
     */
    public static void acceptSneakInput(ServerPlayerEntity player, long nonce, boolean pressed,
            boolean menuOpen) {
        Offer offer = player == null ? null : OFFERS.get(player.func_110124_au());
        // Input carrying any nonce other than the current offer's is dropped, so packets for an
        // expired or replaced offer have no effect.
        if (offer == null || offer.nonce != nonce) return;
        // With the menu-cancel option on, an open menu withdraws the offer and starts the 60000 ms
        // prompt lockout through expireOffer.
        if (menuOpen && LevelingCommonConfig.LIMIT_BREAKER_MENUS_CANCEL.get()) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> expireOffer(player, offer, true));
            return;
        }
        offer.inputPressed = pressed;
        // A release sets released and resets the hold count. tickOffer only counts while released
        // is true, so a player who was already sneaking when the offer appeared must let go once
        // before holding counts.
        if (!pressed) {
            offer.released = true;
            offer.holdTicks = 0;
        }
    }

    /**
     * Runs last on LivingDamageEvent so it sees the amount other handlers have settled. Canceled
     * events, non-positive amounts and worlds where field_72995_K is true are ignored. A player
     * victim gets defensive reductions and offer checks, while any other victim only feeds
     * contribution accounting.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalDamage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        LivingEntity victim = event.getEntityLiving();
        if (victim instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) victim;
            Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
            if (!optional.isPresent()) return;
            PlayerProgressData data = optional.get();
            LimitBreakerSavedState state = data.limitBreaker();
            float amount = event.getAmount();
            // Unavoidable sources skip every reduction, including the shield. The steps run in a
            // fixed order: final reduction, then ailment reduction, then shield. For example, with
            // finalReduction 0.2, a non-ailment hit and a shield of 3, a 10 damage hit becomes 8,
            // the shield absorbs 3 and drops to 0, and 5 is applied.
            if (state.isActive() && !unavoidable(event.getSource(), player)) {
                amount *= 1.0F - (float) LimitBreakerRules.finalReduction(state.getPassiveLevel());
                if (harmfulEffect(event.getSource(), victim)) {
                    amount *= 1.0F - (float) LimitBreakerRules
                            .ailmentReduction(state.getPassiveLevel());
                }
                // The shield absorbs no more than the hit, and any remainder stays in the saved
                // state for later hits.
                double absorbed = Math.min(state.getShield(), amount);
                if (absorbed > 0.0D) {
                    state.setShield(state.getShield() - absorbed);
                    amount -= (float) absorbed;
                }
                event.setAmount(Math.max(0.0F, amount));
            }
            // event.getAmount() now returns the reduced value, so combat memory, damage received
            // and the offer check all use the damage actually taken. The attacker is resolved as
            // the source entity, then the shooter of a projectile, then a living direct entity.
            LivingEntity resolvedAttacker = resolveLivingAttacker(event.getSource());
            if (resolvedAttacker != null) {
                LivingEntity attacker = resolvedAttacker;
                remember(player, attacker, Math.max(0.0F, event.getAmount()), true);
                // Only hits from the session target count toward damage received; hits from other
                // attackers are recorded in combat memory but not here.
                if (state.isActive() && attacker.func_110124_au().equals(state.getTargetId())) {
                    state.addDamageReceived(event.getAmount());
                }
                // Called even during an active session; maybeOffer returns early in that case and
                // in the other blocked states.
                maybeOffer(player, data, attacker, event.getSource(), event.getAmount());
            }
            return;
        }
        ServerPlayerEntity attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            // Outgoing damage is capped at the victim's func_110143_aJ value, so overkill is not
            // credited. A 12 damage hit on a victim at 5 records 5.
            remember(attacker, victim, Math.min(event.getAmount(), victim.func_110143_aJ()), false);
        }
        float actualDamage = Math.min(event.getAmount(), victim.func_110143_aJ());
        // Every online player is scanned, because any number of them may hold a session on this
        // victim. Damage from any source adds to each session's target total, and only the owner
        // who dealt the hit also gains damage dealt. These two sums feed the 25% share test in
        // onDeath.
        for (ServerPlayerEntity owner : victim.func_184102_h() == null ? Collections.<ServerPlayerEntity>emptyList()
                : victim.func_184102_h().func_184103_al().func_181057_v()) {
            LevelingService.INSTANCE.data(owner).ifPresent(ownerData -> {
                LimitBreakerSavedState ownerState = ownerData.limitBreaker();
                if (ownerState.isActive() && victim.func_110124_au().equals(ownerState.getTargetId())) {
                    ownerState.addTotalTargetDamage(actualDamage);
                    if (owner == attacker) {
                        ownerState.addDamageDealt(actualDamage);
                    }
                    LevelingService.INSTANCE.markDirty(owner);
                }
            });
        }
    }

    /**
     * Runs last on LivingHurtEvent, so its multipliers apply to the amount already settled by
     * other handlers. The attacker side applies the owner's bonus or crash penalty, and the victim
     * side applies the target's defiance bonus against its owner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageModifiers(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || event.getEntityLiving().field_70170_p.field_72995_K) {
            return;
        }
        ServerPlayerEntity attacker = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        if (attacker != null) {
            LevelingService.INSTANCE.data(attacker).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                long now = System.currentTimeMillis();
                double bonus = 0.0D;
                // The full damageBonus applies against the session target and half against
                // anything else, half during afterglow, and -0.5 during a crash. With a bonus of
                // 0.3, 10 damage becomes 13 on the target and 11.5 elsewhere; during a crash 10
                // becomes 5. The result is clamped at zero.
                if (state.isActive()) {
                    bonus = LimitBreakerRules.damageBonus(state.getPassiveLevel())
                            * (event.getEntityLiving().func_110124_au().equals(state.getTargetId()) ? 1.0D : 0.5D);
                } else if (state.getAfterglowUntilMillis() > now) {
                    bonus = LimitBreakerRules.damageBonus(state.getPassiveLevel()) * 0.5D;
                } else if (state.getCrashUntilMillis() > now) {
                    bonus = -0.5D;
                }
                if (bonus != 0.0D) {
                    event.setAmount((float) Math.max(0.0D, event.getAmount() * (1.0D + bonus)));
                }
            });
        }
        // Only func_76346_g is checked here, not the projectile-owner fallback used in
        // onFinalDamage. With defianceDamage 0.25, an 8 damage hit from the session target becomes
        // 10.
        if (event.getEntityLiving() instanceof ServerPlayerEntity && event.getSource().func_76346_g()
                instanceof LivingEntity) {
            ServerPlayerEntity owner = (ServerPlayerEntity) event.getEntityLiving();
            LivingEntity limit = (LivingEntity) event.getSource().func_76346_g();
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (state.isActive() && limit.func_110124_au().equals(state.getTargetId())) {
                    event.setAmount((float) (event.getAmount()
                            * (1.0D + LimitBreakerRules.defianceDamage(state.getTargetType()))));
                } else {
                    // Outside a session, a live defiance tail keeps that same bonus on hits from
                    // the failed target until untilMillis passes.
                    DefianceTail tail = DEFIANCE_TAILS.get(owner.func_110124_au());
                    if (tail != null && tail.targetId.equals(limit.func_110124_au())
                            && tail.untilMillis > System.currentTimeMillis()) {
                        event.setAmount((float) (event.getAmount() * (1.0D + tail.bonus)));
                    }
                }
            });
        }
    }

    /**
     * Healing is cut to 60% while the player is in a crash: 5 becomes 3.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHealing(LivingHealEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
            if (isLuckSuppressed(player)) {
                event.setAmount(event.getAmount() * 0.6F);
            }
        }
    }

    /**
     * Drives offers and sessions once per server player tick, in the END phase only. The order
     * matters: first the offer and session are checked against the current passive level, then
     * they are advanced, then the attribute modifiers follow the resulting state, and last come
     * the sync and cleanup steps.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData data = optional.get();
        LimitBreakerSavedState state = data.limitBreaker();
        long now = System.currentTimeMillis();
        Offer currentOffer = OFFERS.get(player.func_110124_au());
        // Withdraws an offer whose level the player no longer qualifies for, without a prompt
        // lockout, since the player did nothing to decline it.
        if (currentOffer != null && activeLevel(player, data) < currentOffer.level) {
            expireOffer(player, currentOffer, false);
        }
        tickOffer(player, data);
        // An active session whose passive level no longer qualifies ends as neutral instead of
        // ticking on.
        if (state.isActive() && activeLevel(player, data) < state.getPassiveLevel()) {
            neutral(player, data, "passive_invalidated");
        } else if (state.isActive()) {
            tickActive(player, data, state);
        }
        // Runs every tick, so the speed modifiers always match the current state and the
        // time-based afterglow and crash windows drop off on their own when they expire.
        reconcileOwnerAttributes(player, state, now);
        // The periodic sync only runs when field_70173_aa is a multiple of 5; each outcome path
        // also calls sync directly.
        if (player.field_70173_aa % 5 == 0) {
            sync(player, data);
        }
        cleanupCombat(player, player.field_70170_p.func_82737_E());
        // Sweeps expired tails for all players, not just this one.
        DEFIANCE_TAILS.entrySet().removeIf(entry -> entry.getValue().untilMillis <= now);
    }

    /**
     * Runs once per server tick, in the END phase only.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        enforceAggroOwners(ServerLifecycleHooks.getCurrentServer());
    }

    /**
     * Reasserts each aggro claim every server tick.
     */
    private static void enforceAggroOwners(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : AGGRO_OWNERS.entrySet()) {
            UUID targetId = entry.getKey();
            UUID ownerId = entry.getValue();
            ServerPlayerEntity owner = server.func_184103_al().func_177451_a(ownerId);
            // A claim survives only while its owner is online, passes func_70089_S and still runs
            // a non-player session on that same target. The two-argument remove leaves alone a
            // claim that claimAggroOwner moved to another player in the meantime.
            boolean active = owner != null && owner.func_70089_S() && LevelingService.INSTANCE.data(owner)
                    .map(ownerData -> {
                        LimitBreakerSavedState state = ownerData.limitBreaker();
                        return state.isActive() && targetId.equals(state.getTargetId())
                                && state.getTargetType() != LimitBreakerRules.TargetType.PLAYER;
                    }).orElse(Boolean.FALSE);
            if (!active) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            LivingEntity target = findTarget(owner, targetId);
            // An unresolvable target keeps its claim, so the aggro resumes when the target is
            // found again. tickActive decides separately whether the session ends.
            if (target == null) {
                continue;
            }
            if (!(target instanceof MobEntity)) {
                AGGRO_OWNERS.remove(targetId, ownerId);
                continue;
            }
            // Exceptions from func_70624_b are swallowed so one failing mob does not stop the loop
            // over the remaining claims.
            try {
                ((MobEntity) target).func_70624_b(owner);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Runs first on LivingDeathEvent and settles every session tied to the death. A dying player
     * loses any offer and pending emergency, and an active session of theirs fails without a
     * crash. Then every online player whose session targets the dead entity is scored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntityLiving().field_70170_p.field_72995_K) return;
        LivingEntity dead = event.getEntityLiving();
        if (dead instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) dead;
            OFFERS.remove(player.func_110124_au());
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                data.limitBreaker().clearEmergency();
                if (data.limitBreaker().isActive()) fail(player, data, "death", false);
            });
        }
        if (dead.func_184102_h() == null) return;
        ServerPlayerEntity finalHitter = CombatProgressionHandler.resolveAttackingPlayer(event.getSource());
        for (ServerPlayerEntity owner : dead.func_184102_h().func_184103_al().func_181057_v()) {
            LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                LimitBreakerSavedState state = data.limitBreaker();
                if (!state.isActive() || !dead.func_110124_au().equals(state.getTargetId())) return;
                boolean finalBlow = owner == finalHitter;
                state.setFinalBlow(finalBlow);
                // A session qualifies on any one of these: the final blow, dealing at least 20% of
                // the target's func_110138_aP value, holding at least a 25% share of all recorded
                // damage, or an API credit. For a target at 100 where this owner dealt 15 of 50
                // total, 15 falls short of 20, but 15/50 = 0.3 meets the share, so the session
                // qualifies.
                boolean qualified = finalBlow
                        || state.getDamageDealt() >= dead.func_110138_aP() * 0.20D
                        || (state.getTotalTargetDamage() > 0.0D
                        && state.getDamageDealt() / state.getTotalTargetDamage() >= 0.25D)
                        || LimitBreakerApi.encounterCredits(owner, dead);
                // Against a player target only the final blow counts, overriding every other way
                // to qualify.
                if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER) {
                    qualified = finalBlow;
                }
                // An owner who fails func_70089_S cannot succeed; the session fails with a crash
                // even if it qualified.
                if (owner.func_70089_S() && qualified) {
                    success(owner, data, dead);
                } else {
                    fail(owner, data, "insufficient_contribution", true);
                }
            });
        }
    }

    /**
     * Runs last and also on canceled events. The pending list is removed before any other check,
     * so it is used up even when nothing is eligible. Each owner still online gets one copy of a
     * weighted pick, spawned at the picked drop's position, with func_200217_b called with the
     * owner's id and func_174869_p applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        List<UUID> owners = PENDING_LOOT.remove(event.getEntityLiving().func_110124_au());
        if (owners == null || owners.isEmpty() || event.getDrops().isEmpty()) return;
        List<ItemEntity> candidates = new ArrayList<ItemEntity>();
        for (ItemEntity item : event.getDrops()) {
            ItemStack stack = item.func_92059_d();
            // A drop is eligible when it is non-empty, carries the eligible tag and not the
            // excluded tag, and either fails func_77942_o or carries the NBT-allowed tag.
            if (!stack.func_190926_b()
                    && stack.func_77973_b().func_206844_a(LevelingTags.LIMIT_BREAKER_BONUS_ELIGIBLE)
                    && !stack.func_77973_b().func_206844_a(LevelingTags.LIMIT_BREAKER_BONUS_EXCLUDED)
                    && (!stack.func_77942_o()
                    || stack.func_77973_b().func_206844_a(LevelingTags.LIMIT_BREAKER_BONUS_NBT_ALLOWED))) {
                candidates.add(item);
            }
        }
        if (candidates.isEmpty()) return;
        for (UUID ownerId : owners) {
            ServerPlayerEntity owner = event.getEntityLiving().func_184102_h() == null ? null
                    : event.getEntityLiving().func_184102_h().func_184103_al().func_177451_a(ownerId);
            if (owner == null) continue;
            // Picks are independent per owner, so two owners can receive copies of the same drop.
            ItemEntity chosen = weightedCandidate(candidates, owner);
            ItemEntity bonus = new ItemEntity(event.getEntityLiving().field_70170_p, chosen.func_226277_ct_(),
                    chosen.func_226278_cu_(), chosen.func_226281_cx_(), chosen.func_92059_d().func_77946_l());
            bonus.func_200217_b(ownerId);
            bonus.func_174869_p();
            event.getDrops().add(bonus);
        }
    }

    /**
     * A dimension change withdraws any offer without lockout and fails an active session with a
     * crash.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            OFFERS.remove(player.func_110124_au());
            if (data.limitBreaker().isActive()) {
                fail(player, data, "dimension", true);
            }
        });
    }

    /**
     * Runs first on right-click item use. The two item types checked fail an active session as
     * "prohibited_teleport". The event itself is not canceled, so the use still goes ahead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProhibitedItemUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.func_77973_b() == Items.field_151079_bi
                || stack.func_77973_b() == Items.field_185161_cS) {
            prohibitedEscape((ServerPlayerEntity) event.getPlayer(), "prohibited_teleport");
        }
    }

    /**
     * When the forfeit option is on and the server is not stopping, other players' PVP sessions
     * against the leaving player count as successes. The leaving player's own active session fails
     * with a crash, except during shutdown, when only the offer is dropped and the saved session
     * is left alone. Speed modifiers and combat memory are removed in every case.
     */
    public static void onLogout(ServerPlayerEntity player, boolean serverStopping) {
        if (player == null) return;
        if (!serverStopping && player.func_184102_h() != null
                && LevelingCommonConfig.LIMIT_BREAKER_PVP_LOGOUT_FORFEIT.get()) {
            for (ServerPlayerEntity owner : player.func_184102_h().func_184103_al().func_181057_v()) {
                if (owner == player) {
                    continue;
                }
                LevelingService.INSTANCE.data(owner).ifPresent(data -> {
                    LimitBreakerSavedState state = data.limitBreaker();
                    if (state.isActive()
                            && state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                            && player.func_110124_au().equals(state.getTargetId())) {
                        success(owner, data, player);
                    }
                });
            }
        }
        COMBAT.remove(player.func_110124_au());
        if (!serverStopping) {
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                OFFERS.remove(player.func_110124_au());
                if (data.limitBreaker().isActive()) {
                    fail(player, data, "logout", true);
                }
            });
        } else {
            OFFERS.remove(player.func_110124_au());
        }
        removeOwnerAttributes(player);
    }

    /**
     * Mastery is recorded only for positive amounts and only against the current session target.
     * success later pays out half of each accumulated total.
     */
    public static void recordMastery(ServerPlayerEntity player, LivingEntity target, String masteryId,
            long appliedTenths) {
        if (player == null || target == null || appliedTenths <= 0L) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.limitBreaker().isActive()
                    && target.func_110124_au().equals(data.limitBreaker().getTargetId())) {
                data.limitBreaker().addMasteryTenths(masteryId, appliedTenths);
                LevelingService.INSTANCE.markDirty(player);
            }
        });
    }

    /**
     * Lets other code end an active session as a crash with its own reason string; it does nothing
     * when no session is active.
     */
    public static void prohibitedEscape(ServerPlayerEntity player, String reason) {
        if (player == null) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.limitBreaker().isActive()) {
                fail(player, data, reason, true);
            }
        });
    }

    /**
     * Consumes the owners queued by success for this target. Each owner found in adjustedAwards
     * with a positive amount receives that same amount again as bonus experience, so an adjusted
     * award of 40 grants another 40 and reports "reward" 40. The break stops after the owner's
     * first match.
     */
    public static void awardPlayerExperienceBonuses(LivingEntity target,
            Map<ServerPlayerEntity, Long> adjustedAwards) {
        if (target == null) return;
        List<UUID> owners = PENDING_PLAYER_XP.remove(target.func_110124_au());
        if (owners == null || owners.isEmpty()) return;
        for (UUID ownerId : owners) {
            for (Map.Entry<ServerPlayerEntity, Long> entry : adjustedAwards.entrySet()) {
                if (ownerId.equals(entry.getKey().func_110124_au()) && entry.getValue() > 0L) {
                    LevelingService.INSTANCE.awardPlayerExperience(entry.getKey(),
                            entry.getValue(), "solslevelingsystem:limit_breaker_player_xp");
                    LevelingNetwork.sendLimitOutcome(entry.getKey(), "reward", entry.getValue(), 0L);
                    break;
                }
            }
        }
    }

    /**
     * Drops any pending emergency flag left from before login and sends the client a fresh state.
     */
    public static void onLogin(ServerPlayerEntity player) {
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
     * Creates an offer when a hit may qualify.
     */
    private static void maybeOffer(ServerPlayerEntity player, PlayerProgressData data,
            LivingEntity attacker, DamageSource source, float amount) {
        LimitBreakerSavedState state = data.limitBreaker();
        long nowMillis = System.currentTimeMillis();
        // No offer while one is pending or a session is active, during a crash, cooldown or prompt
        // lockout, when the API disables abilities, or when func_184812_l_ or func_175149_v is
        // true for the player.
        if (amount <= 0.0F || OFFERS.containsKey(player.func_110124_au()) || state.isActive()
                || state.getCrashUntilMillis() > nowMillis
                || state.getCooldownUntilMillis() > nowMillis
                || state.getPromptLockoutUntilMillis() > nowMillis
                || LimitBreakerApi.abilitiesDisabled(player)
                || player.func_184812_l_() || player.func_175149_v()) {
            return;
        }
        int level = activeLevel(player, data);
        if (level <= 0 || !validHostileDamage(player, attacker, source)) {
            return;
        }
        // The offered target is the best-ranked recent combat partner nearby, which is not
        // necessarily the attacker that landed this hit. The selected target's cumulative incoming
        // damage is checked against the player's func_110138_aP value.
        Candidate selected = selectTarget(player);
        if (selected == null || !LimitBreakerRules.hasRequiredCumulativeDamage(
                selected.interaction.incomingDamage, player.func_110138_aP())) {
            return;
        }
        // Last comes the critical check, which uses the player's func_110143_aJ after this hit's
        // amount, so an offer appears only on the hit that leaves the player critical.
        if (!LimitBreakerRules.isCriticalAfterHit(player.func_110143_aJ(), amount, player.func_110138_aP())) {
            return;
        }
        long nonce = ++nonceCounter;
        // The offer lasts 100 units of world time. alreadySneaking comes from func_213453_ef, so a
        // player already sneaking must release before holding counts.
        Offer offer = new Offer(nonce, selected.entity.func_110124_au(), selected.entity.func_145782_y(),
                selected.entity.func_145748_c_().getString(), selected.type, level,
                player.field_70170_p.func_82737_E() + 100L, player.func_213453_ef());
        OFFERS.put(player.func_110124_au(), offer);
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Offer(player, selected.entity, level,
                selected.type, LimitBreakerRules.baseTicks(level)
                + LimitBreakerRules.targetBonusTicks(selected.type)));
        LevelingService.INSTANCE.markDirty(player);
        sync(player, data);
    }

    /**
     * Advances the pending offer once per player tick.
     */
    private static void tickOffer(ServerPlayerEntity player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.func_110124_au());
        if (offer == null) return;
        // Expiry is checked first and applies the prompt lockout. A target that is gone or fails
        // func_70089_S later withdraws the offer silently, with no lockout.
        if (player.field_70170_p.func_82737_E() >= offer.expiresAtTick) {
            expireOffer(player, offer, true);
            return;
        }
        LivingEntity target = findTarget(player, offer.targetId);
        if (target == null || !target.func_70089_S()) {
            OFFERS.remove(player.func_110124_au(), offer);
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
            return;
        }
        // Counts only while the client reports the key pressed, the player is sneaking and a
        // release has been seen. The 25th counted tick starts the session. Any tick with the key
        // up or the player not sneaking resets the count, while a press that has not yet been
        // released leaves it at zero.
        if (offer.inputPressed && player.func_213453_ef() && offer.released) {
            if (++offer.holdTicks >= 25) {
                begin(player, data, target, offer);
            }
        } else if (!offer.inputPressed || !player.func_213453_ef()) {
            offer.holdTicks = 0;
        }
    }

    /**
     * Turns the offer into an active session.
     */
    private static void begin(ServerPlayerEntity player, PlayerProgressData data,
            LivingEntity target, Offer offer) {
        // The atomic two-argument remove lets each offer begin only once, even if begin is reached
        // again for the same offer.
        if (!OFFERS.remove(player.func_110124_au(), offer)) return;
        // Duration and shield come from the offer level. With baseTicks 200 and targetBonusTicks
        // 40 the session lasts 240 ticks. A player with func_110138_aP 20 and shieldFraction 0.25
        // starts with a shield of 5.
        int ticks = LimitBreakerRules.baseTicks(offer.level)
                + LimitBreakerRules.targetBonusTicks(offer.type);
        double shield = player.func_110138_aP()
                * LimitBreakerRules.shieldFraction(offer.level);
        data.limitBreaker().begin(target.func_110124_au(),
                target.field_70170_p.func_234923_W_().func_240901_a_().toString(),
                offer.type, offer.level, ticks, shield);
        // The target is claimed and func_70606_j is called with the player's func_110138_aP value
        // before the elite modifiers are applied and clients are notified.
        claimAggroOwner(player, target, offer.type);
        player.func_70606_j(player.func_110138_aP());
        if (offer.type == LimitBreakerRules.TargetType.ELITE) {
            applyEliteAttributes(target);
        }
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "accepted", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", offer.level, 1);
        // A player target is told about the challenge and its duration; tickActive resends this
        // periodically.
        if (offer.type == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayerEntity) {
            LevelingNetwork.sendLimitAudience((ServerPlayerEntity) target, true, player, ticks);
        }
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "activated"));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Activated(player, target,
                offer.level, ticks));
        sync(player, data);
    }

    /**
     * Advances an active session by one tick.
     */
    private static void tickActive(ServerPlayerEntity player, PlayerProgressData data,
            LimitBreakerSavedState state) {
        LivingEntity target = findTarget(player, state.getTargetId());
        // While the target cannot be found, the session timer does not run. After 200 consecutive
        // misses the session ends as neutral instead of failing.
        if (target == null) {
            int missing = MISSING_TARGET_TICKS.getOrDefault(player.func_110124_au(), 0) + 1;
            MISSING_TARGET_TICKS.put(player.func_110124_au(), missing);
            if (missing >= 200) {
                neutral(player, data, "target_lost");
            }
            return;
        }
        MISSING_TARGET_TICKS.remove(player.func_110124_au());
        double range = LimitBreakerRules.failureRange(state.getTargetType());
        // The comparison is done on squared distance. A failure range of 32 compares against 1024.
        // Once the consecutive out-of-range count reaches the target type's grace value, the
        // session fails with a crash.
        if (player.func_70068_e(target) > range * range) {
            int ticks = OUT_OF_RANGE_TICKS.getOrDefault(player.func_110124_au(), 0) + 1;
            OUT_OF_RANGE_TICKS.put(player.func_110124_au(), ticks);
            if (ticks >= LimitBreakerRules.distanceGraceTicks(state.getTargetType())) {
                fail(player, data, "distance", true);
                return;
            }
        } else {
            OUT_OF_RANGE_TICKS.remove(player.func_110124_au());
        }
        // The claim is retaken every tick, so a claim that lapsed, for example because its holder
        // left, can pass to this session.
        claimAggroOwner(player, target, state.getTargetType());
        if (state.getTargetType() == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayerEntity && player.field_70173_aa % 20 == 0) {
            LevelingNetwork.sendLimitAudience((ServerPlayerEntity) target, true, player,
                    state.getRemainingTicks());
        }
        state.tickActive();
        // The timer running out is a crashing fail, not a success.
        if (state.getRemainingTicks() <= 0) {
            fail(player, data, "timer", true);
        } else {
            LevelingService.INSTANCE.markDirty(player);
        }
    }

    /**
     * Makes this player the single aggro owner of a mob target. Player targets, non-MobEntity
     * targets and players without a server are ignored.
     */
    private static void claimAggroOwner(ServerPlayerEntity player, LivingEntity target,
            LimitBreakerRules.TargetType type) {
        if (type == null || type == LimitBreakerRules.TargetType.PLAYER
                || !(target instanceof MobEntity) || player.func_184102_h() == null) {
            return;
        }
        UUID targetId = target.func_110124_au();
        UUID playerId = player.func_110124_au();
        // putIfAbsent either installs this player or returns the current holder. When the holder's
        // claim is no longer valid, replace swaps in this player only if the holder has not
        // changed meanwhile. After a successful swap the loop runs again, and putIfAbsent then
        // returns this player's own id and breaks.
        while (true) {
            UUID ownerId = AGGRO_OWNERS.putIfAbsent(targetId, playerId);
            if (ownerId == null || ownerId.equals(playerId)) {
                break;
            }
            ServerPlayerEntity owner = player.func_184102_h().func_184103_al().func_177451_a(ownerId);
            boolean valid = owner != null && owner.func_70089_S() && owner.field_70170_p == target.field_70170_p
                    && LevelingService.INSTANCE.data(owner).map(ownerData -> {
                        LimitBreakerSavedState ownerState = ownerData.limitBreaker();
                        return ownerState.isActive() && targetId.equals(ownerState.getTargetId())
                                && ownerState.getTargetType() != LimitBreakerRules.TargetType.PLAYER;
                    }).orElse(Boolean.FALSE);
            // Another live owner keeps the target, or a concurrent change won the swap.
            if (valid || !AGGRO_OWNERS.replace(targetId, ownerId, playerId)) {
                // Only a player who ends up holding the claim reaches func_70624_b below.
                return;
            }
        }
        try {
            ((MobEntity) target).func_70624_b(player);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Removes the claim only when this player holds it, so ending one session never drops another
     * player's claim on the same mob.
     */
    private static void releaseAggroOwner(ServerPlayerEntity player, UUID targetId) {
        if (player == null || targetId == null) {
            return;
        }
        AGGRO_OWNERS.remove(targetId, player.func_110124_au());
    }

    /**
     * Settles a won session.
     */
    private static void success(ServerPlayerEntity player, PlayerProgressData data,
            LivingEntity target) {
        LimitBreakerSavedState state = data.limitBreaker();
        // Level, type and the debug mark are read before clearActive, since the cooldown, queues
        // and events below depend on them.
        int level = state.getPassiveLevel();
        LimitBreakerRules.TargetType targetType = state.getTargetType();
        boolean debug = DEBUG_SESSIONS.remove(player.func_110124_au());
        long masteryBonus = 0L;
        for (Map.Entry<String, Long> entry : (debug ? Collections.<String, Long>emptyMap()
                : state.copyMasteryTenths()).entrySet()) {
            // Half of each accumulated mastery amount is paid, using integer division, so 7 tenths
            // pays 3. The applied amounts are summed into the figure sent with the "success"
            // outcome.
            long bonus = entry.getValue() / 2L;
            if (bonus > 0L) {
                masteryBonus += LevelingService.INSTANCE.awardMasteryExperienceTenthsApplied(
                        player, entry.getKey(), bonus, "solslevelingsystem:limit_breaker_mastery");
            }
        }
        // Calls func_70691_i with 15% of the player's func_110138_aP value, so 20 gives 3.0, and
        // then removes at most one harmful effect.
        player.func_70691_i(player.func_110138_aP() * 0.15F);
        removeOneHarmfulEffect(player);
        long now = System.currentTimeMillis();
        clearPvpAudience(player, target, targetType);
        releaseAggroOwner(player, state.getTargetId());
        OUT_OF_RANGE_TICKS.remove(player.func_110124_au());
        MISSING_TARGET_TICKS.remove(player.func_110124_au());
        state.clearActive();
        // Success grants 3000 ms of afterglow and the full level cooldown.
        state.setAfterglowUntilMillis(now + 3000L);
        state.setCooldownUntilMillis(now + LimitBreakerRules.cooldownMillis(level));
        // Only non-debug sessions against non-player targets queue bonus loot and experience. PVP
        // and debug sessions instead set a reward lockout on that target for 1,800,000 ms.
        if (!debug && targetType != LimitBreakerRules.TargetType.PLAYER) {
            PENDING_LOOT.computeIfAbsent(target.func_110124_au(), ignored -> new ArrayList<UUID>())
                    .add(player.func_110124_au());
            PENDING_PLAYER_XP.computeIfAbsent(target.func_110124_au(), ignored -> new ArrayList<UUID>())
                    .add(player.func_110124_au());
        } else {
            state.putPvpRewardLockout(target.func_110124_au(), now + 30L * 60L * 1000L);
        }
        // Runs after clearActive, so this session no longer counts as a user of the elite
        // modifiers.
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "success", 0L, masteryBonus);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LevelingNetwork.broadcastPassiveVisual(player, "afterglow", level, 60);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, true, "success"));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, true,
                false, "success"));
        sync(player, data);
    }

    /**
     * Settles a lost session; crash adds the crash penalty and the defiance tail.
     */
    private static void fail(ServerPlayerEntity player, PlayerProgressData data, String reason,
            boolean crash) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.func_110124_au());
        // Timers use at least level 1, so a state that reads level 0 still gets a cooldown.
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
            // crashTicks is converted at 50 ms per tick: 100 crash ticks become 5000 ms.
            state.setCrashUntilMillis(now + LimitBreakerRules.crashTicks(level) * 50L);
        }
        // Only crashing fails against non-player targets leave a defiance tail, which lasts 10000
        // ms.
        if (crash && targetId != null && targetType != null
                && targetType != LimitBreakerRules.TargetType.PLAYER) {
            DEFIANCE_TAILS.put(player.func_110124_au(), new DefianceTail(targetId,
                    now + 10000L,
                    LimitBreakerRules.defianceDamage(targetType)));
        }
        OUT_OF_RANGE_TICKS.remove(player.func_110124_au());
        MISSING_TARGET_TICKS.remove(player.func_110124_au());
        // Afterglow is zeroed and luck active effects are cleared, so no positive carry-over
        // survives a failure.
        LuckPassiveHandler.clearLuckActiveEffects(player);
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, crash ? "crash" : "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        if (crash) LevelingNetwork.broadcastPassiveVisual(player, "crash", level, 20);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, false,
                false, reason));
        sync(player, data);
    }

    /**
     * Ends a session with no winner: no crash, no defiance tail, and a cooldown of a quarter of
     * the level's, so 60000 ms becomes 15000 ms. The fifth Result argument is true only on this
     * path.
     */
    private static void neutral(ServerPlayerEntity player, PlayerProgressData data, String reason) {
        LimitBreakerSavedState state = data.limitBreaker();
        DEBUG_SESSIONS.remove(player.func_110124_au());
        int level = Math.max(1, state.getPassiveLevel());
        LivingEntity target = findTarget(player, state.getTargetId());
        clearPvpAudience(player, target, state.getTargetType());
        releaseAggroOwner(player, state.getTargetId());
        state.clearActive();
        state.setAfterglowUntilMillis(0L);
        state.setCooldownUntilMillis(System.currentTimeMillis()
                + LimitBreakerRules.cooldownMillis(level) / 4L);
        OUT_OF_RANGE_TICKS.remove(player.func_110124_au());
        MISSING_TARGET_TICKS.remove(player.func_110124_au());
        removeEliteAttributesIfUnused(target);
        LevelingService.INSTANCE.markDirty(player);
        LevelingNetwork.sendLimitOutcome(player, "lost", 0L, 0L);
        LevelingNetwork.broadcastPassiveVisual(player, "all_in", 0, 0);
        LimitBreakerApi.reward(new LimitBreakerApi.Result(player, target, false, reason));
        MinecraftForge.EVENT_BUS.post(new LimitBreakerEvent.Result(player, target, level, false,
                true, reason));
        sync(player, data);
    }

    /**
     * Tells a player target that the challenge is over. Non-player targets and unresolved targets
     * are skipped.
     */
    private static void clearPvpAudience(ServerPlayerEntity challenger, LivingEntity target,
            LimitBreakerRules.TargetType type) {
        if (type == LimitBreakerRules.TargetType.PLAYER
                && target instanceof ServerPlayerEntity) {
            LevelingNetwork.sendLimitAudience((ServerPlayerEntity) target, false, challenger, 0);
        }
    }

    /**
     * Withdraws an offer. With lockout, no new prompt can appear for 60000 ms. The two-argument
     * remove makes this a no-op when the offer was already replaced or begun.
     */
    private static void expireOffer(ServerPlayerEntity player, Offer offer, boolean lockout) {
        if (!OFFERS.remove(player.func_110124_au(), offer)) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (lockout) {
                data.limitBreaker().setPromptLockoutUntilMillis(System.currentTimeMillis() + 60000L);
            }
            LevelingService.INSTANCE.markDirty(player);
            sync(player, data);
        });
    }

    /**
     * Looks through living entities within the player's bounding box grown by 64 in each
     * direction, so search ranges beyond that box have no effect. An entity qualifies when it
     * classifies, lies within its type's search range and has a recent Interaction. The first
     * entry after sorting by CANDIDATE_ORDER wins, and null means no candidate.
     */
    private static Candidate selectTarget(ServerPlayerEntity player) {
        List<Candidate> values = new ArrayList<Candidate>();
        AxisAlignedBB box = player.func_174813_aQ().func_186662_g(64.0D);
        for (LivingEntity target : player.field_70170_p.func_175647_a(LivingEntity.class, box,
                entity -> entity != player && entity.func_70089_S())) {
            LimitBreakerRules.TargetType type = classify(player, target);
            if (type == null || player.func_70068_e(target)
                    > Math.pow(LimitBreakerRules.searchRange(type), 2.0D)) continue;
            Interaction interaction = interaction(player, target);
            if (interaction == null || !interaction.recent(player.field_70170_p.func_82737_E())) continue;
            values.add(new Candidate(target, type, interaction,
                    target instanceof MobEntity
                            && ((MobEntity) target).func_70638_az() == player));
        }
        if (values.isEmpty()) return null;
        values.sort(CANDIDATE_ORDER);
        return values.get(0);
    }

    /**
     * Decides the target type, or null for a non-target. The deny list wins over everything, then
     * an API result, then the boss tag or visible boss info, then the elite tag, then the
     * compatibility result. Players become PLAYER only when func_71219_W is true for the server
     * and they pass the creative, spectator, team and party checks. Everything else is null.
     */
    private static LimitBreakerRules.TargetType classify(ServerPlayerEntity player,
            LivingEntity target) {
        if (LimitBreakerCompatibility.isDenied(target)) {
            return null;
        }
        LimitBreakerRules.TargetType compatible = LimitBreakerCompatibility.classify(player, target);
        LimitBreakerRules.TargetType integrated = LimitBreakerApi.classify(player, target);
        if (integrated != null) {
            return integrated;
        }
        if (!(target instanceof ServerPlayerEntity)
                && (target.func_200600_R().func_220341_a(LevelingTags.BOSSES) || bossInfo(target) != null)) {
            return LimitBreakerRules.TargetType.BOSS;
        }
        if (!(target instanceof ServerPlayerEntity)
                && target.func_200600_R().func_220341_a(LevelingTags.LIMIT_BREAKER_ELITES)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        if (compatible != null) {
            return compatible;
        }
        if (target instanceof ServerPlayerEntity) {
            ServerPlayerEntity other = (ServerPlayerEntity) target;
            if (player.func_184102_h() != null && player.func_184102_h()
                    .func_71219_W()
                    && !other.func_184812_l_() && !other.func_175149_v()
                    && !player.func_184191_r(other)
                    && !PartyIntegration.arePartyMembers(player, other)) {
                return LimitBreakerRules.TargetType.PLAYER;
            }
            return null;
        }
        return null;
    }

    /**
     * Decides whether a hit can trigger an offer.
     */
    private static boolean validHostileDamage(ServerPlayerEntity player, LivingEntity attacker,
            DamageSource source) {
        // Self damage, DamageSource.field_76380_i and "genericKill" never trigger an offer. A
        // player attacker must classify as PLAYER, and owned entities are rejected outright.
        if (attacker == player || source == DamageSource.field_76380_i
                || "genericKill".equals(source.func_76355_l())) {
            return false;
        }
        if (attacker instanceof ServerPlayerEntity
                && classify(player, attacker) != LimitBreakerRules.TargetType.PLAYER) {
            return false;
        }
        if (OwnedEntityDetector.isOwned(attacker)) {
            return false;
        }
        // Otherwise any classified attacker, a mob currently aiming at this player, a
        // MonsterEntity, or an entity with the aggressive-neutral tag qualifies.
        if (classify(player, attacker) != null) {
            return true;
        }
        if (attacker instanceof MobEntity && ((MobEntity) attacker).func_70638_az() == player) {
            return true;
        }
        return attacker instanceof MonsterEntity
                || attacker.func_200600_R().func_220341_a(LevelingTags.AGGRESSIVE_NEUTRAL);
    }

    /**
     * Returns the source entity when it is living, otherwise the living shooter of a projectile,
     * otherwise a living direct entity, or null.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        Entity owner = source.func_76346_g();
        if (owner instanceof LivingEntity) {
            return (LivingEntity) owner;
        }
        Entity direct = source.func_76364_f();
        if (direct instanceof ProjectileEntity) {
            Entity projectileOwner = ((ProjectileEntity) direct).func_234616_v_();
            if (projectileOwner instanceof LivingEntity) {
                return (LivingEntity) projectileOwner;
            }
        }
        return direct instanceof LivingEntity ? (LivingEntity) direct : null;
    }

    /**
     * Damage matching these tests bypasses the final and ailment reductions and the shield in
     * onFinalDamage.
     */
    private static boolean unavoidable(DamageSource source, ServerPlayerEntity player) {
        return source == DamageSource.field_76380_i || "genericKill".equals(source.func_76355_l())
                || LimitBreakerApi.bypasses(source, player);
    }

    /**
     * Counts as an ailment when the ailment context marks the current tick, when func_82725_o is
     * true, or when the id is one of the three listed.
     */
    private static boolean harmfulEffect(DamageSource source, LivingEntity victim) {
        String id = source.func_76355_l();
        return AilmentDamageContext.isHarmfulTick(victim)
                || source.func_82725_o() || "dragonBreath".equals(id) || "wither".equals(id)
                || "poison".equals(id);
    }

    /**
     * Returns the Limit Breaker passive level the player may use, or 0. It is 0 when passives or
     * this passive are disabled, when the passive level is not positive, when the player level is
     * below the configured requirement, or when the effective luck rank is below requiredRank for
     * that level.
     */
    private static int activeLevel(ServerPlayerEntity player, PlayerProgressData data) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled("solslevelingsystem:luck/limit_breaker")) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel("solslevelingsystem:luck/limit_breaker");
        if (level <= 0 || data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(
                "solslevelingsystem:luck/limit_breaker", level)) return 0;
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck") >= LimitBreakerRules.requiredRank(level)
                ? level : 0;
    }

    /**
     * Records one hit into the player's combat memory. A stale entry is replaced with a fresh
     * Interaction, so damage from an old fight is not carried into a new one. maxHealth and
     * distance are refreshed on every hit, and CANDIDATE_ORDER reads them.
     */
    private static void remember(ServerPlayerEntity player, LivingEntity target, double damage,
            boolean incoming) {
        Map<UUID, Interaction> entries = COMBAT.computeIfAbsent(player.func_110124_au(),
                ignored -> new LinkedHashMap<UUID, Interaction>());
        long tick = player.field_70170_p.func_82737_E();
        Interaction value = entries.get(target.func_110124_au());
        if (value == null || !value.recent(tick)) {
            value = new Interaction();
            entries.put(target.func_110124_au(), value);
        }
        value.record(tick, damage, incoming);
        value.maxHealth = target.func_110138_aP();
        value.distanceSquared = player.func_70068_e(target);
        // Keep at most 32 tracked targets, dropping the oldest first.
        while (entries.size() > 32) {
            // Putting a fresh Interaction under an existing key keeps that key's original position
            // in the LinkedHashMap, so "oldest" means first inserted, not least recently hit.
            Iterator<UUID> iterator = entries.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Returns null when the player has no combat memory or has never exchanged damage with the
     * target.
     */
    private static Interaction interaction(ServerPlayerEntity player, LivingEntity target) {
        Map<UUID, Interaction> entries = COMBAT.get(player.func_110124_au());
        return entries == null ? null : entries.get(target.func_110124_au());
    }

    /**
     * recent also prunes each entry's damage windows, so this pass both trims and evicts. The
     * outer entry is removed once empty, so COMBAT only holds players who are in combat.
     */
    private static void cleanupCombat(ServerPlayerEntity player, long tick) {
        Map<UUID, Interaction> entries = COMBAT.get(player.func_110124_au());
        if (entries == null) return;
        entries.entrySet().removeIf(entry -> !entry.getValue().recent(tick));
        if (entries.isEmpty()) COMBAT.remove(player.func_110124_au());
    }

    /**
     * Looks the id up in every world on the server and returns the first living match. A
     * non-living entity with the id is skipped, and a null player, id or server gives null.
     */
    private static LivingEntity findTarget(ServerPlayerEntity player, UUID id) {
        if (player == null || id == null || player.func_184102_h() == null) return null;
        for (ServerWorld world : player.func_184102_h().func_212370_w()) {
            Entity entity = world.func_217461_a(id);
            if (entity instanceof LivingEntity) return (LivingEntity) entity;
        }
        return null;
    }

    /**
     * With movementBonus 0.2 the owner's speed is multiplied by 1.2 while active and 1.1 during
     * afterglow. A crash multiplies it by 0.85. Both modifiers can stack, and a zero amount
     * removes the modifier.
     */
    private static void reconcileOwnerAttributes(ServerPlayerEntity player,
            LimitBreakerSavedState state, long now) {
        double speed = state.isActive()
                ? LimitBreakerRules.movementBonus(state.getPassiveLevel())
                : state.getAfterglowUntilMillis() > now
                ? LimitBreakerRules.movementBonus(state.getPassiveLevel()) * 0.5D : 0.0D;
        replace(player.func_110148_a(Attributes.field_233821_d_), OWNER_SPEED,
                "Sol leveling All In speed", speed);
        replace(player.func_110148_a(Attributes.field_233821_d_), CRASH_SPEED,
                "Sol leveling Limit Crash speed", state.getCrashUntilMillis() > now ? -0.15D : 0.0D);
    }

    /**
     * Passing 0 makes replace remove the modifier without adding a new one.
     */
    private static void removeOwnerAttributes(ServerPlayerEntity player) {
        replace(player.func_110148_a(Attributes.field_233821_d_), OWNER_SPEED, "", 0.0D);
        replace(player.func_110148_a(Attributes.field_233821_d_), CRASH_SPEED, "", 0.0D);
    }

    /**
     * Adds 10% speed as MULTIPLY_TOTAL and a flat 0.25 knockback as ADDITION, chosen in replace by
     * the ELITE_KNOCKBACK id.
     */
    private static void applyEliteAttributes(LivingEntity target) {
        replace(target.func_110148_a(Attributes.field_233821_d_), ELITE_SPEED,
                "Sol leveling Limit Defiance speed", 0.10D);
        replace(target.func_110148_a(Attributes.field_233820_c_), ELITE_KNOCKBACK,
                "Sol leveling Limit Defiance knockback", 0.25D);
    }

    /**
     * The modifiers stay while any online player still has an active ELITE session on this target.
     * Callers clear their own session first, so it does not keep the modifiers alive.
     */
    private static void removeEliteAttributesIfUnused(LivingEntity target) {
        if (target == null) return;
        if (target.func_184102_h() != null) {
            for (ServerPlayerEntity owner : target.func_184102_h().func_184103_al().func_181057_v()) {
                LimitBreakerSavedState active = LevelingService.INSTANCE.data(owner)
                        .map(PlayerProgressData::limitBreaker).orElse(null);
                if (active != null && active.isActive()
                        && target.func_110124_au().equals(active.getTargetId())
                        && active.getTargetType() == LimitBreakerRules.TargetType.ELITE) return;
            }
        }
        replace(target.func_110148_a(Attributes.field_233821_d_), ELITE_SPEED, "", 0.0D);
        replace(target.func_110148_a(Attributes.field_233820_c_), ELITE_KNOCKBACK, "", 0.0D);
    }

    /**
     * Removes any modifier with this id, then adds a new one only if the amount is not effectively
     * zero, within 1e-7. The id alone picks the operation.
     */
    private static void replace(ModifiableAttributeInstance instance, UUID id, String name,
            double amount) {
        if (instance == null) return;
        AttributeModifier old = instance.func_111127_a(id);
        if (old != null) instance.func_111124_b(old);
        if (Math.abs(amount) > 0.0000001D) {
            instance.func_233767_b_(new AttributeModifier(id, name, amount,
                    id.equals(ELITE_KNOCKBACK) ? AttributeModifier.Operation.ADDITION
                            : AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeOneHarmfulEffect(ServerPlayerEntity player) {
        // At most one effect is removed. The listed effects are tried in order first, and only if
        // none is present is the first active effect removed for which func_188408_i is false.
        Effect[] priority = new Effect[] {Effects.field_82731_v, Effects.field_76436_u, Effects.field_76437_t,
                Effects.field_76421_d, Effects.field_76419_f};
        for (Effect effect : priority) {
            if (player.func_70644_a(effect)) {
                player.func_195063_d(effect);
                return;
            }
        }
        for (EffectInstance effect : player.func_70651_bq()) {
            if (!effect.func_188419_a().func_188408_i()) {
                player.func_195063_d(effect.func_188419_a());
                return;
            }
        }
    }

    /**
     * Equipment-weighted random pick. Stacks for which func_77984_f is true weigh the configured
     * equipment weight, and all others weigh 1.
     */
    private static ItemEntity weightedCandidate(List<ItemEntity> candidates,
            ServerPlayerEntity player) {
        double total = 0.0D;
        for (ItemEntity item : candidates) {
            total += item.func_92059_d().func_77984_f()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0D;
        }
        // With weights 3 then 1, the total is 4. A roll of 2.5 gives 2.5 - 3 = -0.5, so the first
        // item is returned. The final fallback covers rounding that leaves the roll just above
        // zero.
        double roll = player.func_70681_au().nextDouble() * total;
        for (ItemEntity item : candidates) {
            roll -= item.func_92059_d().func_77984_f()
                    ? LevelingCommonConfig.LIMIT_BREAKER_EQUIPMENT_WEIGHT.get() : 1.0D;
            if (roll <= 0.0D) return item;
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Finds the first ServerBossInfo-typed field in the entity's class hierarchy, starting from
     * its own class, and caches the result per class. Info is returned only when func_201359_g is
     * true. Read errors give null rather than failing classification.
     */
    private static ServerBossInfo bossInfo(LivingEntity entity) {
        Object cached = BOSS_FIELDS.computeIfAbsent(entity.getClass(), type -> {
            for (Class<?> current = type; current != null && current != Object.class;
                    current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (ServerBossInfo.class.isAssignableFrom(field.getType())) {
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
        if (!(cached instanceof Field)) return null;
        try {
            ServerBossInfo info = (ServerBossInfo) ((Field) cached).get(entity);
            return info != null && info.func_201359_g() ? info : null;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Sends one state snapshot. The mode is chosen in order: offered, active, crash, afterglow,
     * cooldown, ready.
     */
    private static void sync(ServerPlayerEntity player, PlayerProgressData data) {
        Offer offer = OFFERS.get(player.func_110124_au());
        LimitBreakerSavedState state = data.limitBreaker();
        int level = 0;
        int entityId = -1;
        int remaining = 0;
        int total = 0;
        int hold = 0;
        UUID targetId = null;
        String targetName = "";
        String type = "";
        double shield = 0.0D;
        double contribution = 0.0D;
        long now = System.currentTimeMillis();
        long nonce = 0L;
        String mode;
        if (offer != null) {
            mode = "offered";
            level = offer.level;
            entityId = offer.entityId;
            // Offer time is the world time left until expiresAtTick, clamped at zero, out of 100.
            remaining = (int) Math.max(0L, offer.expiresAtTick - player.field_70170_p.func_82737_E());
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
                entityId = target.func_145782_y();
                targetName = target.func_145748_c_().getString();
            }
            // Contribution is the owner's share of all recorded target damage, or 0 before any
            // damage is recorded.
            contribution = state.getTotalTargetDamage() <= 0.0D ? 0.0D
                    : state.getDamageDealt() / state.getTotalTargetDamage();
        } else if (state.getCrashUntilMillis() > now) {
            mode = "crash";
            // Millisecond deadlines are rounded up to ticks of 50 ms: 120 ms left gives (120 + 49)
            // / 50 = 3.
            remaining = (int) ((state.getCrashUntilMillis() - now + 49L) / 50L);
        } else if (state.getAfterglowUntilMillis() > now) {
            mode = "afterglow";
            remaining = (int) ((state.getAfterglowUntilMillis() - now + 49L) / 50L);
        } else if (state.getCooldownUntilMillis() > now) {
            mode = "cooldown";
            // The cooldown tick count is capped at Integer.MAX_VALUE before the narrowing cast.
            remaining = (int) Math.min(Integer.MAX_VALUE,
                    (state.getCooldownUntilMillis() - now + 49L) / 50L);
        } else {
            mode = "ready";
        }
        LevelingNetwork.sendLimitState(player, mode, nonce, level, entityId, targetId,
                targetName, type, remaining, total, hold, shield, contribution);
    }

    /**
     * Sorts the best candidate first: higher type priority, then more recent incoming hit, then
     * mob aiming at the player, then more recent outgoing hit, then higher score, then nearer,
     * then larger maxHealth. Ascending UUID is the last tiebreak, so the order is total and the
     * same every time.
     */
    private static final Comparator<Candidate> CANDIDATE_ORDER = (left, right) -> {
        int compare = Integer.compare(priority(right.type), priority(left.type));
        if (compare != 0) return compare;
        compare = Long.compare(right.interaction.lastIncomingTick, left.interaction.lastIncomingTick);
        if (compare != 0) return compare;
        compare = Boolean.compare(right.targetingPlayer, left.targetingPlayer);
        if (compare != 0) return compare;
        compare = Long.compare(right.interaction.lastOutgoingTick, left.interaction.lastOutgoingTick);
        if (compare != 0) return compare;
        compare = Double.compare(right.interaction.score(), left.interaction.score());
        if (compare != 0) return compare;
        compare = Double.compare(left.interaction.distanceSquared, right.interaction.distanceSquared);
        if (compare != 0) return compare;
        compare = Double.compare(right.interaction.maxHealth, left.interaction.maxHealth);
        if (compare != 0) return compare;
        return left.entity.func_110124_au().compareTo(right.entity.func_110124_au());
    };

    /**
     * BOSS ranks 3 and ELITE 2. PLAYER and any other type rank 1.
     */
    private static int priority(LimitBreakerRules.TargetType type) {
        return type == LimitBreakerRules.TargetType.BOSS ? 3
                : type == LimitBreakerRules.TargetType.ELITE ? 2 : 1;
    }

    /**
     * A pending offer.
     */
    private static final class Offer {
        final long nonce;
        final UUID targetId;
        final int entityId;
        final String targetName;
        final LimitBreakerRules.TargetType type;
        final int level;
        /**
         * Offer expiry in world time, checked in tickOffer.
         */
        final long expiresAtTick;
        /**
         * released gates hold counting. inputPressed mirrors the last client report, and holdTicks
         * counts consecutive qualifying ticks toward 25.
         */
        boolean released;
        boolean inputPressed;
        int holdTicks;

        Offer(long nonce, UUID targetId, int entityId, String targetName,
                LimitBreakerRules.TargetType type, int level, long expiresAtTick,
                boolean alreadySneaking) {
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
     * Damage exchanged with one target over a sliding window of 240 ticks. The last-tick fields
     * stay Long.MIN_VALUE until the first hit in that direction.
     */
    private static final class Interaction {
        long lastIncomingTick = Long.MIN_VALUE;
        long lastOutgoingTick = Long.MIN_VALUE;
        double incomingDamage;
        double outgoingDamage;
        double distanceSquared;
        double maxHealth;
        final Deque<TimedDamage> incoming = new ArrayDeque<TimedDamage>();
        final Deque<TimedDamage> outgoing = new ArrayDeque<TimedDamage>();

        /**
         * Hits on the same tick merge into one entry, so hits of 3 and 4 become a single 7.
         * Negative damage is stored as 0.
         */
        void record(long tick, double damage, boolean received) {
            prune(tick);
            Deque<TimedDamage> values = received ? incoming : outgoing;
            TimedDamage last = values.peekLast();
            if (last != null && last.tick == tick) last.damage += Math.max(0.0D, damage);
            else values.addLast(new TimedDamage(tick, Math.max(0.0D, damage)));
            if (received) {
                lastIncomingTick = tick;
            } else {
                lastOutgoingTick = tick;
            }
            recalculate();
        }

        void prune(long tick) {
            // At tick 1000 the cutoff is 760. Entries before 760 are dropped, and one at exactly
            // 760 is kept.
            long cutoff = tick - 240L;
            while (!this.incoming.isEmpty() && this.incoming.peekFirst().tick < cutoff) {
                this.incoming.removeFirst();
            }
            while (!this.outgoing.isEmpty() && this.outgoing.peekFirst().tick < cutoff) {
                this.outgoing.removeFirst();
            }
            recalculate();
        }

        void recalculate() {
            // Totals are recomputed from the deques in full, so they always equal the sum of the
            // entries still in the window.
            incomingDamage = total(this.incoming);
            outgoingDamage = total(this.outgoing);
        }

        private static double total(Deque<TimedDamage> values) {
            double result = 0.0D;
            for (TimedDamage value : values) result += value.damage;
            return result;
        }

        /**
         * Recency is judged from the later of the last incoming and outgoing ticks, so a hit in
         * either direction keeps the entry alive.
         */
        boolean recent(long tick) {
            prune(tick);
            long latest = Math.max(lastIncomingTick, lastOutgoingTick);
            return LimitBreakerRules.isRecentCombatInteraction(latest, tick);
        }

        /**
         * Incoming damage weighs more than outgoing: 4 incoming and 5 outgoing score 12 + 10 = 22.
         */
        double score() {
            return incomingDamage * 3.0D + outgoingDamage * 2.0D;
        }
    }

    private static final class TimedDamage {
        final long tick;
        /**
         * Left mutable so that record can merge hits on the same tick into one entry.
         */
        double damage;

        TimedDamage(long tick, double damage) {
            this.tick = tick;
            this.damage = damage;
        }
    }

    /**
     * A ranked target option for selectTarget. targetingPlayer records whether the mob was aiming
     * at the player when it was collected.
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
     * A leftover defiance bonus from one failed target, valid until untilMillis.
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
