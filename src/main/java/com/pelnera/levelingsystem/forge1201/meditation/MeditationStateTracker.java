/*
 * Keeps a server-side record of which players are meditating, keyed by UUID, and sends start and
 * stop changes out through LevelingNetwork. A call to set acts as a heartbeat. The first active
 * call for a player records the world's m_46467_ value as the start time and broadcasts it, and
 * later calls only refresh the heartbeat time. A call to clear broadcasts a stop only when a
 * session was actually removed. A call to tick drops sessions that have gone stale, and
 * sendSnapshot replays every current session to one recipient.
 */
package com.pelnera.levelingsystem.forge1201.meditation;

import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class MeditationStateTracker {

    public static final MeditationStateTracker INSTANCE = new MeditationStateTracker();

    /**
     * Wall-clock gap allowed between heartbeats before tick ends a session. The check in tick is
     * strictly greater-than, so a gap of exactly 12000 ms still keeps the session.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 12_000L;

    /**
     * ConcurrentHashMap iterators are weakly consistent, so sendSnapshot and tick can loop while
     * set or clear change entries without throwing.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    private MeditationStateTracker() {
    }

    public void set(ServerPlayer player, boolean active) {
        if (player == null) {
            return;
        }
        // An inactive request, or a player for whom m_6084_ is false, ends any existing session
        // instead of starting or refreshing one.
        if (!active || !player.m_6084_()) {
            clear(player.m_20148_());
            return;
        }
        long now = System.currentTimeMillis();
        Session current = sessions.get(player.m_20148_());
        // A repeat heartbeat keeps the original start time and sends no new broadcast.
        if (current != null) {
            current.lastHeartbeatMillis = now;
            return;
        }

        Session created = new Session(player.m_9236_().m_46467_(), now);
        sessions.put(player.m_20148_(), created);
        LevelingNetwork.broadcastMeditationState(player.m_20148_(), true, created.startedAtGameTime);
    }

    public void clear(ServerPlayer player) {
        if (player != null) {
            clear(player.m_20148_());
        }
    }

    public void clear(UUID playerId) {
        // The stop broadcast is gated on remove returning a session, so clearing twice (once
        // explicitly, then again from tick) sends only one stop. The stop message carries 0 as its
        // start time.
        if (playerId != null && sessions.remove(playerId) != null) {
            LevelingNetwork.broadcastMeditationState(playerId, false, 0L);
        }
    }

    public void sendSnapshot(ServerPlayer recipient) {
        if (recipient == null) {
            return;
        }
        for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
            LevelingNetwork.sendMeditationState(
                recipient,
                entry.getKey(),
                true,
                entry.getValue().startedAtGameTime
            );
        }
    }

    public void tick(MinecraftServer server, long nowMillis) {
        if (server == null) {
            return;
        }
        // Loops over a copy of the keys because clear removes entries during the loop.
        for (UUID playerId : new ArrayList<>(sessions.keySet())) {
            Session session = sessions.get(playerId);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // The session may have been cleared between copying the keys and this lookup.
            if (session == null) {
                continue;
            }
            // Example: last heartbeat at 1000 ms and nowMillis 13001 gives 12001 > 12000, so the
            // session is cleared; nowMillis 13000 keeps it.
            if (player == null || !player.m_6084_() || nowMillis - session.lastHeartbeatMillis > SESSION_TIMEOUT_MILLIS) {
                clear(playerId);
            }
        }
    }

    private static final class Session {

        private final long startedAtGameTime;
        /**
         * volatile so that a heartbeat written by set is seen by a later tick on another thread.
         */
        private volatile long lastHeartbeatMillis;

        private Session(long startedAtGameTime, long lastHeartbeatMillis) {
            // A negative game time is stored as 0.
            this.startedAtGameTime = Math.max(0L, startedAtGameTime);
            this.lastHeartbeatMillis = lastHeartbeatMillis;
        }
    }
}
