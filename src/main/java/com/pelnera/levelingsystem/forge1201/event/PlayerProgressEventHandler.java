/*
 * Keeps each player's leveling progress intact across capability attachment, death and respawn
 * cloning, login, logout and dimension changes, and runs periodic activity and survival accounting
 * on the server tick. On death the progress is serialized into an in-memory map keyed by player
 * UUID and into the player's persistent data. The clone handler picks the highest-revision
 * snapshot among those copies and the original's attached capability, then reads it into the new
 * player. The last-position and last-rotation maps are shared with the tick handler, which fills
 * them, while logout and dimension change drop them.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.forge1201.attribute.PassiveAttributeReconciler;
import com.pelnera.levelingsystem.forge1201.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.forge1201.capability.ProgressNbtCodec;
import com.pelnera.levelingsystem.forge1201.config.BalanceDataManager;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.mastery.ClassificationOverrides;
import com.pelnera.levelingsystem.forge1201.meditation.MeditationStateTracker;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PlayerProgressEventHandler {
    private static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem/PlayerProgress");
    /**
     * Baselines from the previous 20-tick sample; a missing entry means the next sample cannot
     * count as movement or look.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new ConcurrentHashMap<>();
    private static final Map<UUID, float[]> LAST_ROTATION = new ConcurrentHashMap<>();
    /**
     * Written by the death handler and consumed by clone; logout also removes it, so an unclaimed
     * snapshot ends with the session.
     */
    private static final Map<UUID, CompoundTag> DEATH_PROGRESS_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Persistent-data key for the recovery compound; readPersistentDeathSnapshot accepts it only
     * when its format equals PENDING_DEATH_PROGRESS_FORMAT.
     */
    private static final String PENDING_DEATH_PROGRESS_KEY = "solslevelingsystem:pending_death_progress";
    private static final int PENDING_DEATH_PROGRESS_FORMAT = 1;
    /**
     * Counts END-phase ticks seen while a server exists and is never reset, so it sets both the
     * 20-tick and the 1200-tick cadence.
     */
    private static long serverTicks;

    private PlayerProgressEventHandler() {}

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player) {
            PlayerProgressCapability.Provider provider = new PlayerProgressCapability.Provider();
            PlayerProgressCapability.track((Player) event.getObject(), provider);
            event.addCapability(PlayerProgressCapability.ID, provider);
            event.addListener(provider::invalidate);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !(event.getOriginal() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer oldPlayer = (ServerPlayer) event.getOriginal();
        ServerPlayer newPlayer = (ServerPlayer) event.getEntity();
        CompoundTag snapshot = null;
        /* Take the newest of the death snapshots and the original's attached capability. */
        if (event.isWasDeath()) snapshot = newestSnapshot(snapshot, DEATH_PROGRESS_SNAPSHOTS.get(oldPlayer.m_20148_()));
        if (event.isWasDeath()) snapshot = newestSnapshot(snapshot, readPersistentDeathSnapshot(oldPlayer));
        snapshot = newestSnapshot(snapshot, PlayerProgressCapability.serializeAttached(oldPlayer));
        // Fallback when nothing could be serialized: the old player's capabilities are revived
        // just long enough to read its data, then invalidated again.
        if (snapshot == null) {
            oldPlayer.reviveCaps();
            snapshot = PlayerProgressCapability.get(oldPlayer).resolve().map(ProgressNbtCodec::write).orElse(null);
            oldPlayer.invalidateCaps();
        }
        if (snapshot == null) {
            LOGGER.error("Could not preserve leveling progress while cloning player {}", oldPlayer.m_20148_());
            return;
        }
        Optional<PlayerProgressData> destination = PlayerProgressCapability.get(newPlayer).resolve();
        if (!destination.isPresent()) {
            LOGGER.error("New player {} has no leveling capability during clone", newPlayer.m_20148_());
            return;
        }
        PlayerProgressData newData = destination.get();
        // The configured aptitude, player and mastery caps are applied while the snapshot is read
        // into the new data.
        ProgressNbtCodec.read(
                newData, snapshot,
                LevelingCommonConfig.aptitudeCap(), LevelingCommonConfig.playerCap(),
                LevelingCommonConfig.masteryCap());
        // After a death both recovery copies are removed from the old and the new entity so a
        // later clone cannot reuse them. The survival counters restart at zero, and the revision
        // is raised so the reset data outranks the restored snapshot.
        if (event.isWasDeath()) {
            DEATH_PROGRESS_SNAPSHOTS.remove(oldPlayer.m_20148_());
            clearPersistentDeathSnapshot(oldPlayer);
            clearPersistentDeathSnapshot(newPlayer);
            newData.setSurvivalStreakSeconds(0L);
            newData.setSurvivalEligibleSeconds(0L);
            newData.incrementRevision();
        }
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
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
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // Leaving within 15 seconds of the last combat costs the survival streak. Example:
            // combat at 100000 ms and logout at 110000 ms gives 10000 <= 15000, so the streak
            // resets, while a logout at 120000 ms keeps it.
            if (System.currentTimeMillis() - data.getLastCombatEpochMillis() <= 15_000L) {
                LevelingService.INSTANCE.resetSurvivalStreak(player);
            }
        });
        // All per-session state held by services, network rate limits and passive handlers is
        // dropped, along with this class's three maps for the UUID.
        LevelingService.INSTANCE.clearSession(player);
        LevelingNetwork.clearPlayerRateLimits(player.m_20148_());
        LevelingNetwork.removePublicLevel(player.m_20148_());
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clearSession(player);
        LuckPassiveHandler.clearSession(player);
        LimitBreakerHandler.onLogout(player, LimitBreakerHandler.isServerStopping());
        DEATH_PROGRESS_SNAPSHOTS.remove(player.m_20148_());
        LAST_POSITION.remove(player.m_20148_());
        LAST_ROTATION.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void playerLevelChanged(PlayerLevelChangedEvent event) {
        LevelingNetwork.broadcastPublicLevel(event.getPlayer());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.reconcile(player);
        LevelingService.INSTANCE.forceSync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        MeditationStateTracker.INSTANCE.clear(player);
        LastResortSurgeTracker.INSTANCE.clear(player);
        VitalityPassiveHandler.clear(player);
        DefensePassiveHandler.clear(player);
        DexterityPassiveHandler.clear(player);
        IntellectPassiveHandler.clear(player);
        LAST_POSITION.remove(player.m_20148_());
        LAST_ROTATION.remove(player.m_20148_());
        LevelingService.INSTANCE.markActivity(player);
        LevelingService.INSTANCE.reconcile(player);
        LevelingService.INSTANCE.forceSync(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        PlayerProgressCapability.get(player).resolve()
                .map(ProgressNbtCodec::write)
                .ifPresent(snapshot -> {
                    DEATH_PROGRESS_SNAPSHOTS.put(player.m_20148_(), snapshot);
                    persistDeathSnapshot(player, snapshot);
                });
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
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        MeditationStateTracker.INSTANCE.clear(player);
        LevelingNetwork.closeLevelingScreen(player);
    }

    @SubscribeEvent
    public static void interaction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            LevelingService.INSTANCE.markActivity((ServerPlayer) event.getEntity());
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(ClassificationOverrides.INSTANCE);
        event.addListener(BalanceDataManager.INSTANCE);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        LevelingService.INSTANCE.flushDue(server);
        if (++serverTicks % 20L != 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        MeditationStateTracker.INSTANCE.tick(server, now);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Vec3 current = player.m_20182_();
            // Map.put stores the new sample and returns the previous one in a single step, which
            // is null on the first pass for this UUID.
            Vec3 previous = LAST_POSITION.put(player.m_20148_(), current);
            float[] rotation = new float[] {player.m_146908_(), player.m_146909_()};
            float[] previousRotation = LAST_ROTATION.put(player.m_20148_(), rotation);
            /* Grounding prevents upward knockback from counting as movement activity. */
            boolean deliberateGroundMovement = previous != null && !player.m_20159_()
                    && player.m_20096_() && previous.m_82557_(current) >= 0.04D;
            // The yaw change is passed through Mth.m_14177_ before comparison while the pitch
            // change is compared raw; either one reaching 1.0F counts as looking around.
            boolean deliberateLook = previousRotation != null && !player.m_20159_()
                    && (Math.abs(Mth.m_14177_(rotation[0] - previousRotation[0])) >= 1.0F
                    || Math.abs(rotation[1] - previousRotation[1]) >= 1.0F);
            /* A vanilla action within the last 1.5 seconds counts as activity. */
            boolean recentVanillaAction = Util.m_137550_() - player.m_8956_() <= 1_500L;
            LevelingService.INSTANCE.data(player).ifPresent(data -> {
                // Ground movement is ignored for 2000 ms after combat. Example: last combat at
                // 10000 ms and now 11500 ms gives 1500, which is not above 2000, so only a look
                // change or a recent vanilla action can mark activity.
                boolean movementOutsideKnockback = now - data.getLastCombatEpochMillis() > 2_000L;
                if (deliberateLook || recentVanillaAction
                        || (deliberateGroundMovement && movementOutsideKnockback)) {
                    LevelingService.INSTANCE.markActivity(player);
                }
                /* Reapply passive attributes from the current data, regardless of activity. */
                PassiveAttributeReconciler.reconcile(player, data);
                /* A survival second is eligible only while alive, not creative, spectating or
                   sleeping, and both recently active and recently in danger. */
                boolean active = now - data.getLastActivityEpochMillis() <= 120_000L;
                boolean danger = now - data.getLastDangerEpochMillis() <= 300_000L;
                boolean eligible = player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                        && !player.m_5803_() && active && danger;
                // Called every second for each player; the eligible flag decides how the service
                // treats that second.
                LevelingService.INSTANCE.advanceSurvivalSecond(player, eligible);
            });
        }
        // 1200 is a multiple of 20, so this is reached on every 60th sampling pass.
        if (serverTicks % 1_200L == 0L) {
            /* Periodically purge stale combat tracking. */
            CombatProgressionHandler.cleanup(now);
        }
    }

    /** Stores a copy of the death snapshot in the player's persistent data until the clone event succeeds. */
    private static void persistDeathSnapshot(ServerPlayer player, CompoundTag snapshot) {
        // The recovery compound carries a format number, the owner's UUID, a creation time and the
        // progress snapshot, so the reader can reject data written in another format or for
        // another player.
        CompoundTag recovery = new CompoundTag();
        recovery.m_128405_("format", PENDING_DEATH_PROGRESS_FORMAT);
        recovery.m_128362_("player", player.m_20148_());
        recovery.m_128356_("created_at_ms", System.currentTimeMillis());
        recovery.m_128365_("progress", snapshot.m_6426_());
        player.getPersistentData().m_128365_(PENDING_DEATH_PROGRESS_KEY, recovery);
    }

    /** Decodes the persisted recovery copy, rejecting malformed or cross-player data. */
    private static CompoundTag readPersistentDeathSnapshot(ServerPlayer player) {
        // Returns null when no recovery entry exists or when it fails validation; otherwise a copy
        // of the stored progress.
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PENDING_DEATH_PROGRESS_KEY, 10)) {
            return null;
        }
        CompoundTag recovery = persistent.m_128469_(PENDING_DEATH_PROGRESS_KEY);
        if (recovery.m_128451_("format") != PENDING_DEATH_PROGRESS_FORMAT
                || !recovery.m_128403_("player")
                || !player.m_20148_().equals(recovery.m_128342_("player"))
                || !recovery.m_128425_("progress", 10)) {
            LOGGER.warn("Discarding invalid pending death recovery data for {}", player.m_20148_());
            return null;
        }
        return recovery.m_128469_("progress").m_6426_();
    }

    private static void clearPersistentDeathSnapshot(ServerPlayer player) {
        // Removes only the recovery entry, leaving the rest of the persistent data untouched.
        player.getPersistentData().m_128473_(PENDING_DEATH_PROGRESS_KEY);
    }

    /** Returns a copy of the candidate unless the current snapshot has a higher revision. */
    private static CompoundTag newestSnapshot(CompoundTag current, CompoundTag candidate) {
        // A null candidate leaves the current snapshot unchanged, and a null current accepts any
        // candidate. Equal revisions favour the candidate, so whichever source is offered later
        // wins a tie.
        if (candidate == null) return current;
        if (current == null || candidate.m_128454_("revision") >= current.m_128454_("revision")) {
            return candidate.m_6426_();
        }
        return current;
    }
}
