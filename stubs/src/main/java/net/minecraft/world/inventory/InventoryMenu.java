// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.inventory;

/** The player's own inventory menu: crafting result and grid, armour, 27 storage, 9 hotbar and the offhand slot. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
        addSlot(new Slot(0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(1 + i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(39 - i, 8, 8 + i * 18));
        }
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(i, 8 + i * 18, 142));
        }
        addSlot(new Slot(40, 77, 62));
    }
}
