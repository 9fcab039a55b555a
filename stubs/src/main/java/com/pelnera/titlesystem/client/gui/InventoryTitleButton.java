// Stand-in for the title mod's class of this name (solstitlesystem), for the leveling mod's reflection; not the real one.
package com.pelnera.titlesystem.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/** The title mod's inventory control: a tab in the survival tab row, a box on creative's inventory tab. */
public final class InventoryTitleButton {
    private InventoryTitleButton() {
    }

    /** {x, y, width, height, shown}: shown is 0 (all zeros) where the control is not on the screen. */
    public static int[] getControlBounds(Screen screen) {
        if (screen instanceof CreativeModeInventoryScreen creative) {
            return !creative.isInventoryOpen() ? new int[5] : new int[] {
                    creative.getGuiLeft() + creative.getXSize() - 24, creative.getGuiTop() + 90, 20, 18, 1};
        }
        if (screen instanceof InventoryScreen inventory) {
            return new int[] {inventory.getGuiLeft() + 28, inventory.getGuiTop() - 28, 26, 28, 1};
        }
        return new int[5];
    }
}
