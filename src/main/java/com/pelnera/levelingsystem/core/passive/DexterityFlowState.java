/*
 * Tracks one player's flow stacks, which build up through continuous movement. tick is called once
 * per tick and adds a stack for every flowStackTicks of movement, up to flowMaximumStacks.
 * Disruption, or standing still longer than the grace period, clears all stacks. removeOneStack
 * spends a single stack.
 */
package com.pelnera.levelingsystem.core.passive;

public final class DexterityFlowState {
    private int movingTicks;
    private int stationaryTicks;
    private int stacks;

    /**
     * Returns true only when the stack count rises. For example, with 20 ticks per stack and a
     * maximum of 3 stacks, moving ticks are capped at 60, and the 40th moving tick raises the
     * count to 2.
     */
    public boolean tick(int passiveLevel, boolean moving, boolean disrupted, boolean teleported) {
        if (disrupted) {
            return clear();
        }
        // A teleport resets only the stationary count, so it neither earns nor loses stacks.
        if (teleported) {
            stationaryTicks = 0;
            return false;
        }
        if (!moving) {
            stationaryTicks = Math.min(Integer.MAX_VALUE, stationaryTicks + 1);
            if (stationaryTicks > DexterityPassiveRules.flowStationaryGraceTicks()) {
                return clear();
            }
            return false;
        }
        stationaryTicks = 0;
        int stackTicks = DexterityPassiveRules.flowStackTicks(passiveLevel);
        int maximumTicks = stackTicks * DexterityPassiveRules.flowMaximumStacks();
        movingTicks = Math.min(maximumTicks, movingTicks + 1);
        int earned = Math.min(DexterityPassiveRules.flowMaximumStacks(), movingTicks / stackTicks);
        if (earned > stacks) {
            stacks = earned;
            return true;
        }
        return false;
    }

    public boolean removeOneStack(int passiveLevel) {
        if (stacks <= 0) {
            return false;
        }
        stacks--;
        // Pulls moving progress back to the new stack's threshold so the spent stack has to be
        // earned again. For example, going from 3 stacks to 2 at 20 ticks per stack drops 60
        // moving ticks to 40, and the third stack returns after 20 more moving ticks.
        movingTicks = Math.min(movingTicks, stacks * DexterityPassiveRules.flowStackTicks(passiveLevel));
        stationaryTicks = 0;
        return true;
    }

    public boolean clear() {
        // Reports whether any counter was nonzero, so callers can skip updates when nothing
        // changed.
        boolean changed = stacks != 0 || movingTicks != 0 || stationaryTicks != 0;
        stacks = 0;
        movingTicks = 0;
        stationaryTicks = 0;
        return changed;
    }

    public int getStacks() {
        return stacks;
    }

    int getMovingTicks() {
        return movingTicks;
    }

    int getStationaryTicks() {
        return stationaryTicks;
    }
}
