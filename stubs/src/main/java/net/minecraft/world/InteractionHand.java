// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
