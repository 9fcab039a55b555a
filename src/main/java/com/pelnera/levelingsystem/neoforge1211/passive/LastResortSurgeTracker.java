/*
 * Holds at most one timed surge per player UUID in a concurrent map, each storing a passive level
 * and a wall-clock expiry. start adds or replaces the surge. activeLevel reads it without side
 * effects. tick also removes the surge once it has expired, and clear drops it unconditionally.
 */
package com.pelnera.levelingsystem.neoforge1211.passive;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class LastResortSurgeTracker {
    public static final LastResortSurgeTracker INSTANCE = new LastResortSurgeTracker();

    private final Map<UUID, Surge> surges = new ConcurrentHashMap<>();

    private LastResortSurgeTracker() {}

    /**
     * Non-positive levels or durations are ignored. The expiry saturates at Long.MAX_VALUE instead
     * of overflowing; for example, now 1000 plus a duration of 500 gives 1500.
     */
    public void start(ServerPlayer player, int passiveLevel, long durationMillis) {
        if (player == null || passiveLevel <= 0 || durationMillis <= 0L) return;
        long now = System.currentTimeMillis();
        long safeDuration = Math.max(0L, durationMillis);
        long expiresAt = safeDuration >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + safeDuration;
        surges.put(player.getUUID(), new Surge(passiveLevel, expiresAt));
    }

    public int activeLevel(UUID playerId, long nowMillis) {
        Surge surge = playerId == null ? null : surges.get(playerId);
        // Returns the level strictly before expiry and 0 at or after it, leaving an expired entry
        // in place.
        return surge != null && nowMillis < surge.expiresAtEpochMillis ? surge.passiveLevel : 0;
    }

    public int tick(ServerPlayer player, long nowMillis) {
        if (player == null) return 0;
        Surge surge = surges.get(player.getUUID());
        if (surge == null) return 0;
        if (nowMillis >= surge.expiresAtEpochMillis) {
            // The two-argument remove deletes only this exact surge, so a surge that replaced it
            // concurrently is kept.
            surges.remove(player.getUUID(), surge);
            return 0;
        }
        return surge.passiveLevel;
    }

    public void clear(ServerPlayer player) {
        if (player != null) surges.remove(player.getUUID());
    }

    private static final class Surge {
        private final int passiveLevel;
        private final long expiresAtEpochMillis;

        private Surge(int passiveLevel, long expiresAtEpochMillis) {
            this.passiveLevel = passiveLevel;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
        }
    }
}
