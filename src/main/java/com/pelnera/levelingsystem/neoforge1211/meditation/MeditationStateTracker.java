/*
 * Tracks which players are meditating and keeps clients in step with it. set() starts a session or
 * refreshes its heartbeat, and clear() ends a session; each start or end is broadcast through
 * LevelingNetwork. sendSnapshot() replays every open session to one player. tick() expires
 * sessions based on whether the player is online, whether they are alive, and how old their last
 * heartbeat is. All calls share one ConcurrentHashMap keyed by player UUID.
 */
package com.pelnera.levelingsystem.neoforge1211.meditation;

import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MeditationStateTracker {

    public static final MeditationStateTracker INSTANCE = new MeditationStateTracker();

    /** Sessions that receive no heartbeat for this long are cleared on the next tick. */
    private static final long SESSION_TIMEOUT_MILLIS = 12_000L;

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private MeditationStateTracker() {}

    public void set(ServerPlayer player, boolean active) {
        if (player == null) return;
        if (!active || !player.isAlive()) {
            clear(player.getUUID());
            return;
        }
        long now = System.currentTimeMillis();
        Session current = sessions.get(player.getUUID());
        // A repeat call while already active only refreshes the heartbeat, so the start broadcast
        // goes out once per session.
        if (current != null) {
            current.lastHeartbeatMillis = now;
            return;
        }
        Session created = new Session(player.level().getGameTime(), now);
        sessions.put(player.getUUID(), created);
        LevelingNetwork.broadcastMeditationState(player.getUUID(), true, created.startedAtGameTime);
    }

    public void clear(ServerPlayer player) {
        if (player != null) clear(player.getUUID());
    }

    public void clear(UUID playerId) {
        if (playerId == null) return;
        // Only a removal that actually found a session broadcasts the stop, so clearing the same
        // player twice sends one message.
        if (sessions.remove(playerId) != null) {
            LevelingNetwork.broadcastMeditationState(playerId, false, 0L);
        }
    }

    public void sendSnapshot(ServerPlayer recipient) {
        if (recipient == null) return;
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            LevelingNetwork.sendMeditationState(
                    recipient, entry.getKey(), true, entry.getValue().startedAtGameTime);
        }
    }

    /** Clears sessions whose player is gone, dead or has stopped sending heartbeats. */
    public void tick(MinecraftServer server, long nowMillis) {
        if (server == null) return;
        // Loops over a copy of the keys so clear() can remove entries during the loop; a null
        // session means another call removed that entry first.
        for (UUID playerId : new ArrayList<>(sessions.keySet())) {
            Session session = sessions.get(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // nowMillis must come from the same clock as the System.currentTimeMillis stamps
            // written by set(). The limit is inclusive: a heartbeat at 1000 survives a tick at
            // 13000 (gap 12000) and is cleared at 13001.
            if (session == null || (player != null && player.isAlive()
                    && nowMillis - session.lastHeartbeatMillis <= SESSION_TIMEOUT_MILLIS)) {
                continue;
            }
            clear(playerId);
        }
    }

    private static final class Session {
        private final long startedAtGameTime;
        /**
         * volatile so a heartbeat written by set() is visible to tick() on any thread.
         */
        private volatile long lastHeartbeatMillis;

        private Session(long startedAtGameTime, long lastHeartbeatMillis) {
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
            this.lastHeartbeatMillis = lastHeartbeatMillis;
        }
    }
}
