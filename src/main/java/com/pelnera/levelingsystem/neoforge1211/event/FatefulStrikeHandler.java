/*
 * Rolls a luck passive outcome for a player's direct hits and rescales the damage as Fortunate or
 * Bad Luck. For melee, onCriticalHit rolls first and stores a PendingRoll under the attacker's
 * UUID, and enforceCriticalOutcome repeats the crit override at the lowest priority.
 * prepareDirectHit then uses that roll if it matches, or rolls fresh, and parks a HitContext for
 * that damage event. finishDirectHit removes it and rewrites the amount. Tick and logout listeners
 * drop rolls that were never used.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules.FatefulOutcome;
import com.pelnera.levelingsystem.neoforge1211.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Rolls Fateful Strike for direct player hits and applies the Fortunate or Bad Luck outcome
 * in LivingIncomingDamageEvent.
 */
public final class FatefulStrikeHandler {
    /**
     * Holds at most one roll per attacker, since a new roll overwrites the old one. Entries leave
     * through prepareDirectHit, the tick pruning or logout.
     */
    private static final Map<UUID, PendingRoll> MELEE_ROLLS = new ConcurrentHashMap<>();
    /**
     * Keyed by event identity rather than equals, so damage events nested on the same thread each
     * keep their own context between the HIGHEST and LOWEST listeners.
     */
    private static final ThreadLocal<IdentityHashMap<LivingIncomingDamageEvent, HitContext>> ACTIVE_HITS =
            new ThreadLocal<IdentityHashMap<LivingIncomingDamageEvent, HitContext>>() {
                @Override
                protected IdentityHashMap<LivingIncomingDamageEvent, HitContext> initialValue() {
                    return new IdentityHashMap<>();
                }
            };

