// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something a screen draws each frame. */
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
