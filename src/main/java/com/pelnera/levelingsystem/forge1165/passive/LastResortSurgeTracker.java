/*
 * Tracks a temporary passive level per player UUID, with each level expiring at a wall-clock time
 * in milliseconds. start records or replaces a player's surge, activeLevel reads it without
 * removing it, tick reads it and removes it once expired, and clear drops it. All state lives in a
 * ConcurrentHashMap.
 */
package com.pelnera.levelingsystem.forge1165.passive;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class LastResortSurgeTracker {
    public static final LastResortSurgeTracker INSTANCE = new LastResortSurgeTracker();

    private final Map<UUID, Surge> surges = new ConcurrentHashMap<UUID, Surge>();

    private LastResortSurgeTracker() {
    }

    public void start(ServerPlayerEntity player, int passiveLevel, long durationMillis) {
        if (player == null || passiveLevel <= 0 || durationMillis <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        long safeDuration = Math.max(0L, durationMillis);
        // The expiry saturates at Long.MAX_VALUE instead of overflowing. For example, with now =
        // 1,000 and a duration of Long.MAX_VALUE - 500, the duration is at least Long.MAX_VALUE -
        // 1,000, so the expiry becomes Long.MAX_VALUE.
        long expiresAt = safeDuration >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + safeDuration;
        // A new start replaces any running surge, even one with a higher level or a later expiry.
        surges.put(player.func_110124_au(), new Surge(passiveLevel, expiresAt));
    }

    public int activeLevel(UUID playerId, long nowMillis) {
        Surge surge = playerId == null ? null : surges.get(playerId);
        // Expiry is exclusive, so when nowMillis equals the expiry time the result is already 0.
        return surge != null && nowMillis < surge.expiresAtEpochMillis ? surge.passiveLevel : 0;
    }

    public int tick(ServerPlayerEntity player, long nowMillis) {
        if (player == null) {
            return 0;
        }
        Surge surge = surges.get(player.func_110124_au());
        if (surge == null) {
            return 0;
        }
        if (nowMillis >= surge.expiresAtEpochMillis) {
            // The two-argument remove deletes only this same Surge, so a surge stored by start
            // after the read above is kept.
            surges.remove(player.func_110124_au(), surge);
            return 0;
        }
        return surge.passiveLevel;
    }

    public void clear(ServerPlayerEntity player) {
        if (player != null) {
            surges.remove(player.func_110124_au());
        }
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
