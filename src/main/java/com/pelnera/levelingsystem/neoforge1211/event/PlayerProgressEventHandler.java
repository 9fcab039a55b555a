/*
 * Handles player lifecycle, interaction, death, damage, reload and server tick events. Login
 * reconciles and syncs the player's data. Logout, dimension change and death clear per-player
 * passive and meditation state. Interactions mark the player as active. Every tick flushes pending
 * leveling work; every 20th tick compares each player's position and rotation with the last sample
 * to decide activity, reconciles passive attributes and advances the survival timer. The position
 * and rotation maps and the tick counter are shared state owned by this class and cleared per
 * player on logout and dimension change.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.neoforge1211.attribute.PassiveAttributeReconciler;
import com.pelnera.levelingsystem.neoforge1211.config.BalanceDataManager;
import com.pelnera.levelingsystem.neoforge1211.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.neoforge1211.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Centralized player activity tracking plus per-second survival ticking.
 *
 * <p>Movement counts as activity only when it is ground travel outside the knockback
 * window after combat, while look changes always count.</p>
 */
public final class PlayerProgressEventHandler {
    /**
     * Position sampled on the previous once-per-second pass; a missing entry means the next pass
     * cannot count movement for that player.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new ConcurrentHashMap<>();
    /**
     * Yaw and pitch from the previous pass, stored in that order.
     */
    private static final Map<UUID, float[]> LAST_ROTATION = new ConcurrentHashMap<>();
    /**
     * Counts ServerTickEvent.Post calls and drives the 20-tick and 1200-tick cadences.
     */
    private static long serverTicks;

