// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory, a 195x136 panel; it opens on its inventory tab. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private boolean inventoryOpen = true;

    public CreativeModeInventoryScreen() {
        super(new ItemPickerMenu(), Component.translatable("itemGroup.inventory"));
        imageWidth = 195;
        imageHeight = 136;
    }

    public boolean isInventoryOpen() {
        return inventoryOpen;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu() {
            super(0);
        }
    }
}
