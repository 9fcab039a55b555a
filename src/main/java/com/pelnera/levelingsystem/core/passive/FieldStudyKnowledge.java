/*
 * Holds a fixed snapshot of field-study progress units and their expiry time. Units are clamped to
 * between zero and fieldStudyMaximumUnits, and the stack count is derived from those units.
 */
package com.pelnera.levelingsystem.core.passive;

public final class FieldStudyKnowledge {
    private final int progressUnits;
    private final long expiresAtEpochMillis;

    public FieldStudyKnowledge(int progressUnits, long expiresAtEpochMillis) {
        this.progressUnits = Math.max(
                0,
                Math.min(IntellectPassiveRules.fieldStudyMaximumUnits(), progressUnits)
        );
        this.expiresAtEpochMillis = Math.max(0L, expiresAtEpochMillis);
    }

    public int getProgressUnits() {
        return progressUnits;
    }

    public int getStacks() {
        return IntellectPassiveRules.fieldStudyStacksForUnits(progressUnits);
    }

    public long getExpiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    /**
     * The expiry is exclusive, so knowledge whose expiry equals the current time is already
     * inactive, and zero units are never active.
     */
    public boolean isActive(long nowMillis) {
        return progressUnits > 0 && expiresAtEpochMillis > nowMillis;
    }
}
