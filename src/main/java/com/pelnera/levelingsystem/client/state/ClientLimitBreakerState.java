/*
 * Keeps the client's copy of the most recent limit-breaker state and a short-lived outcome record,
 * with every access going through one class-wide lock. install swaps in a whole new Snapshot
 * stamped with the local System.nanoTime(), and current hands it out. Snapshot.remainingTicks then
 * counts down locally from that stamp. outcome records a result that currentOutcome drops lazily
 * once it is more than three seconds old, and clear resets both to their empty state.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.UUID;

public final class ClientLimitBreakerState {
    /**
     * Never null: it starts as, and clear restores, an empty snapshot with mode "ready" and entity
     * id -1.
     */
    private static Snapshot snapshot = Snapshot.empty();
    /**
     * Null until outcome is called, and again after clear or expiry.
     */
    private static Outcome outcome;

    private ClientLimitBreakerState() {}

    /**
     * Replaces the snapshot as one object, so readers of current() see either the old values or
     * the new ones, never a mix. The local countdown starts at this call, not when the values were
     * produced.
     */
    public static synchronized void install(String mode, long nonce, int level, int entityId,
            UUID targetId, String targetName, String targetType, int remainingTicks,
            int totalTicks, int holdTicks, double shield, double contribution) {
        snapshot = new Snapshot(mode, nonce, level, entityId, targetId, targetName,
                targetType, remainingTicks, totalTicks, holdTicks, shield, contribution,
                System.nanoTime());
    }

    public static synchronized Snapshot current() { return snapshot; }

    public static synchronized void outcome(String id, long playerXp, long masteryTenths) {
        outcome = new Outcome(id, playerXp, masteryTenths, System.nanoTime());
    }

    /**
     * Expiry is checked only here, when the outcome is read. Recorded at time t, it is still
     * returned at exactly t+3s because the comparison is strict, and at t+3.1s it is cleared and
     * null comes back.
     */
    public static synchronized Outcome currentOutcome() {
        if (outcome != null && System.nanoTime() - outcome.startedNanos > 3_000_000_000L)
            outcome = null;
        return outcome;
    }

    public static synchronized void clear() {
        snapshot = Snapshot.empty();
        outcome = null;
    }

    public static final class Snapshot {
        public final String mode;
        public final long nonce;
        public final int level;
        public final int entityId;
        public final UUID targetId;
        public final String targetName;
        public final String targetType;
        public final int serverRemainingTicks;
        public final int totalTicks;
        public final int holdTicks;
        public final double shield;
        public final double contribution;
        private final long receivedNanos;

        Snapshot(String mode, long nonce, int level, int entityId, UUID targetId,
                String targetName, String targetType, int remainingTicks, int totalTicks,
                int holdTicks, double shield, double contribution, long receivedNanos) {
            // A null mode falls back to "ready" and null names become empty strings, so readers
            // need not null-check them. targetId can still be null.
            this.mode = mode == null ? "ready" : mode;
            this.nonce = nonce;
            this.level = level;
            this.entityId = entityId;
            this.targetId = targetId;
            this.targetName = targetName == null ? "" : targetName;
            this.targetType = targetType == null ? "" : targetType;
            this.serverRemainingTicks = remainingTicks;
            this.totalTicks = totalTicks;
            this.holdTicks = holdTicks;
            this.shield = shield;
            this.contribution = contribution;
            this.receivedNanos = receivedNanos;
        }

        static Snapshot empty() { return new Snapshot("ready", 0, 0, -1, null, "", "", 0, 0, 0, 0, 0, System.nanoTime()); }

        /**
         * Subtracts whole 50 ms steps since receipt from the supplied count and clamps at zero.
         * For example, 100 ticks read 1.23 s later gives 1_230_000_000 / 50_000_000 = 24, so 76 is
         * returned.
         */
        public int remainingTicks() {
            long elapsed = Math.max(0L, System.nanoTime() - receivedNanos);
            // 50 ms per game tick
            return Math.max(0, serverRemainingTicks - (int) (elapsed / 50_000_000L));
        }
    }

    public static final class Outcome {
        public final String id;
        public final long playerXp;
        public final long masteryTenths;
        public final long startedNanos;

        Outcome(String id, long playerXp, long masteryTenths, long startedNanos) {
            this.id = id;
            this.playerXp = playerXp;
            this.masteryTenths = masteryTenths;
            this.startedNanos = startedNanos;
        }
    }
}
