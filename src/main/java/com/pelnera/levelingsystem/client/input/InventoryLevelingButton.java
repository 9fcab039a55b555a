/*
 * Adds a button to the survival and creative inventory screens that opens LevelingScreen. Init
 * adds the button and places it. Before each render, update moves tab-sized widgets aside in the
 * plain survival inventory, then applies getControlBounds; after each render the button and its
 * tooltip are drawn. Bounds are a five-int array: x, y, width, height and a 1/0 visible flag. The
 * same format is read by reflection from the title mod's inventory button when that mod is loaded,
 * so both controls can be placed without overlapping.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.gui.LevelingScreen;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class InventoryLevelingButton {
    /**
     * Holds each tab's first-seen X relative to the panel's left edge. Tabs are then repositioned
     * from that remembered value each frame instead of from their already shifted position, so the
     * shift does not build up.
     */
    private static final InventoryTabBaselines ORIGINAL_TAB_X = new InventoryTabBaselines();

    private InventoryLevelingButton() {
    }

    /**
     * Returns null if the init handler never added a button to this screen.
     */
    private static LevelingOpenButton findButton(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof LevelingOpenButton) {
                return (LevelingOpenButton) child;
            }
        }
        return null;
    }

    /**
     * Survival gets a 26x28 button, which renderWidget draws as a tab; creative gets a 20x18 box.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInventoryInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) {
            return;
        }
        LevelingOpenButton button = new LevelingOpenButton(
                0, 0, screen instanceof InventoryScreen ? 26 : 20,
                screen instanceof InventoryScreen ? 28 : 18,
                pressed -> {
                    // Bounds are re-checked at press time, so a click lands only if this screen is
                    // still open and the slot is still visible. Own data is requested before the
                    // leveling screen opens.
                    if (Minecraft.getInstance().screen == screen
                            && getControlBounds(screen)[4] != 0) {
                        ClientPacketBridge.requestOwnData();
                        ClientUiSounds.click();
                        Minecraft.getInstance().setScreen(new LevelingScreen());
                    }
                });
        event.addListener(button);
        // Places the button immediately so it already has a position before the first frame.
        update(screen);
    }

    /**
     * Runs every frame before rendering, so layout changes after init, such as the recipe book
     * opening, move or hide the button.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInventoryPre(ScreenEvent.Render.Pre event) {
        update(event.getScreen());
    }

    /**
     * Draws the button after the screen has rendered, so it sits above the inventory panel. The
     * tooltip appears while the button is hovered or focused.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInventoryDraw(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        LevelingOpenButton button = findButton(screen);
        if (button == null || !button.visible) {
            return;
        }
        button.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), 0.0F);
        if (button.isHoveredOrFocused()) {
            event.getGuiGraphics().renderTooltip(
                    Minecraft.getInstance().font,
                    Component.translatable("gui.solslevelingsystem.inventory_button"),
                    event.getMouseX(), event.getMouseY());
        }
    }

    private static void update(Screen screen) {
        LevelingOpenButton button = findButton(screen);
        if (button == null) {
            return;
        }
        // Tabs are moved before bounds are computed, so the occupied rectangles see the tabs in
        // their shifted places.
        reserveStandaloneSurvivalSlot(screen);
        int[] bounds = getControlBounds(screen);
        button.setX(bounds[0]);
        button.setY(bounds[1]);
        // Visibility needs both the user preference and the bounds flag. Active follows visible,
        // so a hidden button cannot be clicked.
        button.visible = ClientPreferences.showInventoryButton() && bounds[4] != 0;
        button.active = button.visible;
    }

    /**
     * Runs only for the survival inventory when the title mod is absent. It gathers visible
     * tab-sized widgets above the panel and picks as first the leftmost non-leveling tab within 12
     * px of the panel's left edge. Each non-leveling tab is then moved to prioritizedTabX,
     * computed from its remembered offset, the first tab's offset and a shared pitch.
     */
    private static void reserveStandaloneSurvivalSlot(Screen screen) {
        if (!(screen instanceof InventoryScreen)
                || ModList.get().isLoaded("solstitlesystem")) {
            return;
        }
        AbstractWidget first = null;
        AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) screen;
        int left = container.getGuiLeft();
        int top = container.getGuiTop();
        List<AbstractWidget> tabs = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget
                    && ((AbstractWidget) child).visible
                    && isSurvivalTab((AbstractWidget) child, left, top, screen.width)) {
                AbstractWidget widget = (AbstractWidget) child;
                tabs.add(widget);
                if (!(widget instanceof LevelingOpenButton)
                        && Math.abs(widget.getX() - left) <= 12
                        && (first == null || widget.getX() < first.getX())) {
                    first = widget;
                }
            }
        }
        int rowY = first == null ? top - 28 : first.getY();
        // With no first tab, the first offset is 0 and the default width passed for the pitch is
        // 28.
        int firstRelativeX = first == null ? 0 : ORIGINAL_TAB_X.getOrRemember(
                first, first.getX() - left);
        List<Integer> originalRelativeXs = new ArrayList<>();
        for (AbstractWidget widget : tabs) {
            if (widget instanceof LevelingOpenButton) continue;
            originalRelativeXs.add(ORIGINAL_TAB_X.getOrRemember(
                    widget, widget.getX() - left));
        }
        // The pitch comes from remembered offsets, so it stays the same after the tabs have been
        // moved.
        int pitch = InventoryLevelingLayout.stablePitch(
                originalRelativeXs, firstRelativeX, first == null ? 28 : first.getWidth());
        for (AbstractWidget widget : tabs) {
            if (widget instanceof LevelingOpenButton) continue;
            int originalRelativeX = ORIGINAL_TAB_X.getOrRemember(
                    widget, widget.getX() - left);
            widget.setX(InventoryLevelingLayout.prioritizedTabX(
                    left, originalRelativeX, firstRelativeX, pitch, 1));
        }
    }

    /**
     * A tab is 22–32 wide and 28–36 tall, with its top 24–36 px above the panel. Its X lies from
     * 12 px left of the panel to the screen's right edge. For example, a 26x32 widget at top − 28
     * and left + 29 qualifies.
     */
    private static boolean isSurvivalTab(
            AbstractWidget widget, int left, int top, int screenWidth) {
        return widget.getWidth() >= 22 && widget.getWidth() <= 32
                && widget.getHeight() >= 28 && widget.getHeight() <= 36
                && widget.getY() >= top - 36 && widget.getY() <= top - 24
                && widget.getX() >= left - 12 && widget.getX() < screenWidth;
    }

    /**
     * Hidden for other screens, for creative tabs other than the inventory, and for survival with
     * a visible recipe book on screens under 379 px wide. Every visible widget except this button,
     * plus each slot, counts as occupied. The title control's rectangle is added, then
     * InventoryLevelingLayout.find and the user's offset are applied; a null result means hidden.
     */
    public static int[] getControlBounds(Screen screen) {
        boolean creative = screen instanceof CreativeModeInventoryScreen;
        if (!(screen instanceof InventoryScreen) && !creative) {
            return hidden();
        }
        if (creative
                && !((CreativeModeInventoryScreen) screen).isInventoryOpen()) {
            return hidden();
        }
        AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) screen;
        int left = container.getGuiLeft();
        int top = container.getGuiTop();
        List<InventoryLevelingLayout.Rect> occupied = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            // Returns at the first visible recipe book it meets, discarding the rectangles
            // collected so far.
            if (!creative && screen.width < 379
                    && child instanceof RecipeBookComponent
                    && ((RecipeBookComponent) child).isVisible()) {
                return hidden();
            }
            if (child instanceof AbstractWidget && !(child instanceof LevelingOpenButton)) {
                AbstractWidget widget = (AbstractWidget) child;
                if (widget.visible) {
                    occupied.add(new InventoryLevelingLayout.Rect(
                            widget.getX(), widget.getY(),
                            widget.getWidth(), widget.getHeight()));
                }
            }
        }
        for (Slot slot : container.getMenu().slots) {
            // Each slot takes an 18x18 area starting 1 px up and left. For example, a slot at (8,
            // 84) with left 100 and top 50 gives (107, 133, 18, 18).
            occupied.add(new InventoryLevelingLayout.Rect(
                    left + slot.x - 1, top + slot.y - 1, 18, 18));
        }
        InventoryLevelingLayout.Rect title = resolveTitleControl(
                screen, creative, left, top, container.getXSize(), occupied);
        // When the title mod is present but reports its own control hidden, this button hides too.
        if (ModList.get().isLoaded("solstitlesystem") && title == HIDDEN_TITLE) {
            return hidden();
        }

        InventoryLevelingLayout.Rect result = InventoryLevelingLayout.find(
                creative, left, top, container.getXSize(), screen.width,
                screen.height, occupied, title);
        result = InventoryLevelingLayout.offset(result,
                ClientPreferences.inventoryButtonOffsetX(),
                ClientPreferences.inventoryButtonOffsetY(),
                screen.width, screen.height);
        return result == null
                ? hidden()
                : new int[]{
                        result.x, result.y, result.width, result.height, 1};
    }

    /**
     * Sentinel compared by identity to mean "title control hidden", separate from null, which
     * means no title mod.
     */
    private static final InventoryLevelingLayout.Rect HIDDEN_TITLE =
            new InventoryLevelingLayout.Rect(0, 0, 0, 0);

    /**
     * Returns null without the title mod. If the mod reports valid bounds, those are used, and a
     * zero flag returns HIDDEN_TITLE. If it reports none, the title control's place is estimated
     * with the same find call, passing no title rectangle.
     */
    private static InventoryLevelingLayout.Rect resolveTitleControl(
            Screen screen, boolean creative, int left, int top, int panelWidth,
            List<InventoryLevelingLayout.Rect> occupied) {
        if (!ModList.get().isLoaded("solstitlesystem")) {
            return null;
        }

        int[] bounds = titleControlBounds(screen);
        if (bounds != null) {
            if (bounds[4] == 0) {
                return HIDDEN_TITLE;
            }
            return new InventoryLevelingLayout.Rect(
                    bounds[0], bounds[1], bounds[2], bounds[3]);
        }

        return InventoryLevelingLayout.find(
                creative, left, top, panelWidth, screen.width, screen.height,
                occupied, null);
    }

    /**
     * The class is looked up without initializing it. A missing class or method, an invocation
     * failure, a non-int[] value, or an array that is not length 5 with width and height in 0–64
     * and a flag of 0 or 1 all give null. Valid arrays are cloned before being returned.
     */
    private static int[] titleControlBounds(Screen screen) {
        try {
            Class<?> api = Class.forName(
                    "com.pelnera.titlesystem.client.gui.InventoryTitleButton",
                    false, InventoryLevelingButton.class.getClassLoader());
            Method method = api.getMethod(
                    "getControlBounds", Screen.class);
            Object value = method.invoke(null, screen);
            if (!(value instanceof int[])) {
                return null;
            }
            int[] bounds = (int[]) value;
            if (bounds.length != 5 || bounds[2] < 0 || bounds[2] > 64
                    || bounds[3] < 0 || bounds[3] > 64
                    || bounds[4] < 0 || bounds[4] > 1) {
                return null;
            }
            return bounds.clone();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static int[] hidden() {
        // A new array each call, so callers may change it without affecting later results.
        return new int[]{0, 0, 0, 0, 0};
    }

    static final class LevelingOpenButton extends Button {
        private static final ResourceLocation TAB_TEXTURE = ResourceLocation
                .withDefaultNamespace("container/creative_inventory/tab_top_unselected_2");

        LevelingOpenButton(int x, int y, int width, int height, Button.OnPress onPress) {
            super(x, y, width, height,
                    Component.translatable("gui.solslevelingsystem.inventory_button"),
                    onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(
                GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            int bx = getX();
            int by = getY();
            boolean hover = isHoveredOrFocused();
            // A width of 26 (the survival size) selects the tab style; any other width draws a
            // bordered box.
            boolean tab = width == 26;
            if (tab) {
                // Draws the top 26x28 of a 26x32 sprite.
                graphics.blitSprite(TAB_TEXTURE, 26, 32,
                        0, 0, bx, by, 26, 28);
                if (hover) {
                    // A translucent white overlay on hover, starting 5 px down.
                    graphics.fill(bx + 2, by + 5, bx + width - 2,
                            by + height, 0x20FFFFFF);
                }
            } else {
                graphics.fill(bx, by, bx + width, by + height, 0xFF3D2710);
                graphics.fill(bx + 1, by + 1, bx + width - 1,
                        by + height - 1, 0xFFEDD498);
                graphics.fill(bx + 2, by + 2, bx + width - 2, by + height - 2,
                        hover ? 0xFFEDD99A : 0xFFD4B06A);
            }
            // The 16x16 icon is centered horizontally. On a tab it sits 8 px down; in a box it is
            // centered, so a 20x18 box puts it at offset (2, 1).
            PixelAtlas.inventoryIcon(graphics,
                    bx + (width - 16) / 2,
                    by + (tab ? 8 : (height - 16) / 2));
        }
    }
}
