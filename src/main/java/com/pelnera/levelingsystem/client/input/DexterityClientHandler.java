/*
 * Applies dexterity passives on the client for the local player. Movement input is scaled while a
 * mobile-handling item is in use, climbing is applied every pre-tick, and sprint is kept through
 * short falls. airControlMultiplier exposes an air-control factor to other callers. Each passive's
 * effective level comes from activeLevel, which reads the cached own snapshot. The short-fall
 * sprint state is one static flag that clear() resets.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.state.ClientFlowState;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.passive.DexterityCompatibilityTags;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class DexterityClientHandler {
    /**
     * Set while the player sprints in a fall that still qualifies. It is cleared on ground contact
     * or when the fall stops qualifying.
     */
    private static boolean shortFallSprintArmed;

    private DexterityClientHandler() {
    }

    /**
     * Strafe and forward impulses are multiplied by the compensation factor only while the player
     * is using an item tagged for mobile handling and is not riding. At level 0 the input is left
     * untouched.
     */
    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        Player player = event.getEntity();
        ClientProgressSnapshot snapshot = ClientLevelingState.getOwnSnapshot();
        Input input = event.getInput();
        int mobileLevel = activeLevel(snapshot, "solslevelingsystem:dex/mobile_handling");
        if (mobileLevel > 0 && player.isUsingItem() && !player.isPassenger()
                && DexterityCompatibilityTags.isMobileHandlingItem(player.getUseItem())) {
            float compensation = DexterityPassiveRules.mobileHandlingInputCompensation(mobileLevel);
            input.leftImpulse *= compensation;
            input.forwardImpulse *= compensation;
        }
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Pre event) {
        // Restricted to the client's own player, because the snapshot describes only its own
        // progress.
        if (event.getEntity() instanceof LocalPlayer && event.getEntity() == Minecraft.getInstance().player) {
            LocalPlayer player = (LocalPlayer) event.getEntity();
            ClientProgressSnapshot snapshot = ClientLevelingState.getOwnSnapshot();
            // Called every tick even at level 0, so the handler always receives the current level.
            DexterityPassiveHandler.applyClimbing(player, activeLevel(snapshot, "solslevelingsystem:dex/agile_climber"));
            maintainShortFallSprint(player, snapshot);
        }
    }

    /**
     * The order of checks matters. Landing disarms first. Then a fall that fails
     * flowPreservesShortFallSprint (level, stacks, fall distance) disarms. Sprinting while the
     * fall qualifies arms the flag. Only when the player is armed and no longer sprinting is
     * sprint restored, and only if sprint-like conditions hold: no wall contact, water, item use
     * or riding; no blindness; food above 6 or may fly; forward impulse at least 0.8.
     */
    private static void maintainShortFallSprint(LocalPlayer player, ClientProgressSnapshot snapshot) {
        int level = activeLevel(snapshot, "solslevelingsystem:dex/flow_state");
        int stacks = flowStacks(level);
        if (player.onGround()) {
            shortFallSprintArmed = false;
            return;
        }
        if (!DexterityPassiveRules.flowPreservesShortFallSprint(
                level, stacks, player.fallDistance)) {
            shortFallSprintArmed = false;
            return;
        }
        if (player.isSprinting()) {
            shortFallSprintArmed = true;
            return;
        }
        if (shortFallSprintArmed
                && !player.horizontalCollision
                && !player.isInWater()
                && !player.isUsingItem()
                && !player.isPassenger()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && (player.getFoodData().getFoodLevel() > 6 || player.getAbilities().mayfly)
                && player.input.forwardImpulse >= 0.8F) {
            // Restoring sprint leaves the flag armed, and the next tick's sprinting check re-arms
            // it anyway.
            player.setSprinting(true);
        }
    }

    /**
     * Stacks only count when ClientFlowState's passive level equals the snapshot's active level.
     * For example, active level 2 with flow state at level 1 gives 0 stacks.
     */
    private static int flowStacks(int activeFlowLevel) {
        return activeFlowLevel > 0
                && ClientFlowState.getPassiveLevel() == activeFlowLevel
                ? ClientFlowState.getStacks()
                : 0;
    }

    /**
     * Returns the stored level only if passives are enabled globally and for this id, the level is
     * above 0, the player level reaches the configured requirement for that level, and the dex
     * allocation reaches the required rank. Otherwise it returns 0, never a lower level. For
     * example, level 3 with too little dex allocation yields 0.
     */
    private static int activeLevel(ClientProgressSnapshot snapshot, String id) {
        if (snapshot == null || !snapshot.isPassivesEnabled()
                || !snapshot.isAptitudePassiveEnabled(id)) {
            return 0;
        }
        int level = snapshot.getAptitudePassiveLevel(id);
        return level > 0
                && snapshot.getPlayerLevel() >= LevelingCommonConfig
                        .aptitudePassiveRequiredPlayerLevel(id, level)
                && snapshot.getAllocation("solslevelingsystem:dex")
                        >= DexterityPassiveRules.requiredAptitudeRank(id, level)
                ? level : 0;
    }

    /**
     * Returns 1.0 for anyone but the local player, or when grounded, in water, swimming, climbing,
     * gliding, riding or flying. Otherwise the result is 1 plus the flow bonus, plus half the
     * limit breaker movement bonus while its mode is "active". For example, a flow bonus of 0.1
     * and a movement bonus of 0.2 give 1 + 0.1 + 0.1 = 1.2.
     */
    public static float airControlMultiplier(Player player) {
        if (player == null || player != Minecraft.getInstance().player
                || player.onGround() || player.isInWater() || player.isSwimming()
                || player.onClimbable() || player.isFallFlying() || player.isPassenger()
                || player.getAbilities().flying) {
            return 1.0F;
        }
        ClientProgressSnapshot snapshot = ClientLevelingState.getOwnSnapshot();
        int flowLevel = activeLevel(snapshot, "solslevelingsystem:dex/flow_state");
        double bonus = DexterityPassiveRules.flowAirControlBonus(
                flowLevel, flowStacks(flowLevel));
        ClientLimitBreakerState.Snapshot limit = ClientLimitBreakerState.current();
        if ("active".equals(limit.mode)) {
            bonus += LimitBreakerRules.movementBonus(limit.level) * 0.5;
        }
        return (float) (1.0D + bonus);
    }

    /**
     * Resets only the sprint flag; flow and limit breaker state live in their own classes.
     */
    public static void clear() {
        shortFallSprintArmed = false;
    }
}
