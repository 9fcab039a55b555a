/*
 * Keeps at most one surge, a level and an absolute expiry time, per player id in a concurrent map
 * behind a single shared instance. start replaces any existing surge, activeLevel only reads, and
 * tick reads and also removes an expired surge. Expiry is exclusive: at exactly the expiry
 * millisecond the level is already 0.
 */
package com.pelnera.levelingsystem.forge1201.passive;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Time-boxed surge levels per player. */
public final class LastResortSurgeTracker {
    public static final LastResortSurgeTracker INSTANCE = new LastResortSurgeTracker();
    private final Map<UUID, Surge> surges = new ConcurrentHashMap<>();
    private LastResortSurgeTracker() {}

    public void start(ServerPlayer player, int passiveLevel, long durationMillis) {
        // Null players, zero or negative levels and zero or negative durations start nothing and
        // keep any existing surge.
        if (player == null || passiveLevel <= 0 || durationMillis <= 0L) return;
        long now = System.currentTimeMillis();
        long safeDuration = Math.max(0L, durationMillis);
        // Clamps to Long.MAX_VALUE instead of overflowing; with now 1000, any duration of at least
        // Long.MAX_VALUE minus 1000 never expires.
        long expiresAt = safeDuration >= Long.MAX_VALUE - now
                ? Long.MAX_VALUE : now + safeDuration;
        surges.put(player.m_20148_(), new Surge(passiveLevel, expiresAt));
    }

    /** Returns the active surge level without removing expired entries. */
    public int activeLevel(UUID playerId, long nowMillis) {
        Surge surge = playerId == null ? null : surges.get(playerId);
        return surge != null && nowMillis < surge.expiresAtEpochMillis ? surge.passiveLevel : 0;
    }

    public int tick(ServerPlayer player, long nowMillis) {
        if (player == null) return 0;
        Surge surge = surges.get(player.m_20148_());
        if (surge == null) return 0;
        if (nowMillis >= surge.expiresAtEpochMillis) {
            // Removes only this exact Surge, so a surge started by another thread in between is
            // kept.
            surges.remove(player.m_20148_(), surge);
            return 0;
        }
        return surge.passiveLevel;
    }

    public void clear(ServerPlayer player) {
        if (player != null) surges.remove(player.m_20148_());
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
