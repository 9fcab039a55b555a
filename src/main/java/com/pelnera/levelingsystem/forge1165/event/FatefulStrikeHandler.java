/*
 * Rolls a luck-based fateful-strike outcome for a player's direct hits and rescales the damage to
 * match. A highest-priority critical-hit listener makes the roll and stores it in MELEE_ROLLS
 * under the attacker's UUID. For any outcome other than NORMAL, it also turns off the vanilla
 * critical, and a lowest-priority listener enforces that again. The highest-priority hurt listener
 * takes that roll if it fits, or rolls fresh, and parks a HitContext for the event in a
 * thread-local map. The lowest-priority hurt listener removes the context and applies the
 * multiplier, sound and particles, while tick and logout events drop stale rolls.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.forge1165.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FatefulStrikeHandler {
    /**
     * Critical-time rolls waiting for the matching hurt event, one per attacker; a newer roll
     * replaces an older one. The map is concurrent because tick, logout and combat listeners all
     * touch it.
     */
    private static final Map<UUID, PendingRoll> MELEE_ROLLS = new ConcurrentHashMap<>();

    /**
     * Keyed by object identity, so each event instance finds its own context. An entry lives only
     * from prepareDirectHit to finishDirectHit of that same event on the same thread.
     */
    private static final ThreadLocal<IdentityHashMap<LivingHurtEvent, HitContext>> ACTIVE_HITS =
        ThreadLocal.withInitial(IdentityHashMap::new);

    private FatefulStrikeHandler() {
    }

    /**
     * Runs first so that later critical-hit listeners already see the vanilla critical turned off
     * for fateful outcomes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getTarget() instanceof LivingEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        LivingEntity target = (LivingEntity) event.getTarget();
        int level = activeLevel(player);
        // A level of 0 means the passive is inactive for this player; hits on oneself are ignored.
        if (level <= 0 || target == player || target.field_70170_p.field_72995_K) {
            return;
        }
        LuckPassiveRules.FatefulOutcome outcome = LuckPassiveRules.rollFatefulStrike(level, player.func_70681_au().nextDouble());
        // The roll is stored even when it is NORMAL, so the hurt listener reuses it instead of
        // rolling a second time for the same swing.
        MELEE_ROLLS.put(player.func_110124_au(), new PendingRoll(target.func_110124_au(), player.field_70170_p.func_82737_E(), level, outcome));
        if (outcome != LuckPassiveRules.FatefulOutcome.NORMAL) {
            // A modifier of 1.0 plus DENY stops the vanilla critical bonus from stacking on top of
            // the fateful multiplier.
            event.setDamageModifier(1.0F);
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void enforceCriticalOutcome(CriticalHitEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        PendingRoll pending = MELEE_ROLLS.get(event.getPlayer().func_110124_au());
        if (pending == null
            || !pending.target.equals(event.getTarget().func_110124_au())
            || pending.outcome == LuckPassiveRules.FatefulOutcome.NORMAL) {
            return;
        }
        event.setDamageModifier(1.0F);
        event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void prepareDirectHit(LivingHurtEvent event) {
        // Skips canceled or zero-damage hits, the world-flag case, non-player attackers, and
        // anything isDirectHit rejects.
        if (event.isCanceled() || event.getAmount() <= 0.0F || event.getEntityLiving().field_70170_p.field_72995_K
            || !(event.getSource().func_76346_g() instanceof ServerPlayerEntity)
            || !isDirectHit(event.getSource())) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getSource().func_76346_g();
        if (event.getEntityLiving() == player) {
            return;
        }
        int level = activeLevel(player);
        if (level <= 0) {
            return;
        }

        // Removing the roll means each critical roll is used by at most one hurt event.
        PendingRoll pending = MELEE_ROLLS.remove(player.func_110124_au());
        long gameTime = player.field_70170_p.func_82737_E();
        LuckPassiveRules.FatefulOutcome outcome;
        // A stored roll counts only for the same target and only if it is from this tick or the
        // previous one. At game time 100, rolls from 99 or 100 are reused, while one from 98 leads
        // to a fresh roll. The stored level wins over the current one.
        if (pending != null
            && pending.target.equals(event.getEntityLiving().func_110124_au())
            && pending.gameTime >= gameTime - 1L
            && pending.gameTime <= gameTime) {
            level = pending.level;
            outcome = pending.outcome;
        } else {
            outcome = LuckPassiveRules.rollFatefulStrike(level, player.func_70681_au().nextDouble());
        }
        HitContext context = new HitContext(event, player, event.getEntityLiving(), level, outcome);
        ACTIVE_HITS.get().put(event, context);
        if (outcome != LuckPassiveRules.FatefulOutcome.NORMAL) {
            // For a non-NORMAL outcome, the bridge's recent record for this player is dropped.
            SolsRelicCritBridge.clearRecent(player);
        }
    }

    /**
     * Lets other code ask whether a fateful outcome owns this hit. It is true only between the two
     * hurt listeners for this exact event object.
     */
    public static boolean suppressRelicCritical(LivingHurtEvent event) {
        HitContext context = ACTIVE_HITS.get().get(event);
        return context != null && context.outcome != LuckPassiveRules.FatefulOutcome.NORMAL;
    }

    /**
     * receiveCanceled is set so the context is removed even when the event was canceled; otherwise
     * the entry would stay in the thread-local map.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finishDirectHit(LivingHurtEvent event) {
        IdentityHashMap<LivingHurtEvent, HitContext> active = ACTIVE_HITS.get();
        HitContext context = active.remove(event);
        // The thread-local itself is discarded once no hits are in flight on this thread.
        if (active.isEmpty()) {
            ACTIVE_HITS.remove();
        }
        if (context == null || event.isCanceled() || event.getAmount() <= 0.0F
            || context.outcome == LuckPassiveRules.FatefulOutcome.NORMAL) {
            return;
        }

        // The bridge supplies the base damage to scale, starting from the current amount.
        float base = SolsRelicCritBridge.consumeUnexpectedOriginal(context.player, event.getAmount());
        if (context.outcome == LuckPassiveRules.FatefulOutcome.FORTUNATE) {
            SolsRelicCritBridge.CritStats stats = SolsRelicCritBridge.stats(context.player);
            // With no relic stats, the multiplier is the passive's own multiplier for the level.
            // With stats, it is the relic multiplier plus a level-based bonus.
            double multiplier = stats == null
                ? LuckPassiveRules.fatefulStrikeMultiplier(context.level)
                : stats.multiplier + LuckPassiveRules.fatefulRelicBonus(context.level);
            float result = safeDamage(base, multiplier);
            event.setAmount(result);
            SolsRelicCritBridge.publishFortunate(context.player, stats, multiplier, base, result);
            playFortunate(context);
        } else {
            // A bad-luck outcome scales damage by the bad-luck multiplier and clears the bridge's
            // recent record.
            event.setAmount(safeDamage(base, LuckPassiveRules.badLuckMultiplier(context.level)));
            SolsRelicCritBridge.clearRecent(context.player);
            playBadLuck(context);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players is checked, which gives one expiry pass per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        PendingRoll pending = MELEE_ROLLS.get(event.player.func_110124_au());
        // A roll older than the previous tick is dropped: at time 100, a roll from 98 goes and one
        // from 99 stays. The two-argument remove leaves alone a newer roll stored in the meantime.
        if (pending != null && pending.gameTime < event.player.field_70170_p.func_82737_E() - 1L) {
            MELEE_ROLLS.remove(event.player.func_110124_au(), pending);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops any unused roll so the map does not keep entries for players who left.
        MELEE_ROLLS.remove(event.getPlayer().func_110124_au());
    }

    /**
     * Accepts only player-caused damage with a non-null direct entity. Three source flag checks
     * must be false. The source id is lowercased with Locale.ROOT, so a mixed-case id such as
     * "Thorns" is still excluded by the substring tests.
     */
    private static boolean isDirectHit(DamageSource source) {
        Entity attacker = source.func_76346_g();
        Entity direct = source.func_76364_f();
        if (!(attacker instanceof ServerPlayerEntity) || direct == null) {
            return false;
        }
        String id = source.func_76355_l().toLowerCase(Locale.ROOT);
        return !source.func_94541_c()
            && !source.func_76347_k()
            && !source.func_82725_o()
            && !id.contains("thorns")
            && !id.contains("poison")
            && !id.contains("wither")
            && !id.contains("bleed")
            && !id.contains("indirectmagic");
    }

    /**
     * Returns the passive level only when every gate passes, and 0 otherwise. The gates are:
     * progress data exists, passives are enabled in config, and luck is not suppressed. The
     * passive must also be enabled with a level above 0. The player level must reach the config
     * requirement for that level. Finally, the effective luck aptitude rank, capped by the config
     * aptitude cap and the earned entitlement, must reach the required rank.
     */
    private static int activeLevel(ServerPlayerEntity player) {
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()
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
        if (level <= 0
            || data.playerLevel(LevelingCommonConfig.playerCap()) < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(
            data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:luck") >= LuckPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Negative inputs are clamped to 0, and the product is capped at Float.MAX_VALUE before
     * narrowing. For example, base 8 with multiplier 1.5 gives 12.
     */
    private static float safeDamage(float base, double multiplier) {
        double result = Math.max(0.0D, base) * Math.max(0.0D, multiplier);
        return (float) Math.min(Float.MAX_VALUE, result);
    }

    /**
     * Plays a louder, higher-pitched sound at the target. It also spawns 12 particles whose spread
     * scales with the target's width and height.
     */
    private static void playFortunate(HitContext context) {
        context.player.func_71009_b(context.target);
        context.player.field_70170_p.func_184148_a(
            null,
            context.target.func_226277_ct_(),
            context.target.func_226278_cu_(),
            context.target.func_226281_cx_(),
            SoundEvents.field_187718_dS,
            SoundCategory.PLAYERS,
            0.9F,
            1.12F);
        // Particles are spawned only when the target's world is a ServerWorld instance.
        if (context.target.field_70170_p instanceof ServerWorld) {
            ((ServerWorld) context.target.field_70170_p).func_195598_a(
                ParticleTypes.field_197614_g,
                context.target.func_226277_ct_(),
                context.target.func_226283_e_(0.55D),
                context.target.func_226281_cx_(),
                12,
                context.target.func_213311_cf() * 0.35D,
                context.target.func_213302_cg() * 0.25D,
                context.target.func_213311_cf() * 0.35D,
                0.22D);
        }
    }

    /**
     * Plays a quieter, lower-pitched sound and spawns 5 tightly spread particles with a small
     * speed.
     */
    private static void playBadLuck(HitContext context) {
        context.player.field_70170_p.func_184148_a(
            null,
            context.target.func_226277_ct_(),
            context.target.func_226278_cu_(),
            context.target.func_226281_cx_(),
            SoundEvents.field_187769_eM,
            SoundCategory.PLAYERS,
            0.35F,
            0.55F);
        if (context.target.field_70170_p instanceof ServerWorld) {
            ((ServerWorld) context.target.field_70170_p).func_195598_a(
                ParticleTypes.field_197594_E,
                context.target.func_226277_ct_(),
                context.target.func_226283_e_(0.55D),
                context.target.func_226281_cx_(),
                5,
                context.target.func_213311_cf() * 0.2D,
                context.target.func_213302_cg() * 0.15D,
                context.target.func_213311_cf() * 0.2D,
                0.015D);
        }
    }

    /**
     * Immutable snapshot of one critical-time roll. It holds the target UUID and game time for the
     * freshness check, plus the level and outcome to reuse.
     */
    private static final class PendingRoll {
        final UUID target;
        final long gameTime;
        final int level;
        final LuckPassiveRules.FatefulOutcome outcome;

        PendingRoll(UUID target, long gameTime, int level, LuckPassiveRules.FatefulOutcome outcome) {
            this.target = target;
            this.gameTime = gameTime;
            this.level = level;
            this.outcome = outcome;
        }
    }

    /**
     * Per-event data carried from the first hurt listener to the last, including the level and
     * outcome that finishDirectHit applies.
     */
    private static final class HitContext {
        final LivingHurtEvent event;
        final ServerPlayerEntity player;
        final LivingEntity target;
        final int level;
        final LuckPassiveRules.FatefulOutcome outcome;

        HitContext(
            LivingHurtEvent event,
            ServerPlayerEntity player,
            LivingEntity target,
            int level,
            LuckPassiveRules.FatefulOutcome outcome
        ) {
            this.event = event;
            this.player = player;
            this.target = target;
            this.level = level;
            this.outcome = outcome;
        }
    }
}
