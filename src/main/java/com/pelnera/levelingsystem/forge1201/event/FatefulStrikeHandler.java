/*
 * Rolls a luck passive outcome for each direct hit by a server player and rewrites the damage for
 * fortunate or bad-luck outcomes. For melee, the HIGHEST critical-hit listener rolls and stores a
 * PendingRoll keyed by the attacker, denying the vanilla critical for any non-normal outcome. A
 * LOWEST listener then re-applies that denial. The HIGHEST hurt listener reuses that roll if it
 * matches the target and is at most one tick old, otherwise it rolls fresh. It then stores a
 * HitContext in a thread-local map keyed by the event object. The LOWEST hurt listener removes the
 * context and scales the damage, and stale rolls expire on player tick or logout.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.forge1201.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FatefulStrikeHandler {
	/**
	 * Holds at most one roll per attacker; a newer critical-hit event overwrites the older roll.
	 */
	private static final Map<UUID, PendingRoll> MELEE_ROLLS = new ConcurrentHashMap<>();
	/**
	 * Keyed by event identity, so nested hurt events on the same thread each keep their own
	 * context between the HIGHEST and LOWEST listeners.
	 */
	private static final ThreadLocal<IdentityHashMap<LivingHurtEvent, HitContext>>
		ACTIVE_HITS = new ThreadLocal<IdentityHashMap<LivingHurtEvent, HitContext>>() {
			@Override
			protected IdentityHashMap<LivingHurtEvent, HitContext> initialValue() {
				return new IdentityHashMap<>();
			}
		};

	private FatefulStrikeHandler() { }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCriticalHit(CriticalHitEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer) || !(event.getTarget() instanceof LivingEntity)) {
			return;
		}
		ServerPlayer player = (ServerPlayer) event.getEntity();
		LivingEntity target = (LivingEntity) event.getTarget();
		int level = activeLevel(player);
		// Skips self-targets, levels whose f_46443_ flag is set and players without the active
		// passive; in those cases no roll is stored.
		if (level <= 0 || target == player || target.m_9236_().f_46443_) {
			return;
		}
		LuckPassiveRules.FatefulOutcome outcome =
			LuckPassiveRules.rollFatefulStrike(level, player.m_217043_().m_188500_());
		MELEE_ROLLS.put(
			player.m_20148_(),
			new PendingRoll(target.m_20148_(), player.m_9236_().m_46467_(), level, outcome)
		);

		// For non-normal outcomes the vanilla critical is denied with a modifier of 1.0, because
		// the fateful multiplier is applied later in finishDirectHit instead.
		if (outcome != LuckPassiveRules.FatefulOutcome.NORMAL) {
			event.setDamageModifier(1.0F);
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void enforceCriticalOutcome(CriticalHitEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer)) {
			return;
		}
		PendingRoll pending = MELEE_ROLLS.get(event.getEntity().m_20148_());
		// Re-denies only when the stored roll targets this same entity, undoing any listener in
		// between that re-enabled the critical.
		if (pending == null
			|| !pending.target.equals(event.getTarget().m_20148_())
			|| pending.outcome == LuckPassiveRules.FatefulOutcome.NORMAL) {
			return;
		}
		event.setDamageModifier(1.0F);
		event.setResult(Event.Result.DENY);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void prepareDirectHit(LivingHurtEvent event) {
		if (event.isCanceled()
			|| event.getAmount() <= 0.0F
			|| event.getEntity().m_9236_().f_46443_
			|| !(event.getSource().m_7639_() instanceof ServerPlayer)
			|| !isDirectHit(event.getSource())) {
			return;
		}
		ServerPlayer player = (ServerPlayer) event.getSource().m_7639_();
		if (event.getEntity() == player) {
			return;
		}

		int level = activeLevel(player);
		if (level <= 0) {
			return;
		}
		// Removed, so a pending roll is consumed by at most one hurt event.
		PendingRoll pending = MELEE_ROLLS.remove(player.m_20148_());
		long gameTime = player.m_9236_().m_46467_();
		final LuckPassiveRules.FatefulOutcome outcome;
		// Accepts the roll only for the same target within the current or previous tick. Rolled at
		// tick 100, a hurt at 101 reuses it, but a hurt at 102 rolls again. The stored level
		// replaces the current one.
		if (pending != null
			&& pending.target.equals(event.getEntity().m_20148_())
			&& pending.gameTime >= gameTime - 1L
			&& pending.gameTime <= gameTime) {
			level = pending.level;
			outcome = pending.outcome;
		} else {
			outcome = LuckPassiveRules.rollFatefulStrike(level, player.m_217043_().m_188500_());
		}

		HitContext context = new HitContext(event, player, event.getEntity(), level, outcome);
		ACTIVE_HITS.get().put(event, context);
		// Non-normal outcomes clear the bridge's recent relic critical record for the player.
		if (outcome != LuckPassiveRules.FatefulOutcome.NORMAL) {
			SolsRelicCritBridge.clearRecent(player);
		}
	}

	/**
	 * Lets other code check, while a hurt event is being processed, whether this hit's outcome
	 * overrides relic criticals.
	 */
	public static boolean suppressRelicCritical(LivingHurtEvent event) {
		HitContext context = ACTIVE_HITS.get().get(event);
		return context != null && context.outcome != LuckPassiveRules.FatefulOutcome.NORMAL;
	}

	/**
	 * Receives canceled events so the context is still removed and the thread-local map cannot
	 * retain stale entries.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void finishDirectHit(LivingHurtEvent event) {
		IdentityHashMap<LivingHurtEvent, HitContext> active = ACTIVE_HITS.get();
		HitContext context = active.remove(event);
		if (active.isEmpty()) {
			// Drops the thread-local value once empty, so idle threads keep no map.
			ACTIVE_HITS.remove();
		}
		if (context == null || event.isCanceled() || event.getAmount() <= 0.0F
			|| context.outcome == LuckPassiveRules.FatefulOutcome.NORMAL) {
			return;
		}

		// The bridge supplies the base damage to scale, given the current event amount.
		float base = SolsRelicCritBridge.consumeUnexpectedOriginal(context.player, event.getAmount());
		if (context.outcome == LuckPassiveRules.FatefulOutcome.FORTUNATE) {
			SolsRelicCritBridge.CritStats stats = SolsRelicCritBridge.stats(context.player);
			// Without relic stats the passive's own multiplier is used. With stats, the relic
			// multiplier plus a level bonus is used. For example, 1.5 + 0.25 = 1.75, so a base of
			// 8 becomes 14.
			double multiplier = stats == null
				? LuckPassiveRules.fatefulStrikeMultiplier(context.level)
				: stats.multiplier + LuckPassiveRules.fatefulRelicBonus(context.level);
			float result = safeDamage(base, multiplier);
			event.setAmount(result);
			SolsRelicCritBridge.publishFortunate(context.player, stats, multiplier, base, result);
			playFortunate(context);
			return;
		}

		// Bad luck scales the base by its own multiplier and clears the recent relic critical
		// record.
		event.setAmount(safeDamage(base, LuckPassiveRules.badLuckMultiplier(context.level)));
		SolsRelicCritBridge.clearRecent(context.player);
		playBadLuck(context);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer)) {
			return;
		}
		PendingRoll pending = MELEE_ROLLS.get(event.player.m_20148_());
		// Expires rolls older than the previous tick. The two-argument remove leaves a newer roll
		// stored in the meantime untouched.
		if (pending != null && pending.gameTime < event.player.m_9236_().m_46467_() - 1L) {
			MELEE_ROLLS.remove(event.player.m_20148_(), pending);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		MELEE_ROLLS.remove(event.getEntity().m_20148_());
	}

	private static boolean isDirectHit(DamageSource source) {
		Entity attacker = source.m_7639_();
		Entity direct = source.m_7640_();
		// Requires a server player attacker and a direct entity. It then excludes explosion, fire
		// and magic sources, and any damage id containing one of the listed fragments.
		if (!(attacker instanceof ServerPlayer) || direct == null) {
			return false;
		}
		String id = source.m_19385_().toLowerCase(Locale.ROOT);
		return !DamageSourceCompat.explosion(source)
			&& !DamageSourceCompat.fire(source)
			&& !DamageSourceCompat.magic(source)
			&& !id.contains("thorns")
			&& !id.contains("poison")
			&& !id.contains("wither")
			&& !id.contains("bleed")
			&& !id.contains("indirectmagic");
	}

	private static int activeLevel(ServerPlayer player) {
		Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
		// Uses the same gates as the dexterity passives, plus the limit breaker luck suppression,
		// which forces level 0.
		if (!optional.isPresent() || !LevelingCommonConfig.PASSIVES_ENABLED.get()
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
			|| data.playerLevel(LevelingCommonConfig.playerCap())
				< LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
			return 0;
		}
		AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
			LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
		return allocation.rank("solslevelingsystem:luck")
			>= LuckPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
	}

	private static float safeDamage(float base, double multiplier) {
		// Negative base or multiplier counts as 0, and the product is capped at Float.MAX_VALUE
		// before narrowing, so the result is never negative or infinite.
		double result = Math.max(0.0, base) * Math.max(0.0, multiplier);
		return (float) Math.min(Float.MAX_VALUE, result);
	}

	private static void playFortunate(HitContext context) {
		// Plays the sound at the target's position and spawns 12 particles around its mid-height,
		// spread in proportion to the target's width and height.
		context.player.m_5704_(context.target);
		context.player.m_9236_().m_6263_(
			null,
			context.target.m_20185_(),
			context.target.m_20186_(),
			context.target.m_20189_(),
			SoundEvents.f_12313_,
			SoundSource.PLAYERS,
			0.9F,
			1.12F
		);
		if (context.target.m_9236_() instanceof ServerLevel) {
			((ServerLevel) context.target.m_9236_()).m_8767_(
				ParticleTypes.f_123797_,
				context.target.m_20185_(),
				context.target.m_20227_(0.55),
				context.target.m_20189_(),
				12,
				context.target.m_20205_() * 0.35,
				context.target.m_20206_() * 0.25,
				context.target.m_20205_() * 0.35,
				0.22
			);
		}
	}

	private static void playBadLuck(HitContext context) {
		// A quieter, lower-pitched sound and 5 more tightly spread particles mark bad luck.
		context.player.m_9236_().m_6263_(
			null,
			context.target.m_20185_(),
			context.target.m_20186_(),
			context.target.m_20189_(),
			SoundEvents.f_12347_,
			SoundSource.PLAYERS,
			0.35F,
			0.55F
		);
		if (context.target.m_9236_() instanceof ServerLevel) {
			((ServerLevel) context.target.m_9236_()).m_8767_(
				ParticleTypes.f_123755_,
				context.target.m_20185_(),
				context.target.m_20227_(0.55),
				context.target.m_20189_(),
				5,
				context.target.m_20205_() * 0.20,
				context.target.m_20206_() * 0.15,
				context.target.m_20205_() * 0.20,
				0.015
			);
		}
	}

	/**
	 * The critical-hit roll awaiting its hurt event: target id, the game time of the roll, the
	 * level used and the outcome.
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
	 * Per-hurt-event state carried from prepareDirectHit to finishDirectHit.
	 */
	private static final class HitContext {
		final LivingHurtEvent event;
		final ServerPlayer player;
		final LivingEntity target;
		final int level;
		final LuckPassiveRules.FatefulOutcome outcome;

		HitContext(
			LivingHurtEvent event, ServerPlayer player, LivingEntity target,
			int level, LuckPassiveRules.FatefulOutcome outcome
		) {
			this.event = event;
			this.player = player;
			this.target = target;
			this.level = level;
			this.outcome = outcome;
		}
	}
}
