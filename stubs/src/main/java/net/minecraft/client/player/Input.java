// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.player;

/** The movement keys of this tick as impulses (-1 to 1) and flags; the host sets them. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean shiftKeyDown;
}
