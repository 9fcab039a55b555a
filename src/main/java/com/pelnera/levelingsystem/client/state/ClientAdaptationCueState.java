/*
 * Holds one short-lived adaptation cue on the client: trigger stores a clamped level and stack
 * count, stamps the start time and restarts a UI sound, and current turns that into an immutable
 * Cue snapshot until 2.3 seconds have passed. A start time of zero means no cue, and both expiry
 * and clear set it. All three methods are synchronized on the class, so the fields are always read
 * and written together.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.neoforge1211.registry.LevelingSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public final class ClientAdaptationCueState {
    private static final float WHEEL_SOUND_VOLUME = 0.5F;
    private static long startedAtNanos;
    private static int passiveLevel;
    private static int stacks;
    private static SoundInstance activeSound;

    private ClientAdaptationCueState() {
    }

    /**
     * Clamps level to 1..10 and stackCount to 1..5, so trigger(15, 0) stores level 10 with 1
     * stack; each call restarts the 2.3 second window.
     */
    public static synchronized void trigger(int level, int stackCount) {
        passiveLevel = Math.max(1, Math.min(10, level));
        stacks = Math.max(1, Math.min(5, stackCount));
        startedAtNanos = System.nanoTime();
        Minecraft minecraft = Minecraft.getInstance();
        // Stopping the previous instance first keeps quick retriggers from layering copies of the
        // sound.
        if (activeSound != null) minecraft.getSoundManager().stop(activeSound);
        activeSound = SimpleSoundInstance.forUI(LevelingSounds.ADAPTATION_STACK.get(), 1.0F, WHEEL_SOUND_VOLUME);
        minecraft.getSoundManager().play(activeSound);
    }

    /**
     * nowNanos must come from System.nanoTime, the clock trigger uses for the start time.
     */
    public static synchronized Cue current(long nowNanos) {
        if (startedAtNanos <= 0L) return null;
        // Clamping to zero keeps a nowNanos taken before the trigger from producing a negative
        // elapsed time.
        long elapsed = Math.max(0L, nowNanos - startedAtNanos);
        // The cue expires 2.3 seconds after it was triggered.
        if (elapsed >= 2_300_000_000L) {
            // Resetting here makes later polls return null at once, without measuring the time
            // again.
            startedAtNanos = 0L;
            return null;
        }
        return new Cue(passiveLevel, stacks, elapsed);
    }

    public static synchronized void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        if (activeSound != null) minecraft.getSoundManager().stop(activeSound);
        activeSound = null;
        startedAtNanos = 0L;
        passiveLevel = 0;
        stacks = 0;
    }

    /**
     * Immutable snapshot of one poll, so a caller reads consistent values outside the lock.
     */
    public static final class Cue {
        private final int passiveLevel;
        private final int stacks;
        private final long elapsedNanos;

        private Cue(int passiveLevel, int stacks, long elapsedNanos) {
            this.passiveLevel = passiveLevel;
            this.stacks = stacks;
            this.elapsedNanos = elapsedNanos;
        }

        public int getPassiveLevel() {
            return passiveLevel;
        }

        public int getStacks() {
            return stacks;
        }

        public long getElapsedNanos() {
            return elapsedNanos;
        }
    }
}
