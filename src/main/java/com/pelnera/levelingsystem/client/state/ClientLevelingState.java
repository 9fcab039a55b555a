/*
 * Client-side store of leveling progress. It holds the player's own snapshot, a read-only snapshot
 * of an inspected player, a pending respec quote and the last error message. Writers are
 * synchronized and raise the own or inspection generation counter on every change, so a caller can
 * compare counter values to notice updates. installOwn accepts only writable snapshots and
 * installInspection only read-only ones.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientLevelingState {
    private static volatile ClientProgressSnapshot ownSnapshot = ClientProgressSnapshot.empty();
    private static volatile ClientProgressSnapshot inspectionSnapshot = ClientProgressSnapshot.empty();
    private static volatile RespecQuote respecQuote;
    private static volatile String lastError = "";
    private static volatile long ownGeneration;
    private static volatile long inspectionGeneration;
    /**
     * Set true by installOwn, and false by beginOwnResync and clear.
     */
    private static volatile boolean ownSnapshotFresh;

    public static ClientProgressSnapshot getOwnSnapshot() {
        return ownSnapshot;
    }

    public static ClientProgressSnapshot getInspectionSnapshot() {
        return inspectionSnapshot;
    }

    /**
     * Returns the empty snapshot unless the stored inspection belongs to the expected player. A
     * null expected id also gets the empty snapshot.
     */
    public static ClientProgressSnapshot getInspectionSnapshot(UUID expectedPlayerId) {
        ClientProgressSnapshot value = inspectionSnapshot;
        return expectedPlayerId != null && expectedPlayerId.equals(value.getPlayerId())
            ? value
            : ClientProgressSnapshot.empty();
    }

    public static synchronized void installOwn(ClientProgressSnapshot value) {
        // Read-only snapshots are rejected here because they belong to installInspection.
        if (value == null || value.isReadOnly()) {
            return;
        }
        ClientProgressSnapshot previous = ownSnapshot;
        ownSnapshot = value;
        ownSnapshotFresh = true;
        // The quote and error are dropped only when the revision or player changes. Reinstalling
        // the same revision keeps a pending quote.
        if (previous.getRevision() != value.getRevision()
            || !previous.getPlayerId().equals(value.getPlayerId())) {
            respecQuote = null;
            lastError = "";
        }
        // The counter rises even when the new snapshot equals the old one.
        ownGeneration++;
    }

    /**
     * Marks the own snapshot stale but leaves it in place, so it can still be read until a new one
     * arrives.
     */
    public static synchronized void beginOwnResync() {
        ownSnapshotFresh = false;
        respecQuote = null;
        lastError = "";
        ownGeneration++;
    }

    public static boolean isOwnSnapshotFresh() {
        return ownSnapshotFresh;
    }

    public static synchronized void installInspection(ClientProgressSnapshot value) {
        if (value == null || !value.isReadOnly()) {
            return;
        }
        inspectionSnapshot = value;
        inspectionGeneration++;
    }

    public static synchronized void installRespecQuote(
        String nonce,
        long revision,
        long expiresAtEpochMillis,
        int rawVanillaXpCost,
        Map<String, Integer> target
    ) {
        // Installing a quote clears any error. The quote's revision is stored but not checked
        // against the current snapshot.
        respecQuote = new RespecQuote(nonce, revision, expiresAtEpochMillis, rawVanillaXpCost, target);
        lastError = "";
        ownGeneration++;
    }

    public static synchronized void setError(String message) {
        lastError = message == null ? "" : message;
        respecQuote = null;
        ownGeneration++;
        // Both counters rise, so watchers of the own view and of the inspection view each see a
        // change.
        inspectionGeneration++;
    }

    public static RespecQuote getRespecQuote() {
        return respecQuote;
    }

    /**
     * Returns the message once, and then "" until the next setError.
     */
    public static String consumeError() {
        String value = lastError;
        lastError = "";
        return value;
    }

    public static long getOwnGeneration() {
        return ownGeneration;
    }

    public static long getInspectionGeneration() {
        return inspectionGeneration;
    }

    public static synchronized void clear() {
        ownSnapshot = ClientProgressSnapshot.empty();
        ownSnapshotFresh = false;
        inspectionSnapshot = ClientProgressSnapshot.empty();
        respecQuote = null;
        lastError = "";
        ownGeneration++;
        inspectionGeneration++;
    }

    /**
     * Immutable respec offer. The constructor normalizes its input: a null nonce becomes "", and a
     * negative revision or cost becomes 0. The target map is copied without null keys or values,
     * with negative amounts raised to 0.
     */
    public static final class RespecQuote {
        private final String nonce;
        private final long revision;
        private final long expiresAtEpochMillis;
        private final int rawVanillaXpCost;
        private final Map<String, Integer> target;

        private RespecQuote(
            String nonce,
            long revision,
            long expiresAtEpochMillis,
            int rawVanillaXpCost,
            Map<String, Integer> target
        ) {
            this.nonce = nonce == null ? "" : nonce;
            this.revision = Math.max(0L, revision);
            this.expiresAtEpochMillis = expiresAtEpochMillis;
            this.rawVanillaXpCost = Math.max(0, rawVanillaXpCost);
            Map<String, Integer> copy = new LinkedHashMap<>();
            if (target != null) {
                for (Map.Entry<String, Integer> entry : target.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        copy.put(entry.getKey(), Math.max(0, entry.getValue()));
                    }
                }
            }
            this.target = Collections.unmodifiableMap(copy);
        }

        public String getNonce() {
            return nonce;
        }

        public long getRevision() {
            return revision;
        }

        public long getExpiresAtEpochMillis() {
            return expiresAtEpochMillis;
        }

        public int getRawVanillaXpCost() {
            return rawVanillaXpCost;
        }

        public Map<String, Integer> getTarget() {
            return target;
        }

        /**
         * Expiry is inclusive, so a quote whose expiry time equals now already counts as expired.
         */
        public boolean isExpired(long nowMillis) {
            return expiresAtEpochMillis <= nowMillis;
        }
    }

    private ClientLevelingState() {
    }
}
