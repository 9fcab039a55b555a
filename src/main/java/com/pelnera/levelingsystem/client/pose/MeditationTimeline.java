/*
 * Maps the ticks since meditation began onto two animation curves. The first is a smoothed sitting
 * progress from 0 to 1 over SITTING_TICKS. The second is a sine breathing wave of period
 * BREATHING_TICKS that starts once sitting ends.
 */
package com.pelnera.levelingsystem.client.pose;

public final class MeditationTimeline {
    public static final double SITTING_TICKS = 30.666000000000004;
    public static final double BREATHING_TICKS = 80.0;

    private MeditationTimeline() {
    }

    public static double sittingProgress(double elapsedTicks) {
        double linear = clamp(elapsedTicks / SITTING_TICKS, 0.0D, 1.0D);
        // Smoothstep 3t²−2t³ eases the start and end, so t=0.25 gives 0.15625 and t=0.5 gives 0.5.
        return linear * linear * (3.0D - 2.0D * linear);
    }

    public static double breathingWave(double elapsedTicks) {
        if (elapsedTicks < SITTING_TICKS) {
            return 0.0D;
        }
        // For example, an elapsed time of 50.666 gives a cycle of 0.25, so the wave peaks at 1.
        double cycle = (elapsedTicks - SITTING_TICKS) / BREATHING_TICKS;
        return Math.sin(cycle * Math.PI * 2.0D);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
