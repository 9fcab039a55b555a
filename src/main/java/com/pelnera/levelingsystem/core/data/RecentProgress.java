/*
 * Immutable record of one progress gain, its source id, amount in tenths and epoch-millisecond
 * time, compared by value.
 */
package com.pelnera.levelingsystem.core.data;

import java.util.Objects;

public final class RecentProgress {
    private final String sourceId;
    private final long amountTenths;
    private final long epochMillis;

    /**
     * A null source becomes the unknown id and negative amounts or times become 0, so equals and
     * hashCode never meet a null sourceId.
     */
    public RecentProgress(String sourceId, long amountTenths, long epochMillis) {
        this.sourceId = sourceId == null ? "solslevelingsystem:unknown" : sourceId;
        this.amountTenths = Math.max(0L, amountTenths);
        this.epochMillis = Math.max(0L, epochMillis);
    }

    public String getSourceId() { return sourceId; }
    public long getAmountTenths() { return amountTenths; }
    public long getEpochMillis() { return epochMillis; }

    @Override
    public boolean equals(Object o) {
        // The pattern match also rejects null.
        if (!(o instanceof RecentProgress other)) {
            return false;
        }
        return amountTenths == other.amountTenths && epochMillis == other.epochMillis
                && sourceId.equals(other.sourceId);
    }

    @Override
    public int hashCode() { return Objects.hash(sourceId, amountTenths, epochMillis); }
}
