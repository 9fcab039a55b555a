/*
 * Holds the single latest passive cue. show overwrites it, and current returns a new snapshot
 * whose age is counted in the loaded level's game time.
 */
package com.pelnera.levelingsystem.client.state;

import net.minecraft.client.Minecraft;

public final class ClientPassiveCueState {
    private static String cue = "";
    private static int level;
    private static int valueTicks;
    private static long shownAt;

    private ClientPassiveCueState() {}

    public static void show(String id, int passiveLevel, int ticks) {
        cue = id == null ? "" : id;
        level = Math.max(0, passiveLevel);
        valueTicks = Math.max(0, ticks);
        shownAt = clientTicks();
    }

    public static Snapshot current() {
        int age = (int) Math.max(0, clientTicks() - shownAt);
        return new Snapshot(cue, level, valueTicks, age);
    }

    private static long clientTicks() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded this returns 0, and current clamps a negative difference to an age
        // of 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    public static final class Snapshot {
        public final String cue;
        public final int level;
        public final int valueTicks;
        public final int ageTicks;

        Snapshot(String cue, int level, int valueTicks, int ageTicks) {
            this.cue = cue;
            this.level = level;
            this.valueTicks = valueTicks;
            this.ageTicks = ageTicks;
        }

        /**
         * A non-empty cue stays visible for ages 0 to 69 game ticks.
         */
        public boolean visible() { return !cue.isEmpty() && ageTicks < 70; }
    }
}
