/*
 * Server-side dexterity passives that track per-player flow stacks from tick-to-tick movement,
 * scale food exhaustion, speed up climbing, roll evasion against direct hits and grant a bonus
 * after a dodge. The pre-tick handler adjusts climbing and refreshes attribute modifiers, and the
 * post-tick handler compares the player's position with the last sample and advances the
 * DexterityFlowState. The damage handlers read and change the same per-UUID state in STATES. Each
 * change to stacks is mirrored into transient attribute modifiers and network messages. clear
 * drops a player's entry, removes its modifiers and sends zeroed state.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityFlowState;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.passive.DexterityCompatibilityTags;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DexterityPassiveHandler {
    /**
     * Fixed modifier ids; replace looks modifiers up and removes them by these ids, so re-applying
     * a bonus swaps it rather than stacking a second copy.
     */
    private static final ResourceLocation FLOW_SPEED = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "flow_speed");
    private static final ResourceLocation FLOW_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "flow_attack_speed");
    private static final ResourceLocation AFTERIMAGE_SPEED = ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "flow_afterimage_speed");
    /**
     * Squared threshold of 0.02 blocks per tick; climbing compares vertical movement against its
     * square root, which is also 0.02.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 0.0004D;
    /**
     * Squared distance, so more than 3 blocks between consecutive post-tick samples counts as a
     * teleport.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 9.0D;
    /**
     * Entries are created lazily by state() and removed only by clear.
     */
    private static final Map<UUID, DexterityState> STATES = new ConcurrentHashMap<>();

    private DexterityPassiveHandler() {}

    /**
     * Jumps are never treated as sprint exhaustion, so only the non-sprint branch of the
     * multiplier applies.
     */
    public static void applyJumpExhaustion(Player player, float amount) {
        player.causeFoodExhaustion(adjustedExhaustion(player, amount, false));
    }

    /**
     * Only sprinting on the ground out of water, not swimming and not on a ladder, gets the
     * sprint-specific multiplier; every other movement passes the raw amount.
     */
    public static void applyMovementExhaustion(Player player, float amount) {
        boolean landSprint = player.isSprinting()
                && player.onGround()
                && !player.isInWater()
                && !player.isSwimming()
                && !player.onClimbable();
        if (!landSprint) {
            player.causeFoodExhaustion(amount);
            return;
        }
        player.causeFoodExhaustion(adjustedExhaustion(player, amount, true));
    }

    /**
     * Client-side players, non-positive amounts and players without progress data get the amount
     * unchanged. Reading stacks through state() creates an empty entry if none exists yet.
     */
    private static float adjustedExhaustion(Player rawPlayer, float amount, boolean sprintExhaustion) {
        if (!(rawPlayer instanceof ServerPlayer player) || amount <= 0.0F) return amount;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) return amount;
        PlayerProgressData data = optional.get();
        int efficientLevel = activeLevel(data, "solslevelingsystem:dex/efficient_stride");
        int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
        int flowStacks = state(player).flow.getStacks();
        return amount * DexterityPassiveRules.movementExhaustionMultiplier(
                efficientLevel, flowLevel, flowStacks, sprintExhaustion);
    }

    /**
     * Runs before the player's tick, so the climbing velocity change and modifier values are in
     * place when movement is applied.
     */
    @SubscribeEvent
    public static void playerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) return;
        PlayerProgressData data = optional.get();
        applyClimbing(player, activeLevel(data, "solslevelingsystem:dex/agile_climber"));
        reconcileMovementModifiers(player, data, state(player));
    }

    @SubscribeEvent
    public static void playerTickPost(PlayerTickEvent.Post event) {
        // Runs after the player's tick so the sampled position reflects this tick's movement.
        if (event.getEntity() instanceof ServerPlayer player)
            LevelingService.INSTANCE.data(player).ifPresent(data -> tickFlow(player, data));
    }

    /**
     * Acts only while on a climbable block or inside a block with the agile climber tag. Sneaking
     * with downward velocity stops sliding at levels that allow it. Upward velocity is scaled by
     * (1 + boost) and capped at baseline * (1 + boost); with boost 0.5 on a ladder the cap is 0.3,
     * so y 0.2 becomes 0.3 and y 0.12 becomes 0.18.
     */
    public static void applyClimbing(Player player, int passiveLevel) {
        if (player == null || passiveLevel <= 0) return;
        BlockState state = player.level().getBlockState(player.blockPosition());
        if (!player.onClimbable() && !state.is(DexterityCompatibilityTags.AGILE_CLIMBER)) return;
        Vec3 motion = player.getDeltaMovement();
        double y = motion.y;
        if (DexterityPassiveRules.agileClimberPreventsSliding(passiveLevel)
                && player.isShiftKeyDown() && y < 0.0D) {
            y = 0.0D;
        } else if (y > 0.0D) {
            double boost = DexterityPassiveRules.agileClimberBonus(passiveLevel);
            // Upward climb speed ceiling: scaffolding climbs faster than ladders and vines
            double baseline = state.isScaffolding(player) ? 0.42D : 0.2D;
            double boosted = baseline * (1.0D + boost);
            // Upward speeds already above the boosted cap, such as a jump of 0.42 on a ladder, are
            // left untouched instead of being cut down.
            if (y <= boosted + 1.0E-6D) {
                y = Math.min(boosted, y * (1.0D + boost));
            }
        }
        // Motion is written back only when y actually changed.
        if (Double.compare(y, motion.y) != 0) {
            player.setDeltaMovement(motion.x, y, motion.z);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent.Pre event) {
        // Zero damage and indirect sources such as explosions or self-inflicted damage never feed
        // evasion or stack loss.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F) return;
        if (!isDirectDamage(player, event.getSource())) return;
        LevelingService.INSTANCE.data(player).ifPresent(data -> handleDirectDamage(player, data, event));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAfterimageAttack(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        ServerPlayer player = PlayerDamageAttribution.resolveAttackingPlayer(event.getSource(), event.getEntity());
        if (player == null) return;
        DexterityState state = STATES.get(player.getUUID());
        if (state == null) return;
        long now = System.currentTimeMillis();
        // Needs an open afterimage window, a hit of at least 1.5 damage and a target that
        // OwnedEntityDetector does not report as owned.
        if (state.afterimageHitUntilMillis <= now || !(event.getAmount() >= 1.5F)
                || OwnedEntityDetector.isOwned(event.getEntity())) return;
        // Closing the window here limits the bonus to one hit per dodge; with a bonus of 0.25, an
        // 8-damage hit becomes 10.
        state.afterimageHitUntilMillis = 0L;
        double bonus = DexterityPassiveRules.flowAfterimageNextHitBonus();
        event.setAmount((float)(event.getAmount() * (1.0D + bonus)));
    }

    /**
     * A dodge needs full stacks, an elapsed cooldown and a successful roll. A dodge zeroes the
     * damage, starts the cooldown, spends one stack, plays effects and may open the afterimage
     * windows. Otherwise, at levels where hits strip stacks, one stack is lost.
     */
    private static void handleDirectDamage(ServerPlayer player, PlayerProgressData data,
            LivingDamageEvent.Pre event) {
        DexterityState state = state(player);
        int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
        if (flowLevel <= 0) return;
        long now = System.currentTimeMillis();
        if (state.flow.getStacks() >= DexterityPassiveRules.flowMaximumStacks()
                && now >= state.evasionCooldownUntilMillis
                && DexterityPassiveRules.flowEvasionRoll(flowLevel, state.flow.getStacks(),
                player.getRandom().nextDouble())) {
            event.setNewDamage(0.0F);
            state.evasionCooldownUntilMillis = now + DexterityPassiveRules.flowEvasionCooldownMillis();
            state.flow.removeOneStack(flowLevel);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7F, 1.45F);
            LevelingNetwork.sendPassiveCue(player, "dodge", flowLevel, 30);
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.5D,
                        player.getZ(), 8, 0.35D, 0.25D, 0.35D, 0.08D);
            }
            if (DexterityPassiveRules.flowHasAfterimage(flowLevel)) {
                state.afterimageSpeedUntilMillis = now + DexterityPassiveRules.flowAfterimageSpeedMillis();
                state.afterimageHitUntilMillis = now + DexterityPassiveRules.flowAfterimageHitWindowMillis();
            }
            // Stacks and afterimage speed changed, so the client is updated and the modifiers are
            // recalculated at once rather than on the next tick.
            sendFlowState(player, state, flowLevel);
            reconcileMovementModifiers(player, data, state);
            return;
        }
        if (DexterityPassiveRules.flowHitsStripStacks(flowLevel)
                && state.flow.removeOneStack(flowLevel)) {
            sendFlowState(player, state, flowLevel);
            reconcileMovementModifiers(player, data, state);
        }
    }

    /**
     * Advances flow once per post tick from the movement since the last sample.
     */
    private static void tickFlow(ServerPlayer player, PlayerProgressData data) {
        DexterityState state = state(player);
        int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
        String dimension = player.level().dimension().location().toString();
        double x = player.getX(), y = player.getY(), z = player.getZ();
        // The first sample has no previous position, so it only records the position and pushes
        // the initial state.
        if (!state.positionInitialized) {
            state.rememberPosition(dimension, x, y, z);
            sendFlowState(player, state, flowLevel);
            reconcileMovementModifiers(player, data, state);
            return;
        }
        double dx = x - state.lastX, dy = y - state.lastY, dz = z - state.lastZ;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // A dimension change or a large jump between ticks counts as a teleport
        boolean teleported = !dimension.equals(state.lastDimension)
                || distanceSquared > TELEPORT_DISTANCE_SQUARED;
        // Riding, elytra gliding and ability flight never count as flow movement.
        boolean movementModeAllowed = !player.isPassenger()
                && !player.isFallFlying() && !player.getAbilities().flying;
        double horizontalDistanceSquared = dx * dx + dz * dz;
        // Sprint counts only horizontal travel, swimming counts travel in any direction, and
        // climbing counts only vertical travel.
        boolean sprintMovement = player.isSprinting() && horizontalDistanceSquared > MOVEMENT_EPSILON_SQUARED;
        boolean swimmingMovement = player.isSwimming() && distanceSquared > MOVEMENT_EPSILON_SQUARED;
        boolean climbingMovement = player.onClimbable() && Math.abs(dy) > Math.sqrt(MOVEMENT_EPSILON_SQUARED);
        boolean flowMovement = movementModeAllowed && !teleported
                && (sprintMovement || swimmingMovement || climbingMovement);
        // The position is stored before ticking, even after a teleport, so the next tick measures
        // from the new location.
        state.rememberPosition(dimension, x, y, z);
        // An inactive flow passive clears stacks; otherwise the flow state decides the gain or
        // loss from movement, disruption and teleport.
        boolean changed = flowLevel <= 0 ? state.flow.clear() : state.flow.tick(
                flowLevel, flowMovement, isMovementDisrupted(player), teleported);
        // A resend also happens when the level or stacks differ from what was last sent, for
        // example when the passive's rank requirement stops being met.
        if (changed || state.lastSentFlowLevel != flowLevel
                || state.lastSentFlowStacks != state.flow.getStacks())
            sendFlowState(player, state, flowLevel);
        reconcileMovementModifiers(player, data, state);
    }

    /**
     * Slowness with amplifier 2 or more, shown as Slowness III, counts as disruption.
     */
    private static boolean isMovementDisrupted(ServerPlayer player) {
        MobEffectInstance slowness = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        if (slowness != null && slowness.getAmplifier() >= 2) return true;
        // Matches crowd-control effects from other mods by their translation key
        for (MobEffectInstance instance : player.getActiveEffects()) {
            // Effect translation keys are lowercased with Locale.ROOT so the substring checks do
            // not depend on the server's locale.
            String key = instance.getEffect().value().getDescriptionId().toLowerCase(Locale.ROOT);
            if (key.contains("stun") || key.contains("root")
                    || key.contains("immobil") || key.contains("paraly")) return true;
        }
        return false;
    }

    private static boolean isDirectDamage(ServerPlayer player, DamageSource source) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Explosions are excluded, some attacker or projectile must exist, and neither may be the
        // player.
        return !DamageSourceCompat.explosion(source) && (attacker != null || direct != null)
                && attacker != player && direct != player;
    }

    /**
     * All three modifiers are recomputed from scratch each call, so calling it repeatedly is
     * harmless. Stacks count as zero while flow is inactive, and afterimage speed applies only
     * while its window is open.
     */
    private static void reconcileMovementModifiers(ServerPlayer player,
            PlayerProgressData data, DexterityState state) {
        int flowLevel = activeLevel(data, "solslevelingsystem:dex/flow_state");
        int stacks = flowLevel <= 0 ? 0 : state.flow.getStacks();
        double flowSpeed = DexterityPassiveRules.flowSpeedPerStack(flowLevel) * stacks;
        double flowAttack = DexterityPassiveRules.flowAttackSpeedPerStack(flowLevel) * stacks;
        long now = System.currentTimeMillis();
        double afterimageSpeed = flowLevel > 0 && state.afterimageSpeedUntilMillis > now
                ? DexterityPassiveRules.flowAfterimageSpeedBonus() : 0.0D;
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), FLOW_SPEED,
                "Sol leveling flow state", flowSpeed);
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), AFTERIMAGE_SPEED,
                "Sol leveling flow afterimage", afterimageSpeed);
        replace(player.getAttribute(Attributes.ATTACK_SPEED), FLOW_ATTACK_SPEED,
                "Sol leveling flow attack speed", flowAttack);
    }

    /**
     * An identical positive modifier is kept. Otherwise the old one is removed and a new transient
     * one is added when the amount is positive, so an amount of 0 only removes it.
     */
    private static void replace(AttributeInstance instance, ResourceLocation id,
            String name, double amount) {
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        if (old != null && amount > 0.0D && Double.compare(old.amount(), amount) == 0) return;
        if (old != null) instance.removeModifier(old);
        if (amount > 0.0D) {
            // ADD_MULTIPLIED_TOTAL scales the final attribute value by (1 + amount).
            instance.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Returns the passive's level only when the global config switch, the per-player toggle, the
     * required player level and the effective dexterity aptitude rank all allow it; any failing
     * check gives 0.
     */
    private static int activeLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(id)) return 0;
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) return 0;
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:dex")
                >= DexterityPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    private static void sendFlowState(ServerPlayer player, DexterityState state, int flowLevel) {
        // An inactive passive reports 0 stacks even if stacks remain stored.
        int stacks = flowLevel <= 0 ? 0 : state.flow.getStacks();
        // Recorded values let tickFlow skip sends when nothing changed.
        state.lastSentFlowLevel = flowLevel;
        state.lastSentFlowStacks = stacks;
        LevelingNetwork.sendFlowState(player, flowLevel, stacks);
        LevelingNetwork.broadcastPassiveVisual(player, "flow", flowLevel, stacks);
    }

    /**
     * Creates the entry on first access; damage and tick handlers use this, while the afterimage
     * and cooldown lookups use STATES.get so they never create entries.
     */
    private static DexterityState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), ignored -> new DexterityState());
    }

    /**
     * Returns 0 when the player has no state or the cooldown has passed.
     */
    public static long flowEvasionCooldownRemainingMillis(ServerPlayer player, long now) {
        if (player == null) return 0L;
        DexterityState state = STATES.get(player.getUUID());
        return state == null ? 0L : Math.max(0L, state.evasionCooldownUntilMillis - now);
    }

    /**
     * Removing the map entry first means the next tick starts a new state whose first sample only
     * records position.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        STATES.remove(player.getUUID());
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        replace(movement, FLOW_SPEED, "Sol leveling flow state", 0.0D);
        replace(movement, AFTERIMAGE_SPEED, "Sol leveling flow afterimage", 0.0D);
        replace(player.getAttribute(Attributes.ATTACK_SPEED), FLOW_ATTACK_SPEED,
                "Sol leveling flow attack speed", 0.0D);
        LevelingNetwork.sendFlowState(player, 0, 0);
        LevelingNetwork.broadcastPassiveVisual(player, "flow", 0, 0);
    }

    /**
     * Per-player mutable state shared by the tick and damage handlers; the timestamps are
     * wall-clock milliseconds from System.currentTimeMillis.
     */
    private static final class DexterityState {
        final DexterityFlowState flow = new DexterityFlowState();
        boolean positionInitialized;
        /**
         * Compared against the current dimension to detect dimension changes as teleports.
         */
        String lastDimension = "";
        double lastX, lastY, lastZ;
        /**
         * -1 never equals a real level or stack count, so the first tick after creation always
         * sends the flow state.
         */
        int lastSentFlowLevel = -1;
        int lastSentFlowStacks = -1;
        /**
         * 0 means no cooldown or window, since any current time is past it.
         */
        long evasionCooldownUntilMillis;
        long afterimageSpeedUntilMillis;
        long afterimageHitUntilMillis;

        void rememberPosition(String dimension, double x, double y, double z) {
            positionInitialized = true;
            lastDimension = dimension;
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }
}
