// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.inventory;

/** One item place of a menu, at its x, y in the screen's panel. */
public class Slot {
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(int slot, int x, int y) {
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }
}
