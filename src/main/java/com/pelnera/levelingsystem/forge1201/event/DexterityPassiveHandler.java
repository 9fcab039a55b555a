/*
 * Scales exhaustion, adjusts climbing motion and keeps a stacking movement modifier for server
 * players, all driven by dexterity passive levels that activeLevel derives from progress data,
 * config and the dex aptitude rank. Per-player DexterityState entries in STATES hold the flow
 * stacks, the last tick's position and the last flow values sent to the client. Each player tick,
 * the START phase applies climbing and reconciles the modifier. The END phase measures movement
 * since the previous tick, feeds it to DexterityFlowState.tick, then syncs the client and the
 * modifier. Direct damage removes one stack, and clear drops the entry and zeroes the modifier and
 * client display.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityFlowState;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.passive.DexterityCompatibilityTags;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DexterityPassiveHandler {
	/**
	 * Fixed id of the one flow modifier, so replace can find and swap it each tick instead of
	 * adding copies.
	 */
	private static final UUID FLOW_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc421");
	/**
	 * 0.02 squared; compared against squared distances so most checks need no square root.
	 */
	private static final double MOVEMENT_EPSILON_SQUARED = 0.0004;
	/**
	 * 3 blocks squared: moving more than 3 blocks in one tick is treated as a teleport.
	 */
	private static final double TELEPORT_DISTANCE_SQUARED = 9.0;
	/**
	 * Entries are created lazily by state() and removed only by clear.
	 */
	private static final Map<UUID, DexterityState> STATES = new ConcurrentHashMap<>();

	private DexterityPassiveHandler() { }

	/**
	 * Jump exhaustion always goes through the flow and efficient-stride multiplier with the sprint
	 * flag false.
	 */
	public static void applyJumpExhaustion(Player player, float amount) {
		player.m_36399_(adjustedExhaustion(player, amount, false));
	}

	public static void applyMovementExhaustion(Player player, float amount) {
		// All five player checks must pass for the exhaustion to count as land sprinting; if any
		// one fails, the full amount is charged unchanged.
		boolean landSprint = player.m_20142_()
			&& player.m_20096_()
			&& !player.m_20069_()
			&& !player.m_6069_()
			&& !player.m_6147_();
		if (!landSprint) {
			player.m_36399_(amount);
			return;
		}
		player.m_36399_(adjustedExhaustion(player, amount, landSprint));
	}

	/**
	 * Returns amount unchanged for non-server players, non-positive amounts or players with no
	 * progress data. Otherwise it multiplies by the rule multiplier, built from both passive
	 * levels and the current flow stacks. Calling state(player) here creates the entry if it is
	 * absent.
	 */
	private static float adjustedExhaustion(Player rawPlayer, float amount, boolean sprintExhaustion) {
		if (!(rawPlayer instanceof ServerPlayer) || amount <= 0.0F) {
			return amount;
		}
		ServerPlayer player = (ServerPlayer) rawPlayer;
		Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
		if (!optional.isPresent()) {
			return amount;
		}
		PlayerProgressData data = optional.get();
		int efficientLevel = activeLevel(data, "solslevelingsystem:dex/efficient_stride");
		int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
		int flowStacks = state(player).flow.getStacks();
		return amount * DexterityPassiveRules.movementExhaustionMultiplier(
			efficientLevel, flowLevel, flowStacks, sprintExhaustion);
	}

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (!(event.player instanceof ServerPlayer)) {
			return;
		}
		ServerPlayer player = (ServerPlayer) event.player;
		Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
		if (!optional.isPresent()) {
			return;
		}
		PlayerProgressData data = optional.get();
		// Both phases run every tick, so the modifier is reconciled twice per tick; replace makes
		// the second call a no-op when the value is unchanged.
		if (event.phase == TickEvent.Phase.START) {
			applyClimbing(player, activeLevel(data, "solslevelingsystem:dex/agile_climber"));
			reconcileMovementModifiers(player, data, state(player));
		} else {
			tickFlow(player, data);
		}
	}

	public static void applyClimbing(Player player, int passiveLevel) {
		if (player == null || passiveLevel <= 0) {
			return;
		}
		BlockState state = player.m_146900_();
		// Proceeds only when m_6147_ is true or the block state from m_146900_ carries the
		// AGILE_CLIMBER tag.
		if (!player.m_6147_() && !state.m_204336_(DexterityCompatibilityTags.AGILE_CLIMBER)) {
			return;
		}
		Vec3 motion = player.m_20184_();
		double y = motion.f_82480_;
		// Downward motion is zeroed only when the level allows sliding prevention and m_6144_ is
		// true. Otherwise only upward motion is boosted.
		if (DexterityPassiveRules.agileClimberPreventsSliding(passiveLevel)
			&& player.m_6144_()
			&& y < 0.0) {
			y = 0.0;
		} else if (y > 0.0) {
			double bonus = DexterityPassiveRules.agileClimberBonus(passiveLevel);
			// Example: bonus 0.5 on a non-scaffolding block gives a ceiling of 0.30. y = 0.2
			// becomes min(0.30, 0.30) = 0.30, while y = 0.35 is above the ceiling and is left
			// untouched.
			double vanillaCeiling = state.isScaffolding(player) ? 0.42 : 0.20;
			double boostedCeiling = vanillaCeiling * (1.0 + bonus);
			if (y <= boostedCeiling + 1.0E-6) {
				y = Math.min(boostedCeiling, y * (1.0 + bonus));
			}
		}
		// Motion is written back only when y actually changed, so unaffected ticks leave it alone.
		if (Double.compare(y, motion.f_82480_) != 0) {
			player.m_20334_(motion.f_82479_, y, motion.f_82481_);
		}
	}

	@SubscribeEvent(priority = EventPriority.NORMAL)
	public static void damage(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer) || event.isCanceled() || event.getAmount() <= 0.0F) {
			return;
		}
		ServerPlayer player = (ServerPlayer) event.getEntity();
		if (!isDirectDamage(player, event.getSource())) {
			return;
		}
		LevelingService.INSTANCE.data(player).ifPresent(data -> handleDirectDamage(player, data));
	}

	private static void handleDirectDamage(ServerPlayer player, PlayerProgressData data) {
		DexterityState state = state(player);
		int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
		// The client and the modifier are updated only when removeOneStack reports that a stack
		// was taken.
		if (flowLevel > 0 && state.flow.removeOneStack(flowLevel)) {
			sendFlowState(player, state, flowLevel);
			reconcileMovementModifiers(player, data, state);
		}
	}

	private static void tickFlow(ServerPlayer player, PlayerProgressData data) {
		DexterityState state = state(player);
		int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
		String dimension = player.m_9236_().m_46472_().m_135782_().toString();
		double x = player.m_20185_();
		double y = player.m_20186_();
		double z = player.m_20189_();
		// On the first tick there is no previous position to compare, so it only records one and
		// syncs. Movement is measured from the next tick on.
		if (!state.positionInitialized) {
			state.rememberPosition(dimension, x, y, z);
			sendFlowState(player, state, flowLevel);
			reconcileMovementModifiers(player, data, state);
			return;
		}
		double dx = x - state.lastX;
		double dy = y - state.lastY;
		double dz = z - state.lastZ;
		double distanceSquared = dx * dx + dy * dy + dz * dz;
		// A dimension change or a jump past 3 blocks is flagged as a teleport, which also rules
		// out flow movement for that tick.
		boolean teleported = !dimension.equals(state.lastDimension) || distanceSquared > TELEPORT_DISTANCE_SQUARED;
		boolean movementModeAllowed = !player.m_20159_()
			&& !player.m_21255_()
			&& !player.m_150110_().f_35935_;
		double horizontalDistanceSquared = dx * dx + dz * dz;
		// Sprinting counts only horizontal distance and swimming counts full 3D distance. Climbing
		// needs a vertical change above 0.02 (the square root of the epsilon).
		boolean sprintMovement = player.m_20142_() && horizontalDistanceSquared > MOVEMENT_EPSILON_SQUARED;
		boolean swimmingMovement = player.m_6069_() && distanceSquared > MOVEMENT_EPSILON_SQUARED;
		boolean climbingMovement = player.m_6147_() && Math.abs(dy) > Math.sqrt(MOVEMENT_EPSILON_SQUARED);
		boolean flowMovement = movementModeAllowed
			&& !teleported
			&& (sprintMovement || swimmingMovement || climbingMovement);
		// Recorded before the flow update, so the next tick always measures from this position
		// whatever the outcome.
		state.rememberPosition(dimension, x, y, z);
		boolean changed;
		// With the passive inactive, stacks are cleared rather than ticked, so turning it off
		// drops any built-up flow.
		if (flowLevel <= 0) {
			changed = state.flow.clear();
		} else {
			changed = state.flow.tick(flowLevel, flowMovement, isMovementDisrupted(player), teleported);
		}
		// Resends when the tick reports a change or when the level or stack count differs from
		// what was last sent. The -1 initial values guarantee a mismatch until the first send.
		if (changed || state.lastSentFlowLevel != flowLevel
			|| state.lastSentFlowStacks != state.flow.getStacks()) {
			sendFlowState(player, state, flowLevel);
		}
		reconcileMovementModifiers(player, data, state);
	}

	private static boolean isMovementDisrupted(ServerPlayer player) {
		MobEffectInstance slowness = player.m_21124_(MobEffects.f_19597_);
		// Only an amplifier of 2 or more on the effect read into slowness counts as disruption.
		if (slowness != null && slowness.m_19564_() >= 2) {
			return true;
		}
		for (MobEffectInstance instance : player.m_21220_()) {
			// Any active effect whose description id contains one of these fragments, compared in
			// lower case, also counts as disruption.
			String key = instance.m_19544_().m_19481_().toLowerCase(Locale.ROOT);
			if (key.contains("stun") || key.contains("root") || key.contains("immobil")
				|| key.contains("paraly")) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDirectDamage(ServerPlayer player, DamageSource source) {
		Entity attacker = source.m_7639_();
		Entity direct = source.m_7640_();
		// Direct means: not an explosion, some attacker or direct entity exists, and neither of
		// them is the player.
		return !DamageSourceCompat.explosion(source)
			&& (attacker != null || direct != null)
			&& attacker != player
			&& direct != player;
	}

	private static void reconcileMovementModifiers(
		ServerPlayer player, PlayerProgressData data, DexterityState state
	) {
		int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
		// The amount is per-stack speed times stacks. For example, 0.02 per stack with 5 stacks
		// gives 0.1, which MULTIPLY_TOTAL applies as a 10% boost. At zero stacks the modifier is
		// removed.
		double flowSpeed = DexterityPassiveRules.flowSpeedPerStack(flowLevel) * state.flow.getStacks();
		AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
		replace(movement, FLOW_SPEED, "Sol leveling flow state", flowSpeed);
	}

	/**
	 * A null instance is a no-op, and an existing modifier with the same positive amount is kept.
	 * Otherwise the old one is removed and a new one is added only for a positive amount, so
	 * passing 0 just removes it.
	 */
	private static void replace(AttributeInstance instance, UUID id, String name, double amount) {
		if (instance == null) {
			return;
		}
		AttributeModifier old = instance.m_22111_(id);
		if (old != null && amount > 0.0 && Double.compare(old.m_22218_(), amount) == 0) {
			return;
		}
		if (old != null) {
			instance.m_22130_(old);
		}
		if (amount > 0.0) {
			instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	private static int activeLevel(PlayerProgressData data, String id) {
		// Returns the stored level only when all of these hold: passives are on globally, this
		// passive is enabled, its level is positive, the player level meets the config requirement
		// and the effective dex rank meets the rule's required rank. Otherwise it returns 0.
		if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(id)) {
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
		AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
			LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
		return allocation.rank("solslevelingsystem:dex")
			>= DexterityPassiveRules.requiredAptitudeRank(id, level)
			? level
			: 0;
	}

	private static void sendFlowState(ServerPlayer player, DexterityState state, int flowLevel) {
		// Reports 0 stacks whenever the level is 0, even if stacks remain in the state.
		int stacks = flowLevel <= 0 ? 0 : state.flow.getStacks();
		state.lastSentFlowLevel = flowLevel;
		state.lastSentFlowStacks = stacks;
		LevelingNetwork.sendFlowState(player, flowLevel, stacks);
		LevelingNetwork.broadcastPassiveVisual(player, "flow", flowLevel, stacks);
	}

	private static DexterityState state(ServerPlayer player) {
		return STATES.computeIfAbsent(player.m_20148_(), ignored -> new DexterityState());
	}

	/**
	 * Removing the entry makes the next tick start again through the first-tick branch. Passing 0
	 * to replace removes the flow modifier.
	 */
	public static void clear(ServerPlayer player) {
		if (player == null) {
			return;
		}
		STATES.remove(player.m_20148_());
		AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
		replace(movement, FLOW_SPEED, "Sol leveling flow state", 0.0);
		LevelingNetwork.sendFlowState(player, 0, 0);
		LevelingNetwork.broadcastPassiveVisual(player, "flow", 0, 0);
	}

	private static final class DexterityState {
		final DexterityFlowState flow = new DexterityFlowState();
		boolean positionInitialized;
		String lastDimension = "";
		double lastX;
		double lastY;
		double lastZ;
		/**
		 * -1 never matches a real level or stack count, so the first comparison always triggers a
		 * send.
		 */
		int lastSentFlowLevel = -1;
		int lastSentFlowStacks = -1;

		void rememberPosition(String dimension, double x, double y, double z) {
			positionInitialized = true;
			lastDimension = dimension;
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}
}
