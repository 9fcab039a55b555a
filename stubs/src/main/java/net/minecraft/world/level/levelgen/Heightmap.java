// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.levelgen;

/** Column heights of a level. */
public class Heightmap {
    public enum Types {
        /** The first y above the highest block that blocks motion, leaves aside. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
