/*
 * Keeps each server player's leveling progress alive across capability attachment, death and
 * respawn cloning, login, logout, dimension changes and server ticks. On death, a serialized
 * snapshot goes both into an in-memory map and into the player's persistent data. During the
 * following clone, the snapshot with the highest "revision" among those and the old player's
 * attached capability is read into the new player's capability. Static maps keyed by player UUID
 * hold that snapshot and the last sampled position and rotation; logout removes all three entries.
 * The tick handler samples those maps once every 20 counted ticks to decide activity and
 * survival-second eligibility.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.forge1165.attribute.PassiveAttributeReconciler;
import com.pelnera.levelingsystem.forge1165.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.forge1165.capability.ProgressNbtCodec;
import com.pelnera.levelingsystem.forge1165.config.BalanceDataManager;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.forge1165.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static Forge event subscribers; the private constructor prevents instances.
 */
public final class PlayerProgressEventHandler {
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/PlayerProgress");
    /**
     * Last sampled position per player, written once every 20 counted ticks; an absent entry makes
     * the next sample a baseline with no movement credit.
     */
    private static final Map<UUID, Vector3d> LAST_POSITION = new ConcurrentHashMap<>();
    private static final Map<UUID, float[]> LAST_ROTATION = new ConcurrentHashMap<>();
    /**
     * In-memory death snapshots, filled by death and consumed by the next death clone; the
     * persistent-data copy backs it up when this map has no entry.
     */
    private static final Map<UUID, CompoundNBT> DEATH_PROGRESS_SNAPSHOTS = new ConcurrentHashMap<>();
    private static final String PENDING_DEATH_PROGRESS_KEY = "solslevelingsystem:pending_death_progress";
    private static final int PENDING_DEATH_PROGRESS_FORMAT = 1;
    /**
     * Resolved once at class load; either may be null if the lookup fails, and
     * invokeCapabilityLifecycle then simply returns false.
     */
    private static final Method REVIVE_CAPS = findCapabilityLifecycleMethod("reviveCaps");
    private static final Method INVALIDATE_CAPS = findCapabilityLifecycleMethod("invalidateCaps");
    /**
     * Counts only END-phase ticks that had a current server, so the 20- and 1,200-tick cadences
     * follow this count, not wall time.
     */
    private static long serverTicks;

