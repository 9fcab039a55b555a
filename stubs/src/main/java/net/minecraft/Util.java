// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft;

/** The game's clock: milliseconds of a monotonic timer, not of the calendar. */
public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
