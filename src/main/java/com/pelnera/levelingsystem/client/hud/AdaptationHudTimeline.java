package com.pelnera.levelingsystem.client.hud;

/** Timing model for the temporary defense adaptation icon. */
public final class AdaptationHudTimeline {
    public static final long DURATION_NANOS = 2_300_000_000L;
    private static final long ROTATION_NANOS = 950_000_000L;

    private AdaptationHudTimeline() {
    }

    /** Linear progress from refresh to expiry. */
    public static float progress(long elapsedNanos) {
        return clamp(elapsedNanos / (float) DURATION_NANOS);
    }

    /**
     * Eased-out single full turn, completed after the rotation time
     * and held there for the rest of the lifetime.
     */
    public static float rotationDegrees(long elapsedNanos) {
        float turn = clamp(elapsedNanos / (float) ROTATION_NANOS);
        // Cubic ease-out: halfway through the rotation time the turn is at 0.875, which is 315
        // degrees.
        float eased = 1.0F - (1.0F - turn) * (1.0F - turn) * (1.0F - turn);
        return 360.0F * eased;
    }

    /** Gentle fade-in/fade-out envelope over the full lifetime. */
    public static float visibility(long elapsedNanos) {
        float progress = progress(elapsedNanos);
        if (progress < 0.06F) {
            // Fade-in over the first 6% (about 138 ms) and fade-out over the last 20% (460 ms).
            return progress / 0.06F;
        }
        if (progress > 0.80F) {
            return Math.max(0.0F, (1.0F - progress) / 0.20F);
        }
        return 1.0F;
    }

    public static float scale(long elapsedNanos) {
        float turn = clamp(elapsedNanos / (float) ROTATION_NANOS);
        // Swells to 1.12 mid-rotation and is back to 1.0 once the turn completes at 950 ms.
        return 1.0F + 0.12F * (float) Math.sin(Math.PI * turn);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