    private PlayerProgressEventHandler() {}

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        // Only players receive the progress capability; the provider is tracked against the player
        // before registration, and the added listener invalidates it when Forge invalidates
        // capabilities.
        if (event.getObject() instanceof PlayerEntity) {
            PlayerProgressCapability.Provider provider = new PlayerProgressCapability.Provider();
            PlayerProgressCapability.track((PlayerEntity) event.getObject(), provider);
            event.addCapability(PlayerProgressCapability.ID, provider);
            event.addListener(provider::invalidate);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both sides must be server players; a clone involving any other entity type is ignored
        // and copies nothing.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
                || !(event.getOriginal() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity oldPlayer = (ServerPlayerEntity) event.getOriginal();
        ServerPlayerEntity newPlayer = (ServerPlayerEntity) event.getPlayer();
        CompoundNBT snapshot = null;
        // Death snapshots are considered first and the currently attached capability last; because
        // newestSnapshot lets the candidate win ties, a later source with an equal revision
        // replaces an earlier one.
        if (event.isWasDeath()) {
            snapshot = newestSnapshot(snapshot, DEATH_PROGRESS_SNAPSHOTS.get(oldPlayer.func_110124_au()));
            snapshot = newestSnapshot(snapshot, readPersistentDeathSnapshot(oldPlayer));
        }
        snapshot = newestSnapshot(snapshot, PlayerProgressCapability.serializeAttached(oldPlayer));
        boolean revived = false;
        // With no snapshot from any source, the old player's capabilities are revived through
        // reflection so the lazy optional can resolve, and the result is serialized directly.
        if (snapshot == null) {
            revived = invokeCapabilityLifecycle(REVIVE_CAPS, oldPlayer);
            snapshot = PlayerProgressCapability.get(oldPlayer).resolve()
                    .map(ProgressNbtCodec::write)
                    .orElse(null);
        }
        // Invalidation runs only when this method did the reviving, returning the old player to
        // the state Forge left it in.
        if (revived) {
            invokeCapabilityLifecycle(INVALIDATE_CAPS, oldPlayer);
        }
        if (snapshot == null) {
            LOGGER.error("Could not preserve leveling progress while cloning player {}", oldPlayer.func_110124_au());
            return;
        }

        // The new player's capability must already resolve here; if it doesn't, the snapshot is
        // dropped and only an error is logged.
        Optional<PlayerProgressData> destination = PlayerProgressCapability.get(newPlayer).resolve();
        if (!destination.isPresent()) {
            LOGGER.error("New player {} has no leveling capability during clone", newPlayer.func_110124_au());
            return;
        }
        PlayerProgressData newData = destination.get();
        // The three configured caps are passed to the codec along with the snapshot on every
        // clone, whether or not it follows a death.
        ProgressNbtCodec.read(newData, snapshot,
                LevelingCommonConfig.aptitudeCap(), LevelingCommonConfig.playerCap(),
                LevelingCommonConfig.masteryCap());
        // After a successful death clone, every pending death copy (map entry and both players'
        // persistent keys) is removed so a later clone can't reapply it, survival counters restart
        // from zero and the revision is incremented.
        if (event.isWasDeath()) {
            DEATH_PROGRESS_SNAPSHOTS.remove(oldPlayer.func_110124_au());
            clearPersistentDeathSnapshot(oldPlayer);
            clearPersistentDeathSnapshot(newPlayer);
            newData.setSurvivalStreakSeconds(0L);
            newData.setSurvivalEligibleSeconds(0L);
            newData.incrementRevision();
        }
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Login first reconciles and marks activity, then sends configuration, public levels and
        // meditation state to the joining player, announces the player's own level, and ends with
        // a forced sync and the limit-breaker hook.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        LevelingService.INSTANCE.reconcile(player);
        LevelingService.INSTANCE.markActivity(player);
        LevelingNetwork.sendServerConfiguration(player);
        LevelingNetwork.sendPublicLevels(player);
        MeditationStateTracker.INSTANCE.sendSnapshot(player);
        LevelingNetwork.broadcastPublicLevel(player);
        LevelingService.INSTANCE.forceSync(player);
        LimitBreakerHandler.onLogin(player);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // A logout within 15,000 ms of the last combat costs the survival streak; for example,
        // combat at 100,000 ms and logout at 110,000 ms gives 10,000 and resets it, while logout
        // at 120,000 ms gives 20,000 and keeps it.
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (System.currentTimeMillis() - data.getLastCombatEpochMillis() <= 15_000L) {
                LevelingService.INSTANCE.resetSurvivalStreak(player);
            }
        });
        // Session, rate-limit, public-level, tracker and passive state are all dropped; intellect
        // and luck use their clearSession variants here, unlike the death and dimension paths.
        LevelingService.INSTANCE.clearSession(player);
        LevelingNetwork.clearPlayerRateLimits(player.func_110124_au());
        LevelingNetwork.removePublicLevel(player.func_110124_au());
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clearSession(player);
        LuckPassiveHandler.clearSession(player);
        LimitBreakerHandler.onLogout(player, LimitBreakerHandler.isServerStopping());
        DEATH_PROGRESS_SNAPSHOTS.remove(player.func_110124_au());
        LAST_POSITION.remove(player.func_110124_au());
        LAST_ROTATION.remove(player.func_110124_au());
    }

    @SubscribeEvent
    public static void playerLevelChanged(PlayerLevelChangedEvent event) {
        // Any level change re-broadcasts the player's public level.
        LevelingNetwork.broadcastPublicLevel(event.getPlayer());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // Respawn only reconciles and forces a sync; progress itself was already transferred by
        // clone.
        LevelingService.INSTANCE.reconcile(player);
        LevelingService.INSTANCE.forceSync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // Transient meditation, surge and passive state is cleared, and the sampled position and
        // rotation are removed so the first tick in the new dimension only sets a baseline instead
        // of counting the jump as movement.
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clear(player);
        LAST_POSITION.remove(player.func_110124_au());
        LAST_ROTATION.remove(player.func_110124_au());
        // Activity is marked before reconcile and sync so the dimension change itself counts as
        // activity.
        LevelingService.INSTANCE.markActivity(player);
        LevelingService.INSTANCE.reconcile(player);
        LevelingService.INSTANCE.forceSync(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Lowest priority with a cancellation check means the snapshot is taken only for deaths
        // that no other listener cancelled.
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        // The snapshot is stored twice: in the in-memory map and in the player's persistent data,
        // where readPersistentDeathSnapshot can recover it during clone if the map has no entry.
        PlayerProgressCapability.get(player).resolve()
                .map(ProgressNbtCodec::write)
                .ifPresent(snapshot -> {
                    DEATH_PROGRESS_SNAPSHOTS.put(player.func_110124_au(), snapshot);
                    persistDeathSnapshot(player, snapshot);
                });
        // The death handler clears the same trackers and passive handlers as the dimension
        // handler, then resets the survival streak.
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clear(player);
        LevelingService.INSTANCE.resetSurvivalStreak(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damageInterruptsMeditation(LivingDamageEvent event) {
        // Cancelled events, zero or negative damage and non-server-player targets are ignored;
        // otherwise meditation ends and the leveling screen is closed.
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        MeditationStateTracker.INSTANCE.clear(player);
        LevelingNetwork.closeLevelingScreen(player);
    }

    @SubscribeEvent
    public static void interaction(PlayerInteractEvent event) {
        // Any interaction event from a server player counts as activity.
        if (event.getPlayer() instanceof ServerPlayerEntity)
            LevelingService.INSTANCE.markActivity((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Both data managers are registered as reload listeners every time Forge collects them.
        event.addListener(ClassificationOverrides.INSTANCE);
        event.addListener(BalanceDataManager.INSTANCE);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts; flushDue then runs on every counted tick, and the remaining
        // work only on every 20th.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        LevelingService.INSTANCE.flushDue(server);
        if (++serverTicks % 20L != 0L) return;
        long now = System.currentTimeMillis();
        MeditationStateTracker.INSTANCE.tick(server, now);
        // Per player, activity is credited by a look change, a recent action, or ground movement
        // outside the combat window, then passives are reconciled and one survival second is
        // advanced.
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            Vector3d current = player.func_213303_ch();
            Vector3d previous = LAST_POSITION.put(player.func_110124_au(), current);
            float[] rotation = new float[]{player.field_70177_z, player.field_70125_A};
            float[] previousRotation = LAST_ROTATION.put(player.func_110124_au(), rotation);
            // Movement credit needs a prior sample, both player state checks, and a measure of at
            // least 0.04 between the two sampled positions.
            boolean deliberateGroundMovement = previous != null && !player.func_184218_aH()
                    && player.func_233570_aj_()
                    && previous.func_72436_e(current) >= 0.04D;
            // The first rotation component's difference is passed through MathHelper before the
            // 1.0 threshold, while the second is compared directly; either reaching 1.0 counts.
            boolean deliberateLook = previousRotation != null && !player.func_184218_aH()
                    && (Math.abs(MathHelper.func_76142_g(rotation[0] - previousRotation[0])) >= 1.0F
                    || Math.abs(rotation[1] - previousRotation[1]) >= 1.0F);
            // The difference between the Util clock value and the player's value must be at most
            // 1,500 for this to count.
            boolean recentVanillaAction = Util.func_211177_b() - player.func_154331_x() <= 1_500L;
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                // Ground movement is ignored within 2,000 ms of the last combat; at 1,500 ms it
                // gives no credit, at 2,500 ms it does.
                boolean movementOutsideKnockback =
                        now - data.getLastCombatEpochMillis() > 2_000L;
                if (deliberateLook || recentVanillaAction
                        || deliberateGroundMovement && movementOutsideKnockback)
                    LevelingService.INSTANCE.markActivity(player);
                PassiveAttributeReconciler.reconcile(player, data);
                // Eligibility needs activity within 120,000 ms and danger within 300,000 ms, plus
                // four player status checks; for example, danger 400,000 ms ago makes every second
                // ineligible even when the player is active.
                boolean active = now - data.getLastActivityEpochMillis() <= 120_000L;
                boolean danger = now - data.getLastDangerEpochMillis() <= 300_000L;
                boolean eligible = player.func_70089_S() && !player.func_184812_l_() && !player.func_175149_v()
                        && !player.func_70608_bn() && active && danger;
                LevelingService.INSTANCE.advanceSurvivalSecond(player, eligible);
            });
        }
        // Since 1,200 is a multiple of 20, this runs on every 60th sampling pass, for example at
        // counted tick 1,200.
        if (serverTicks % 1_200L == 0L) CombatProgressionHandler.cleanup(now);
    }

    /**
     * Looks up a no-argument method on CapabilityProvider; a RuntimeException is logged and turned
     * into null rather than failing class initialization.
     */
    private static Method findCapabilityLifecycleMethod(String name) {
        try {
            Method method = ObfuscationReflectionHelper.findMethod(
                    CapabilityProvider.class, name, new Class<?>[0]);
            method.setAccessible(true);
            return method;
        } catch (RuntimeException unavailable) {
            LOGGER.warn("Capability clone lifecycle method {} is unavailable; clone recovery will use the currently visible capability", name);
            return null;
        }
    }

    private static boolean invokeCapabilityLifecycle(Method method, net.minecraft.entity.Entity entity) {
        // Returns true only when the reflective call completed; a null method or entity and a
        // reflective failure both return false, so the caller skips invalidation.
        if (method == null || entity == null) return false;
        try {
            method.invoke(entity);
            return true;
        } catch (ReflectiveOperationException ignored) {
            // Reflection failure is recoverable for this clone because capability access below
            // still uses Forge's public lazy-optional API.
            return false;
        }
    }

    private static void persistDeathSnapshot(ServerPlayerEntity player, CompoundNBT snapshot) {
        // The wrapper records a format number, the owner's UUID and a creation time, so the reader
        // can reject data written in another format or for another player.
        CompoundNBT recovery = new CompoundNBT();
        recovery.func_74768_a("format", PENDING_DEATH_PROGRESS_FORMAT);
        recovery.func_186854_a("player", player.func_110124_au());
        recovery.func_74772_a("created_at_ms", System.currentTimeMillis());
        recovery.func_218657_a("progress", snapshot.func_74737_b());
        player.getPersistentData().func_218657_a(PENDING_DEATH_PROGRESS_KEY, recovery);
    }

    private static CompoundNBT readPersistentDeathSnapshot(ServerPlayerEntity player) {
        CompoundNBT persistent = player.getPersistentData();
        // The key must be present with the expected tag type; otherwise there is no pending
        // snapshot and null is returned quietly.
        if (!persistent.func_150297_b(PENDING_DEATH_PROGRESS_KEY, 10)) return null;
        CompoundNBT recovery = persistent.func_74775_l(PENDING_DEATH_PROGRESS_KEY);
        // A wrong format, a missing or mismatched player UUID, or a missing progress compound all
        // lead to a warning and a null result.
        if (recovery.func_74762_e("format") != PENDING_DEATH_PROGRESS_FORMAT
                || !recovery.func_186855_b("player")
                || !player.func_110124_au().equals(recovery.func_186857_a("player"))
                || !recovery.func_150297_b("progress", 10)) {
            LOGGER.warn("Discarding invalid pending death recovery data for {}", player.func_110124_au());
            return null;
        }
        return recovery.func_74775_l("progress").func_74737_b();
    }

    private static void clearPersistentDeathSnapshot(ServerPlayerEntity player) {
        // Removes only the pending death key and leaves any other persistent data untouched.
        player.getPersistentData().func_82580_o(PENDING_DEATH_PROGRESS_KEY);
    }

    private static CompoundNBT newestSnapshot(CompoundNBT current, CompoundNBT candidate) {
        // A null candidate keeps current, and a null current takes the candidate; otherwise the
        // candidate wins when its revision is equal or higher. For example, current revision 5
        // with a candidate at 5 returns the candidate, while a candidate at 4 keeps current.
        if (candidate == null) return current;
        if (current == null || candidate.func_74763_f("revision") >= current.func_74763_f("revision"))
            return candidate.func_74737_b();
        return current;
    }
}
