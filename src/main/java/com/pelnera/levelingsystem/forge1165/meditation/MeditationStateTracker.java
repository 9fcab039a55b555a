/*
 * Keeps one meditation session per player UUID in a concurrent map. The first activation records
 * the world's game time and broadcasts a start; later activations only refresh the heartbeat.
 * Clearing broadcasts a stop only when a session was actually removed, so repeated clears send
 * nothing. tick expires stale sessions, and sendSnapshot replays every active session to a single
 * recipient.
 */
package com.pelnera.levelingsystem.forge1165.meditation;

import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative registry plus spawn snapshot for meditation visuals. */
public final class MeditationStateTracker {
    public static final MeditationStateTracker INSTANCE = new MeditationStateTracker();
    /**
     * Twelve seconds without a heartbeat ends a session.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 12_000L;

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private MeditationStateTracker() {
    }

    public void set(ServerPlayerEntity player, boolean active) {
        if (player == null) {
            return;
        }
        // An inactive request, or one for a player failing the func_70089_S check, clears any
        // session instead of starting one.
        if (active && player.func_70089_S()) {
            long nowMillis = System.currentTimeMillis();
            Session existing = sessions.get(player.func_110124_au());
            // A repeat activation keeps the original start time and sends no broadcast; it only
            // extends the timeout.
            if (existing != null) {
                existing.lastHeartbeatMillis = nowMillis;
                return;
            }
            Session session = new Session(player.field_70170_p.func_82737_E(), nowMillis);
            sessions.put(player.func_110124_au(), session);
            LevelingNetwork.broadcastMeditationState(
                    player.func_110124_au(),
                    true,
                    session.startedAtGameTime);
        } else {
            clear(player.func_110124_au());
        }
    }

    public void clear(ServerPlayerEntity player) {
        if (player != null) {
            clear(player.func_110124_au());
        }
    }

    public void clear(UUID playerId) {
        // The result of remove gates the stop broadcast, which always carries 0 as its start time.
        if (playerId != null && sessions.remove(playerId) != null) {
            LevelingNetwork.broadcastMeditationState(playerId, false, 0L);
        }
    }

    public void sendSnapshot(ServerPlayerEntity recipient) {
        if (recipient == null) {
            return;
        }
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            LevelingNetwork.sendMeditationState(
                    recipient,
                    entry.getKey(),
                    true,
                    entry.getValue().startedAtGameTime);
        }
    }

    /**
     * Removes sessions whose player is offline or dead, or whose last heartbeat
     * is older than the session timeout.
     */
    public void tick(MinecraftServer server, long nowMillis) {
        if (server == null) {
            return;
        }
        // Iterates over a copy of the ids, and the session may already be gone by the time get
        // runs, which is why it is checked for null.
        for (UUID playerId : new ArrayList<>(sessions.keySet())) {
            Session session = sessions.get(playerId);
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
            if (session != null
                    && ((player == null || !player.func_70089_S())
                    || nowMillis - session.lastHeartbeatMillis > SESSION_TIMEOUT_MILLIS)) {
                clear(playerId);
            }
        }
    }

    private static final class Session {
        private final long startedAtGameTime;
        // Updated by heartbeats and read by the tick expiry sweep.
        private volatile long lastHeartbeatMillis;

        private Session(long startedAtGameTime, long lastHeartbeatMillis) {
            // Negative game times are clamped to 0.
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
            this.lastHeartbeatMillis = lastHeartbeatMillis;
        }
    }
}