    private PlayerProgressEventHandler() {
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LevelingService.INSTANCE.reconcile(player);
            LevelingService.INSTANCE.markActivity(player);
            LevelingNetwork.sendServerConfiguration(player);
            LevelingNetwork.sendPublicLevels(player);
            MeditationStateTracker.INSTANCE.sendSnapshot(player);
            LevelingNetwork.broadcastPublicLevel(player);
            LevelingService.INSTANCE.forceSync(player);
            LimitBreakerHandler.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // Leaving within 15 seconds of the last combat resets the survival streak; for
            // example, combat at time t and logout at t plus 10,000 ms resets it.
            if (System.currentTimeMillis() - data.getLastCombatEpochMillis() <= 15_000L) {
                LevelingService.INSTANCE.resetSurvivalStreak(player);
            }
        });
        LevelingService.INSTANCE.clearSession(player);
        LevelingNetwork.clearPlayerRateLimits(player.getUUID());
        LevelingNetwork.removePublicLevel(player.getUUID());
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clearSession(player);
        LuckPassiveHandler.clearSession(player);
        MasteryNodeHandler.clear(player);
        // The limit breaker is told whether the logout comes from the server stopping.
        LimitBreakerHandler.onLogout(player, LimitBreakerHandler.isServerStopping());
        LAST_POSITION.remove(player.getUUID());
        LAST_ROTATION.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void playerLevelChanged(PlayerLevelChangedEvent event) {
        LevelingNetwork.broadcastPublicLevel(event.getPlayer());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LevelingService.INSTANCE.reconcile(player);
            LevelingService.INSTANCE.forceSync(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Clearing the samples means the coordinate jump into the new dimension is never compared
        // against the old position, and marking activity keeps the player counted as active.
        if (event.getEntity() instanceof ServerPlayer player) {
            MeditationStateTracker.INSTANCE.clear(player);
            LastResortSurgeTracker.INSTANCE.clear(player);
            VitalityPassiveHandler.clear(player);
            DefensePassiveHandler.clear(player);
            DexterityPassiveHandler.clear(player);
            IntellectPassiveHandler.clear(player);
            MasteryNodeHandler.clear(player);
            LAST_POSITION.remove(player.getUUID());
            LAST_ROTATION.remove(player.getUUID());
            LevelingService.INSTANCE.markActivity(player);
            LevelingService.INSTANCE.reconcile(player);
            LevelingService.INSTANCE.forceSync(player);
        }
    }

    /**
     * LOWEST priority plus the cancel check means state is cleared only for deaths that no earlier
     * handler cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            MeditationStateTracker.INSTANCE.clear(player);
            LastResortSurgeTracker.INSTANCE.clear(player);
            VitalityPassiveHandler.clear(player);
            DefensePassiveHandler.clear(player);
            DexterityPassiveHandler.clear(player);
            IntellectPassiveHandler.clear(player);
            MasteryNodeHandler.clear(player);
            LevelingService.INSTANCE.resetSurvivalStreak(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damageInterruptsMeditation(LivingDamageEvent.Post event) {
        // Only damage that actually landed interrupts meditation and closes the leveling screen.
        if (event.getNewDamage() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MeditationStateTracker.INSTANCE.clear(player);
        LevelingNetwork.closeLevelingScreen(player);
    }

    @SubscribeEvent
    public static void rightClickItem(PlayerInteractEvent.RightClickItem event) {
        markInteraction(event);
    }

    @SubscribeEvent
    public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        markInteraction(event);
    }

    @SubscribeEvent
    public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        markInteraction(event);
    }

    @SubscribeEvent
    public static void entityInteract(PlayerInteractEvent.EntityInteract event) {
        markInteraction(event);
    }

    @SubscribeEvent
    public static void entityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        markInteraction(event);
    }

    private static void markInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LevelingService.INSTANCE.markActivity(player);
        }
    }

    /**
     * Both data managers reload together with the server's data packs.
     */
    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(ClassificationOverrides.INSTANCE);
        event.addListener(BalanceDataManager.INSTANCE);
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Pending leveling work is flushed on every tick, before the once-per-second gate.
        LevelingService.INSTANCE.flushDue(server);
        // The pre-increment makes ticks 20, 40 and so on pass, about once per second at 20 ticks
        // per second.
        if (++serverTicks % 20L != 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        MeditationStateTracker.INSTANCE.tick(server, now);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Vec3 current = player.position();
            // put returns the previous sample, which is null on a player's first pass or after
            // their samples were cleared.
            Vec3 previous = LAST_POSITION.put(player.getUUID(), current);
            float[] rotation = new float[] { player.getYRot(), player.getXRot() };
            float[] previousRotation = LAST_ROTATION.put(player.getUUID(), rotation);

            // A squared distance of 0.04 means at least 0.2 blocks moved between passes while on
            // the ground and not riding anything.
            boolean deliberateGroundMovement = previous != null
                    && !player.isPassenger()
                    && player.onGround()
                    && previous.distanceToSqr(current) >= 0.04D;
            // Yaw is wrapped, so a turn from 359 to 1 degrees gives a wrapped difference of 2 and
            // counts. Pitch is compared without wrapping.
            boolean deliberateLook = previousRotation != null
                    && !player.isPassenger()
                    && (Math.abs(Mth.wrapDegrees(rotation[0] - previousRotation[0])) >= 1.0F
                    || Math.abs(rotation[1] - previousRotation[1]) >= 1.0F);
            // This uses the game's millisecond clock, Util.getMillis, while the other timers in
            // this pass use wall-clock time.
            boolean recentVanillaAction = Util.getMillis() - player.getLastActionTime() <= 1_500L;

            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                // Ground movement within two seconds of combat is treated as possible knockback
                // and does not mark activity.
                boolean movementOutsideKnockback = now - data.getLastCombatEpochMillis() > 2_000L;
                if (deliberateLook || recentVanillaAction
                        || (deliberateGroundMovement && movementOutsideKnockback)) {
                    LevelingService.INSTANCE.markActivity(player);
                }
                PassiveAttributeReconciler.reconcile(player, data);
                // Survival time accrues only if the player was active in the last two minutes and
                // was in danger in the last five.
                boolean active = now - data.getLastActivityEpochMillis() <= 120_000L;
                boolean danger = now - data.getLastDangerEpochMillis() <= 300_000L;
                boolean eligible = player.isAlive() && !player.isCreative()
                        && !player.isSpectator() && !player.isSleeping()
                        && active && danger;
                // Called on every pass for each player with data, so the service also hears about
                // ineligible seconds.
                LevelingService.INSTANCE.advanceSurvivalSecond(player, eligible);
            });
        }

        // 1200 is a multiple of 20, so this check is reached once every 60 seconds at 20 ticks per
        // second.
        if (serverTicks % 1_200L == 0L) {
            CombatProgressionHandler.cleanup(now);
        }
    }
}