    private FatefulStrikeHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !(event.getTarget() instanceof LivingEntity)) {
            return;
        }

        ServerPlayer player = (ServerPlayer)event.getEntity();
        LivingEntity target = (LivingEntity)event.getTarget();
        // A result of zero means the passive is unavailable, so no roll is stored and vanilla crit
        // handling is left as it is.
        int level = activeLevel(player);
        if (level <= 0 || target == player || target.level().isClientSide) {
            return;
        }

        // The roll is stored with the current game time and level so the damage event that follows
        // can reuse exactly this outcome.
        FatefulOutcome outcome = LuckPassiveRules.rollFatefulStrike(level, player.getRandom().nextDouble());
        MELEE_ROLLS.put(player.getUUID(), new PendingRoll(
                target.getUUID(),
                player.level().getGameTime(),
                level,
                outcome
        ));

        // A non-normal outcome replaces the vanilla critical hit.
        if (outcome != FatefulOutcome.NORMAL) {
            event.setDamageMultiplier(1.0F);
            event.setCriticalHit(false);
        }
    }

    /**
     * Runs last so that any listener which turned the crit back on in between is overridden again.
     * It only reads the roll, because prepareDirectHit is the step that removes it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void enforceCriticalOutcome(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        PendingRoll pending = MELEE_ROLLS.get(event.getEntity().getUUID());
        if (pending != null
                && pending.target.equals(event.getTarget().getUUID())
                && pending.outcome != FatefulOutcome.NORMAL) {
            event.setDamageMultiplier(1.0F);
            event.setCriticalHit(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void prepareDirectHit(LivingIncomingDamageEvent event) {
        // Canceled or zero-damage events and indirect sources get no context, so finishDirectHit
        // skips them.
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || event.getEntity().level().isClientSide
                || !(event.getSource().getEntity() instanceof ServerPlayer)
                || !isDirectHit(event.getSource())) {
            return;
        }

        ServerPlayer player = (ServerPlayer)event.getSource().getEntity();
        if (event.getEntity() == player) {
            return;
        }

        int level = activeLevel(player);
        if (level <= 0) {
            return;
        }

        // The roll is always removed, so one melee roll affects at most one damage event, and a
        // roll for a different target is discarded. The window accepts a roll from this tick or
        // the one before. Example: a roll at tick 100 is used by damage at 100 or 101, while
        // damage at 102 rolls anew.
        PendingRoll pending = MELEE_ROLLS.remove(player.getUUID());
        long gameTime = player.level().getGameTime();
        FatefulOutcome outcome;
        if (pending != null
                && pending.target.equals(event.getEntity().getUUID())
                && pending.gameTime >= gameTime - 1L
                && pending.gameTime <= gameTime) {
            // The level from the crit-time roll is kept so the multiplier matches the outcome that
            // was rolled.
            level = pending.level;
            outcome = pending.outcome;
        } else {
            // Hits with no matching melee roll, such as projectile hits, roll here.
            outcome = LuckPassiveRules.rollFatefulStrike(level, player.getRandom().nextDouble());
        }

        HitContext context = new HitContext(event, player, event.getEntity(), level, outcome);
        ACTIVE_HITS.get().put(event, context);
        // Drop any recent relic crit state before a non-normal outcome is applied.
        if (outcome != FatefulOutcome.NORMAL) {
            // Recent relic crit state is cleared now so it cannot stack with the outcome applied
            // at LOWEST.
            SolsRelicCritBridge.clearRecent(player);
        }
    }

    /**
     * Whether the relic critical should be suppressed for this event, i.e. the active hit
     * has a non-normal Fateful Strike outcome.
     */
    public static boolean suppressRelicCritical(LivingIncomingDamageEvent event) {
        // This returns a meaningful value only while the event is between prepareDirectHit and
        // finishDirectHit on this thread.
        HitContext context = ACTIVE_HITS.get().get(event);
        return context != null && context.outcome != FatefulOutcome.NORMAL;
    }

    /**
     * Receiving canceled events ensures the context is always removed, so the thread-local map
     * cannot keep stale events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finishDirectHit(LivingIncomingDamageEvent event) {
        IdentityHashMap<LivingIncomingDamageEvent, HitContext> active = ACTIVE_HITS.get();
        HitContext context = active.remove(event);
        if (active.isEmpty()) {
            // Dropping the empty map clears the thread's value. The next get() builds a new map
            // through initialValue.
            ACTIVE_HITS.remove();
        }
        if (context == null) {
            return;
        }

        // Canceled, zero-amount or NORMAL hits keep whatever amount other listeners set.
        if (event.isCanceled() || event.getAmount() <= 0.0F || context.outcome == FatefulOutcome.NORMAL) {
            return;
        }

        // The base for scaling comes from the relic bridge, which is given the current event
        // amount.
        float base = SolsRelicCritBridge.consumeUnexpectedOriginal(context.player, event.getAmount());
        if (context.outcome == FatefulOutcome.FORTUNATE) {
            SolsRelicCritBridge.CritStats stats = SolsRelicCritBridge.stats(context.player);
            // With relic stats, the multiplier is the relic multiplier plus the level's relic
            // bonus. Without them, it is the standalone Fateful Strike multiplier.
            double multiplier = stats == null
                    ? LuckPassiveRules.fatefulStrikeMultiplier(context.level)
                    : stats.multiplier + LuckPassiveRules.fatefulRelicBonus(context.level);
            float result = safeDamage(base, multiplier);
            event.setAmount(result);
            SolsRelicCritBridge.publishFortunate(context.player, stats, multiplier, base, result);
            playFortunate(context);
        } else {
            // Bad Luck scales the base down and clears relic crit state, so no relic crit is
            // reported for this hit.
            event.setAmount(safeDamage(base, LuckPassiveRules.badLuckMultiplier(context.level)));
            SolsRelicCritBridge.clearRecent(context.player);
            playBadLuck(context);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        PendingRoll pending = MELEE_ROLLS.get(event.getEntity().getUUID());
        // This uses the same one-tick window as prepareDirectHit. A roll from tick 100 is pruned
        // once the game time reaches 102. The two-argument remove leaves alone a newer roll that
        // replaced this one.
        if (pending != null && pending.gameTime < event.getEntity().level().getGameTime() - 1L) {
            MELEE_ROLLS.remove(event.getEntity().getUUID(), pending);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears any roll left behind so the map does not keep entries for players who have logged
        // out.
        MELEE_ROLLS.remove(event.getEntity().getUUID());
    }

    private static boolean isDirectHit(DamageSource source) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // A null direct entity excludes damage that has no hitting entity.
        if (!(attacker instanceof ServerPlayer) || direct == null) {
            return false;
        }

        // Thorns and damage-over-time sources are not treated as direct hits.
        String id = source.getMsgId().toLowerCase(Locale.ROOT);
        return !DamageSourceCompat.explosion(source)
                && !DamageSourceCompat.fire(source)
                && !DamageSourceCompat.magic(source)
                && !id.contains("thorns")
                && !id.contains("poison")
                && !id.contains("wither")
                && !id.contains("bleed")
                && !id.contains("indirectmagic");
    }

    /**
     * Returns the passive level only when player data exists, passives are enabled, luck is not
     * suppressed, the passive is switched on, the player level meets the configured requirement
     * and the luck aptitude rank is high enough. Otherwise it returns 0.
     */
    private static int activeLevel(ServerPlayer player) {
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()
                || !LevelingCommonConfig.PASSIVES_ENABLED.get()
                || LimitBreakerHandler.isLuckSuppressed(player)) {
            return 0;
        }

        PlayerProgressData data = optional.get();
        String id = "solslevelingsystem:luck/fateful_strike";
        if (!data.isAptitudePassiveEnabled(id)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0 || data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        // The rank check uses the effective allocation, which is limited by the aptitude cap and
        // the earned entitlement, rather than the raw allocation.
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement()
        );
        return allocation.rank("solslevelingsystem:luck") >= LuckPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Negative inputs count as zero and the product is capped at Float.MAX_VALUE. Example: base 8
     * with multiplier 1.5 gives 12, and base -3 gives 0.
     */
    private static float safeDamage(float base, double multiplier) {
        double result = Math.max(0.0D, base) * Math.max(0.0D, multiplier);
        return (float)Math.min(Float.MAX_VALUE, result);
    }

    /**
     * Adds vanilla crit feedback on the target, a crit sound and a burst of 12 crit particles. The
     * null player argument means the sound is not excluded for anyone nearby.
     */
    private static void playFortunate(HitContext context) {
        context.player.crit(context.target);
        context.player.level().playSound(
                null,
                context.target.getX(),
                context.target.getY(),
                context.target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS,
                0.9F,
                1.12F
        );
        // sendParticles exists only on ServerLevel, so other level types get only the sound.
        if (context.target.level() instanceof ServerLevel) {
            ((ServerLevel)context.target.level()).sendParticles(
                    ParticleTypes.CRIT,
                    context.target.getX(),
                    context.target.getY(0.55D),
                    context.target.getZ(),
                    12,
                    context.target.getBbWidth() * 0.35D,
                    context.target.getBbHeight() * 0.25D,
                    context.target.getBbWidth() * 0.35D,
                    0.22D
            );
        }
    }

    /**
     * Plays a quiet, low-pitched shield-break sound and a little smoke in place of crit effects.
     */
    private static void playBadLuck(HitContext context) {
        context.player.level().playSound(
                null,
                context.target.getX(),
                context.target.getY(),
                context.target.getZ(),
                SoundEvents.SHIELD_BREAK,
                SoundSource.PLAYERS,
                0.35F,
                0.55F
        );
        if (context.target.level() instanceof ServerLevel) {
            ((ServerLevel)context.target.level()).sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    context.target.getX(),
                    context.target.getY(0.55D),
                    context.target.getZ(),
                    5,
                    context.target.getBbWidth() * 0.2D,
                    context.target.getBbHeight() * 0.15D,
                    context.target.getBbWidth() * 0.2D,
                    0.015D
            );
        }
    }

    /**
     * Stores a melee roll from the crit event so it can be matched to that hit's damage event.
     */
    private static final class PendingRoll {
        final UUID target;
        final long gameTime;
        final int level;
        final FatefulOutcome outcome;

        PendingRoll(UUID target, long gameTime, int level, FatefulOutcome outcome) {
            this.target = target;
            this.gameTime = gameTime;
            this.level = level;
            this.outcome = outcome;
        }
    }

    /**
     * Carries a roll through one damage event, from prepareDirectHit to finishDirectHit.
     */
    private static final class HitContext {
        final LivingIncomingDamageEvent event;
        final ServerPlayer player;
        final LivingEntity target;
        final int level;
        final FatefulOutcome outcome;

        HitContext(LivingIncomingDamageEvent event, ServerPlayer player, LivingEntity target, int level, FatefulOutcome outcome) {
            this.event = event;
            this.player = player;
            this.target = target;
            this.level = level;
            this.outcome = outcome;
        }
    }
}
