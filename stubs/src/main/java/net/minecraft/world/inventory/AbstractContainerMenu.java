// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** An open container screen's server side, known by its id. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    /** The menu's slots, each at its position in the screen's panel. */
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
}
