// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory: the player's menu plus the recipe book and the 20x18 button that toggles it. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private static final ResourceLocation RECIPE_BUTTON = ResourceLocation.withDefaultNamespace("recipe_book/button");
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public InventoryScreen(InventoryMenu menu) {
        super(menu, Component.translatable("container.crafting"));
    }

    @Override
    protected void init() {
        super.init();
        leftPos = recipeBookComponent.updateScreenPosition(width, imageWidth);
        addWidget(recipeBookComponent);
        addRenderableWidget(new Button(leftPos + 104, height / 2 - 22, 20, 18, Component.literal(""), button -> {
            recipeBookComponent.toggleVisibility();
            leftPos = recipeBookComponent.updateScreenPosition(width, imageWidth);
            button.setX(leftPos + 104);
        }, message -> message.get()) {
            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                graphics.blitSprite(RECIPE_BUTTON, getX(), getY(), width, height);
            }
        });
    }
}
