// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    /** The angle brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
