/*
 * Tracks a timed challenge the client is watching. install stores the challenger's details and a
 * remaining tick count stamped with its arrival time. current counts that down locally at 50 ms
 * per tick and replaces the snapshot with the empty one when it reaches zero. All access to the
 * field is synchronized on the class.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.UUID;

public final class ClientLimitAudienceState {
    private static Snapshot snapshot = Snapshot.empty();

    private ClientLimitAudienceState() {
    }

    public static synchronized void install(
        boolean active,
        int challengerEntityId,
        UUID challengerId,
        String challengerName,
        int remainingTicks
    ) {
        // An inactive update always stores the empty snapshot, whatever the other arguments.
        // Negative ticks are raised to 0, which current then treats as finished.
        snapshot = active
            ? new Snapshot(true, challengerEntityId, challengerId, challengerName, Math.max(0, remainingTicks), System.nanoTime())
            : Snapshot.empty();
    }

    public static synchronized Snapshot current() {
        if (snapshot.active && snapshot.remainingTicks() <= 0) {
            snapshot = Snapshot.empty();
        }
        return snapshot;
    }

    public static synchronized void clear() {
        snapshot = Snapshot.empty();
    }

    public static final class Snapshot {
        public final boolean active;
        public final int challengerEntityId;
        public final UUID challengerId;
        public final String challengerName;
        private final int serverRemainingTicks;
        private final long receivedNanos;

        private Snapshot(
            boolean active,
            int challengerEntityId,
            UUID challengerId,
            String challengerName,
            int remainingTicks,
            long receivedNanos
        ) {
            this.active = active;
            this.challengerEntityId = challengerEntityId;
            this.challengerId = challengerId;
            this.challengerName = challengerName == null ? "" : challengerName;
            this.serverRemainingTicks = remainingTicks;
            this.receivedNanos = receivedNanos;
        }

        private static Snapshot empty() {
            // The empty snapshot is inactive, with entity id -1, a null challenger id and a blank
            // name.
            return new Snapshot(false, -1, null, "", 0, System.nanoTime());
        }

        public int remainingTicks() {
            long elapsed = Math.max(0L, System.nanoTime() - receivedNanos);
            // For example, 100 server ticks read 1.2 s later give 1,200,000,000 / 50,000,000 = 24,
            // leaving 76. The elapsed time is held at zero or more, and the result never drops
            // below 0.
            return Math.max(0, serverRemainingTicks - (int) (elapsed / 50_000_000L));
        }
    }
}
