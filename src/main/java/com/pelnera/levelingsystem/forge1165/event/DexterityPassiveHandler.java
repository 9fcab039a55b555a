/*
 * Applies the dexterity passives on the server. It scales exhaustion while sprinting, boosts or
 * holds vertical motion while climbing, and builds a per-player flow stack count from movement.
 * Those stacks drive movement and attack speed modifiers, an evasion roll against direct damage,
 * and a one-shot damage bonus after a dodge. Per-player state lives in a concurrent map keyed by
 * UUID, created lazily by state() and dropped by clear(). Each tick's START phase handles climbing
 * and modifiers, and the END phase advances flow from position deltas. Each passive level comes
 * through activeLevel, which yields 0 unless config, toggle, player level and dex rank all allow
 * it.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DexterityFlowState;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.passive.DexterityCompatibilityTags;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class DexterityPassiveHandler {
    /**
     * Fixed modifier ids let replace() find and update this handler's own modifiers instead of
     * adding new ones each call. FLOW_SPEED and AFTERIMAGE_SPEED go on the same attribute, so
     * distinct ids keep the two bonuses independent.
     */
    private static final UUID FLOW_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc421");
    private static final UUID FLOW_ATTACK_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc422");
    private static final UUID AFTERIMAGE_SPEED = UUID.fromString("00cb4e08-5b5f-447d-a710-b7fe014fc423");
    /**
     * 0.0004 is 0.02 squared, so a move shorter than 0.02 between ticks does not count as
     * movement. Climbing compares the absolute vertical delta with its square root, 0.02.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 0.0004D;
    /**
     * A squared distance above 9, meaning more than 3 blocks between two ticks, is treated as a
     * teleport.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 9.0D;
    /**
     * Entries are only created by state() and only removed by clear().
     */
    private static final Map<UUID, DexterityState> STATES = new ConcurrentHashMap<UUID, DexterityState>();

    private DexterityPassiveHandler() {}

    /**
     * Jump exhaustion goes through adjustedExhaustion with movementSprinting false.
     */
    public static void applyJumpExhaustion(PlayerEntity player, float vanillaJumpExhaustion) {
        player.func_71020_j(adjustedExhaustion(player, vanillaJumpExhaustion, false));
    }

    public static void applyMovementExhaustion(PlayerEntity player, float vanillaMovementExhaustion) {
        // All five checks must pass: the first two calls true and the last three false. Otherwise
        // the vanilla amount is passed through unchanged.
        boolean sprinting = player.func_70051_ag()
            && player.func_233570_aj_()
            && !player.func_70090_H()
            && !player.func_203007_ba()
            && !player.func_70617_f_();
        if (!sprinting) {
            player.func_71020_j(vanillaMovementExhaustion);
            return;
        }
        player.func_71020_j(adjustedExhaustion(player, vanillaMovementExhaustion, sprinting));
    }

    private static float adjustedExhaustion(PlayerEntity rawPlayer, float vanillaExhaustion, boolean movementSprinting) {
        // A non-server player, a zero or negative amount, or a player without progress data gets
        // the input back unchanged.
        if (!(rawPlayer instanceof ServerPlayerEntity) || vanillaExhaustion <= 0.0F) return vanillaExhaustion;
        ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
        Optional<PlayerProgressData> dataOptional = LevelingService.INSTANCE.data(player);
        if (!dataOptional.isPresent()) return vanillaExhaustion;
        PlayerProgressData data = dataOptional.get();
        int efficientStride = activeLevel(data, "solslevelingsystem:dex/efficient_stride");
        int flowState = activeLevel(data, "solslevelingsystem:dex/flow_state");
        // state() creates a fresh entry if absent, so a new player contributes 0 stacks. The
        // result is the vanilla amount times the rule multiplier; for example, a multiplier of 0.8
        // turns 0.1 into 0.08.
        int activeStacks = state(player).flow.getStacks();
        return vanillaExhaustion * DexterityPassiveRules.movementExhaustionMultiplier(
            efficientStride, flowState, activeStacks, movementSprinting);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Optional<PlayerProgressData> dataOptional = LevelingService.INSTANCE.data(player);
        if (!dataOptional.isPresent()) return;
        PlayerProgressData data = dataOptional.get();
        // START applies climbing and syncs modifiers. The END phase runs tickFlow, comparing the
        // current position with the one stored on the previous tick.
        if (event.phase == TickEvent.Phase.START) {
            applyClimbing(player, activeLevel(data, "solslevelingsystem:dex/agile_climber"));
            reconcileMovementModifiers(player, data, state(player));
            return;
        }
        tickFlow(player, data);
    }

    public static void applyClimbing(PlayerEntity player, int agileClimberLevel) {
        if (player == null || agileClimberLevel <= 0) return;
        BlockState onState = player.func_213339_cH();
        // Counts as climbing when func_70617_f_ is true or the block from func_213339_cH carries
        // the AGILE_CLIMBER tag.
        boolean climbing = player.func_70617_f_() || onState.func_177230_c()
            .func_203417_a(DexterityCompatibilityTags.AGILE_CLIMBER);
        if (!climbing) return;

        Vector3d motion = player.func_213322_ci();
        double verticalMotion = motion.field_72448_b;
        // Sliding is held at zero only when the level unlocks it, func_225608_bj_ is true and
        // motion is downward. A downward case that fails those checks falls through and is left
        // alone.
        if (DexterityPassiveRules.agileClimberPreventsSliding(agileClimberLevel)
            && player.func_225608_bj_()
            && verticalMotion < 0.0D) {
            verticalMotion = 0.0D;
        } else if (verticalMotion > 0.0D) {
            double bonus = DexterityPassiveRules.agileClimberBonus(agileClimberLevel);
            double vanillaMaximum = onState.isScaffolding(player) ? 0.42D : 0.2D;
            double boostedMaximum = vanillaMaximum * (1.0D + bonus);
            // Upward motion is scaled only while it is within the boosted cap, with a tiny
            // tolerance. Example: bonus 0.25 off scaffolding gives cap 0.2 × 1.25 = 0.25. Motion
            // 0.2 becomes min(0.25, 0.25) = 0.25, while motion 0.3 exceeds the cap and is left
            // unchanged.
            if (verticalMotion <= boostedMaximum + 0.000001D) {
                verticalMotion = Math.min(boostedMaximum, verticalMotion * (1.0D + bonus));
            }
        }

        // Motion is written back only when the value actually changed, using an exact comparison.
        if (Double.compare(verticalMotion, motion.field_72448_b) != 0) {
            player.func_213293_j(motion.field_72450_a, verticalMotion, motion.field_72449_c);
        }
    }

    /**
     * Runs at HIGH priority so the evasion cancel happens before normal-priority listeners.
     * Canceled events, non-positive amounts and non-direct damage are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()
            || event.getAmount() <= 0.0F) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        if (!isDirectDamage(player, event.getSource())) return;
        LevelingService.INSTANCE.data(player)
            .ifPresent(data -> handleDirectDamage(player, data, event));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAfterimageAttack(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        ServerPlayerEntity player = PlayerDamageAttribution.resolveAttackingPlayer(
            event.getSource(), event.getEntityLiving());
        if (player == null) return;
        // Uses STATES.get rather than state(), so an attack by a player with no state never
        // creates one.
        DexterityState state = STATES.get(player.func_110124_au());
        if (state == null) return;
        long now = System.currentTimeMillis();
        if (state.afterimageHitUntilMillis > now
            && event.getAmount() >= 1.5F
            && !OwnedEntityDetector.isOwned(event.getEntityLiving())) {
            // Zeroing the window means only one hit per dodge gets the bonus.
            state.afterimageHitUntilMillis = 0L;
            double bonus = DexterityPassiveRules.flowAfterimageNextHitBonus();
            event.setAmount((float) (event.getAmount() * (1.0D + bonus)));
        }
    }

    private static void handleDirectDamage(ServerPlayerEntity player, PlayerProgressData data, LivingDamageEvent event) {
        DexterityState state = state(player);
        int flowState = activeLevel(data, "solslevelingsystem:dex/flow_state");
        if (flowState <= 0) return;

        long now = System.currentTimeMillis();
        // Evasion needs full stacks and an expired cooldown. The roll then uses the level, the
        // stack count and a fresh random double.
        boolean evasionReady = state.flow.getStacks() >= DexterityPassiveRules.flowMaximumStacks()
            && now >= state.evasionCooldownUntilMillis;
        if (evasionReady && DexterityPassiveRules.flowEvasionRoll(
            flowState, state.flow.getStacks(), player.func_70681_au().nextDouble())) {
            event.setCanceled(true);
            state.evasionCooldownUntilMillis = now + DexterityPassiveRules.flowEvasionCooldownMillis();
            // The result of removeOneStack is not needed here because the state is sent
            // regardless.
            state.flow.removeOneStack(flowState);
            player.field_70170_p.func_184133_a(null, player.func_233580_cy_(),
                SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.7F, 1.45F);
            LevelingNetwork.sendPassiveCue(player, "dodge", flowState, 30);
            if (player.field_70170_p instanceof ServerWorld) {
                ((ServerWorld) player.field_70170_p).func_195598_a(ParticleTypes.field_197613_f,
                    player.func_226277_ct_(), player.func_226278_cu_() + 0.5D, player.func_226281_cx_(),
                    8, 0.35D, 0.25D, 0.35D, 0.08D);
            }
            // At levels with an afterimage, a dodge opens both a timed speed bonus and a window
            // for the next-hit damage bonus.
            if (DexterityPassiveRules.flowHasAfterimage(flowState)) {
                state.afterimageSpeedUntilMillis = now + DexterityPassiveRules.flowAfterimageSpeedMillis();
                state.afterimageHitUntilMillis = now + DexterityPassiveRules.flowAfterimageHitWindowMillis();
            }
            sendFlowState(player, state, flowState);
            // Reconciling now applies the afterimage speed immediately instead of waiting for the
            // next tick.
            reconcileMovementModifiers(player, data, state);
            return;
        }

        // Without a dodge, levels that strip stacks lose one per direct hit. A sync follows only
        // when a stack was actually removed.
        if (DexterityPassiveRules.flowHitsStripStacks(flowState)
            && state.flow.removeOneStack(flowState)) {
            sendFlowState(player, state, flowState);
            reconcileMovementModifiers(player, data, state);
        }
    }

    private static void tickFlow(ServerPlayerEntity player, PlayerProgressData data) {
        DexterityState state = state(player);
        int flowState = activeLevel(data, "solslevelingsystem:dex/flow_state");
        // The dimension key string is kept so a change of dimension can be detected by string
        // comparison.
        String dimension = player.field_70170_p.func_234923_W_().func_240901_a_().toString();
        double x = player.func_226277_ct_();
        double y = player.func_226278_cu_();
        double z = player.func_226281_cx_();
        // The first tick for a state only records the position, since there is no earlier one to
        // measure a delta from.
        if (!state.positionInitialized) {
            state.rememberPosition(dimension, x, y, z);
            sendFlowState(player, state, flowState);
            reconcileMovementModifiers(player, data, state);
            return;
        }

        double deltaX = x - state.lastX;
        double deltaY = y - state.lastY;
        double deltaZ = z - state.lastZ;
        double movedSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        boolean dimensionChanged = !dimension.equals(state.lastDimension);
        // A dimension change or a jump over 3 blocks counts as a teleport and is never eligible
        // movement.
        boolean teleported = dimensionChanged || movedSquared > TELEPORT_DISTANCE_SQUARED;
        // Riding, elytra gliding and creative flight never build flow
        boolean eligibleMode = !player.func_184218_aH()
            && !player.func_184613_cA()
            && !player.field_71075_bZ.field_75100_b;
        double horizontalSquared = deltaX * deltaX + deltaZ * deltaZ;
        // Sprinting needs horizontal movement. Example: deltaX 0.1 and deltaZ 0 gives 0.01, above
        // 0.0004, so it counts; a 0.01-block step gives 0.0001 and does not.
        boolean sprinting = player.func_70051_ag() && horizontalSquared > MOVEMENT_EPSILON_SQUARED;
        boolean swimming = player.func_203007_ba() && movedSquared > MOVEMENT_EPSILON_SQUARED;
        boolean climbing = player.func_70617_f_()
            && Math.abs(deltaY) > Math.sqrt(MOVEMENT_EPSILON_SQUARED);
        boolean movedEligibly = eligibleMode && !teleported
            && (sprinting || swimming || climbing);
        // The position is stored before the flow update, so the next delta always starts from this
        // tick.
        state.rememberPosition(dimension, x, y, z);

        boolean changed;
        // With the passive inactive, any stacks are cleared rather than ticked.
        if (flowState <= 0) {
            changed = state.flow.clear();
        } else {
            changed = state.flow.tick(flowState, movedEligibly,
                isMovementDisrupted(player), teleported);
        }

        // A resend also happens when the level or stack count differs from what was last sent,
        // such as a level change with unchanged stacks. The -1 sentinels force the first send.
        if (changed || state.lastSentFlowLevel != flowState
            || state.lastSentFlowStacks != state.flow.getStacks()) {
            sendFlowState(player, state, flowState);
        }
        // Runs every tick so a time-based afterimage speed bonus is removed once its window
        // passes.
        reconcileMovementModifiers(player, data, state);
    }

    // Strong slowness or any effect whose name suggests a stun or root
    private static boolean isMovementDisrupted(ServerPlayerEntity player) {
        // Slowness with a func_76458_c value of 2 or more counts as disruption.
        EffectInstance slowness = player.func_70660_b(Effects.field_76421_d);
        if (slowness != null && slowness.func_76458_c() >= 2) return true;
        for (EffectInstance effect : player.func_70651_bq()) {
            // The lowercasing uses Locale.ROOT so the substring match ignores case and does not
            // depend on the default locale.
            String id = effect.func_188419_a().func_76393_a().toLowerCase(Locale.ROOT);
            if (id.contains("stun") || id.contains("root") || id.contains("immobil")
                || id.contains("paraly")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damage is direct when the source fails func_94541_c, has an attacker or a direct entity, and
     * neither of those is the player.
     */
    private static boolean isDirectDamage(ServerPlayerEntity player, DamageSource source) {
        Entity attacker = source.func_76346_g();
        Entity direct = source.func_76364_f();
        return !source.func_94541_c()
            && (attacker != null || direct != null)
            && attacker != player && direct != player;
    }

    private static void reconcileMovementModifiers(ServerPlayerEntity player, PlayerProgressData data,
                                                   DexterityState state) {
        int flowState = activeLevel(data, "solslevelingsystem:dex/flow_state");
        // At level 0 stacks count as 0, so every flow modifier is removed. Example: 0.02 per stack
        // with 3 stacks gives 0.06 as MULTIPLY_TOTAL, roughly ×1.06.
        int stacks = flowState <= 0 ? 0 : state.flow.getStacks();
        double flowSpeed = DexterityPassiveRules.flowSpeedPerStack(flowState) * stacks;
        double flowAttackSpeed = DexterityPassiveRules.flowAttackSpeedPerStack(flowState) * stacks;
        long now = System.currentTimeMillis();
        double afterimageSpeed = flowState > 0 && state.afterimageSpeedUntilMillis > now
            ? DexterityPassiveRules.flowAfterimageSpeedBonus() : 0.0D;
        // Both speed modifiers go on field_233821_d_; attack speed goes on field_233825_h_.
        replace(player.func_110148_a(Attributes.field_233821_d_), FLOW_SPEED,
            "Sol leveling flow state", flowSpeed);
        replace(player.func_110148_a(Attributes.field_233821_d_), AFTERIMAGE_SPEED,
            "Sol leveling flow afterimage", afterimageSpeed);
        replace(player.func_110148_a(Attributes.field_233825_h_), FLOW_ATTACK_SPEED,
            "Sol leveling flow attack speed", flowAttackSpeed);
    }

    // Keeps an unchanged modifier; otherwise removes it and re-adds it only for a positive amount
    private static void replace(ModifiableAttributeInstance attribute, UUID id, String name, double amount) {
        // A player without the attribute is skipped.
        if (attribute == null) return;
        AttributeModifier old = attribute.func_111127_a(id);
        if (old != null && amount > 0.0D
            && Double.compare(old.func_111164_d(), amount) == 0) {
            return;
        }
        // The old modifier is removed first so only one modifier with this id is ever present. An
        // amount of 0 leaves it removed.
        if (old != null) attribute.func_111124_b(old);
        if (amount > 0.0D) {
            attribute.func_233767_b_(new AttributeModifier(
                id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Returns the stored level only if passives are enabled in config and for this id, the level
     * is positive, the player level meets the configured requirement and the dex rank is high
     * enough. Otherwise it returns 0.
     */
    private static int activeLevel(PlayerProgressData data, String passiveId) {
        if (!(Boolean) LevelingCommonConfig.PASSIVES_ENABLED.get()
            || !data.isAptitudePassiveEnabled(passiveId)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(passiveId);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap())
            < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(passiveId, level)) {
            return 0;
        }
        // The rank check uses the effective allocation built from the allocation, aptitude cap and
        // earned entitlement, not the raw allocation.
        AptitudeAllocation effectiveAllocation = AptitudeAllocation.effective(
            data.getAllocation(), LevelingCommonConfig.aptitudeCap(),
            data.getEarnedEntitlement());
        return effectiveAllocation.rank("solslevelingsystem:dex")
            >= DexterityPassiveRules.requiredAptitudeRank(passiveId, level) ? level : 0;
    }

    /**
     * Records what was sent so tickFlow can skip redundant sends. It then sends the state to the
     * player and broadcasts the visual.
     */
    private static void sendFlowState(ServerPlayerEntity player, DexterityState state, int flowState) {
        int stacks = flowState <= 0 ? 0 : state.flow.getStacks();
        state.lastSentFlowLevel = flowState;
        state.lastSentFlowStacks = stacks;
        LevelingNetwork.sendFlowState(player, flowState, stacks);
        LevelingNetwork.broadcastPassiveVisual(player, "flow", flowState, stacks);
    }

    private static DexterityState state(ServerPlayerEntity player) {
        return STATES.computeIfAbsent(player.func_110124_au(), ignored -> new DexterityState());
    }

    /**
     * Returns 0 for a null player, a player without state, or an elapsed cooldown.
     */
    public static long flowEvasionCooldownRemainingMillis(ServerPlayerEntity player, long nowMillis) {
        if (player == null) return 0L;
        DexterityState state = STATES.get(player.func_110124_au());
        return state == null ? 0L : Math.max(0L, state.evasionCooldownUntilMillis - nowMillis);
    }

    /**
     * Drops the state, removes all three modifiers by passing 0, and sends zeroed flow. Tracking
     * then restarts from an uninitialized position on the next tick.
     */
    public static void clear(ServerPlayerEntity player) {
        if (player == null) return;
        STATES.remove(player.func_110124_au());
        ModifiableAttributeInstance movement = player.func_110148_a(Attributes.field_233821_d_);
        replace(movement, FLOW_SPEED, "Sol leveling flow state", 0.0D);
        replace(movement, AFTERIMAGE_SPEED, "Sol leveling flow afterimage", 0.0D);
        replace(player.func_110148_a(Attributes.field_233825_h_), FLOW_ATTACK_SPEED,
            "Sol leveling flow attack speed", 0.0D);
        LevelingNetwork.sendFlowState(player, 0, 0);
        LevelingNetwork.broadcastPassiveVisual(player, "flow", 0, 0);
    }

    /**
     * Mutable per-player data, accessed only through STATES.
     */
    private static final class DexterityState {
        final DexterityFlowState flow = new DexterityFlowState();
        boolean positionInitialized;
        String lastDimension = "";
        double lastX, lastY, lastZ;
        /**
         * The -1 sentinels never match a real send, so the first tick always syncs.
         */
        int lastSentFlowLevel = -1;
        int lastSentFlowStacks = -1;
        /**
         * These are System.currentTimeMillis deadlines; the default 0 reads as already expired.
         */
        long evasionCooldownUntilMillis;
        long afterimageSpeedUntilMillis;
        long afterimageHitUntilMillis;

        /**
         * Marks the state initialized so tickFlow computes deltas from here on.
         */
        void rememberPosition(String dimension, double x, double y, double z) {
            this.positionInitialized = true;
            this.lastDimension = dimension;
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
        }
    }
}
