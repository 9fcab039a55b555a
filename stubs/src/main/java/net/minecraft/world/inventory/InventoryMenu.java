// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory menu: crafting result and grid, armour, 27 storage, 9 hotbar and the offhand slot. */
public class InventoryMenu extends AbstractContainerMenu {
    /**
     * Over the owner's inventory; the stand-in player holds only its equipment: hotbar slot 0 (the
     * selected one) is the main hand, 36-39 the armour from feet to head, 40 the offhand.
     */
    public InventoryMenu(Player owner) {
        super(0);
        Container inventory = slot -> owner == null ? ItemStack.EMPTY : switch (slot) {
            case 0 -> owner.getItemBySlot(EquipmentSlot.MAINHAND);
            case 36 -> owner.getItemBySlot(EquipmentSlot.FEET);
            case 37 -> owner.getItemBySlot(EquipmentSlot.LEGS);
            case 38 -> owner.getItemBySlot(EquipmentSlot.CHEST);
            case 39 -> owner.getItemBySlot(EquipmentSlot.HEAD);
            case 40 -> owner.getItemBySlot(EquipmentSlot.OFFHAND);
            default -> ItemStack.EMPTY;
        };
        addSlot(new Slot(index -> ItemStack.EMPTY, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(index -> ItemStack.EMPTY, 1 + i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(inventory, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }
}
