// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** The recipe book beside a crafting panel: hidden or shown; when shown on a wide window it pushes the panel right. */
public class RecipeBookComponent implements GuiEventListener {
    private boolean visible;
    private boolean focused;

    public boolean isVisible() {
        return visible;
    }

    public void toggleVisibility() {
        visible = !visible;
    }

    /** The panel's left edge: centred, or moved right of the book when it is shown and the window is 379 or wider. */
    public int updateScreenPosition(int width, int imageWidth) {
        return visible && width >= 379 ? 177 + (width - imageWidth - 200) / 2 : (width - imageWidth) / 2;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
