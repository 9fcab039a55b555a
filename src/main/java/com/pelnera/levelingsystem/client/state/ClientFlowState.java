/*
 * Tracks the flow passive level and stack count pushed from elsewhere, and records when the stack
 * count last changed so changePulse can fade a highlight out.
 */
package com.pelnera.levelingsystem.client.state;

public final class ClientFlowState {
    private static volatile int passiveLevel;
    private static volatile int stacks;
    private static volatile int previousStacks;
    private static volatile long changedNanos;

    private ClientFlowState() {
    }

    public static void install(int level, int stackCount) {
        int safeLevel = Math.max(0, Math.min(10, level));
        // A level of 0 forces 0 stacks. Otherwise stacks are clamped to 0..5.
        int safeStacks = safeLevel <= 0 ? 0 : Math.max(0, Math.min(5, stackCount));
        // previousStacks and the timestamp only move on a real change, so reinstalling the same
        // count does not restart the pulse.
        if (safeStacks != stacks) {
            previousStacks = stacks;
            changedNanos = System.nanoTime();
        }
        passiveLevel = safeLevel;
        stacks = safeStacks;
    }

    public static int getPassiveLevel() {
        return passiveLevel;
    }

    public static int getStacks() {
        return stacks;
    }

    public static int getPreviousStacks() {
        return previousStacks;
    }

    /**
     * For example, 0.3 s after a change it returns 0.5, and from 0.6 s onward it returns 0.
     */
    public static float changePulse() {
        // Fades from 1 to 0 over 0.6 seconds after the last stack change.
        return Math.max(0.0F, 1.0F - ((System.nanoTime() - changedNanos) / 600_000_000.0F));
    }

    public static void clear() {
        passiveLevel = 0;
        stacks = 0;
        previousStacks = 0;
        changedNanos = 0L;
    }
}
