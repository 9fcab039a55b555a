/*
 * Immutable pairing of an outcome status with a revision number, created only through the static
 * factory; isSuccess is true for SUCCESS alone.
 */
package com.pelnera.levelingsystem.core.transaction;

/** Explicit transaction result with no C-style sentinel value. */
public final class TransactionResult {
    public enum Status {
        SUCCESS,
        STALE_REVISION,
        INVALID_TARGET,
        INSUFFICIENT_POINTS,
        QUOTE_REQUIRED,
        EXPIRED_QUOTE,
        REPLAYED_QUOTE,
        INSUFFICIENT_VANILLA_XP,
        COMBAT_LOCKED,
        RESPEC_COOLDOWN,
        PASSIVE_REQUIREMENTS,
        PASSIVE_DISABLED,
        RATE_LIMITED,
        PERMISSION_DENIED,
        NO_DATA
    }

    private final Status status;
    /**
     * Stored exactly as passed, with no clamping, unlike the revision in RespecQuote.
     */
    private final long revision;

    private TransactionResult(Status status, long revision) {
        this.status = status;
        this.revision = revision;
    }

    /**
     * Neither argument is checked, so a null status builds a result whose isSuccess is false.
     */
    public static TransactionResult of(Status status, long revision) {
        return new TransactionResult(status, revision);
    }

    public Status getStatus() { return status; }
    public long getRevision() { return revision; }
    public boolean isSuccess() { return status == Status.SUCCESS; }
}
