/*
 * Picks GUI styling from whichever resource pack supplies certain vanilla GUI textures, so the
 * mod's screens can match that pack. reload checks which of the popup, button and slot textures
 * come from a pack other than the built-in ones, and records the result in static flags. It then
 * averages the most common colour of one such texture into a palette for GuiTheme. draw reads
 * those flags and, when a match exists, paints a frame, panel or button with the pack's sprite or
 * a nine-slice of its slot texture. The flags start false, so draw returns false until reload has
 * found a pack.
 */
package com.pelnera.levelingsystem.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Adapts the mod's GUIs to textures supplied by an active external resource pack. */
final class VanillaGuiPackTheme {
    /**
     * Sprite IDs for blitSprite, which looks them up in the GUI sprite atlas; the texture paths
     * below are the raw PNG files used to find out which pack provides each one.
     */
    private static final ResourceLocation POPUP_SPRITE = minecraft("popup/background");
    private static final ResourceLocation BUTTON_SPRITE = minecraft("widget/button");
    private static final ResourceLocation BUTTON_HOVER_SPRITE = minecraft("widget/button_highlighted");
    private static final ResourceLocation BUTTON_DISABLED_SPRITE = minecraft("widget/button_disabled");

    private static final ResourceLocation POPUP_TEXTURE = texture("gui/sprites/popup/background.png");
    private static final ResourceLocation BUTTON_TEXTURE = texture("gui/sprites/widget/button.png");
    private static final ResourceLocation SLOT_TEXTURE = texture("gui/sprites/container/slot.png");
    private static final ResourceLocation INVENTORY_TEXTURE = texture("gui/container/inventory.png");
    private static final ResourceLocation LIGHT_BACKGROUND = texture("gui/light_dirt_background.png");
    private static final ResourceLocation MENU_BACKGROUND = texture("gui/menu_background.png");

    /**
     * Set by reload and read by draw; true only when the matching texture comes from an external
     * pack.
     */
    private static boolean popup;
    private static boolean buttons;
    private static boolean slot;
    /**
     * Pixel size of the slot texture, used as the full texture size in the nine-slice; it is
     * replaced only when reload finds an external slot texture and otherwise keeps its last value.
     */
    private static int slotWidth = 18;
    private static int slotHeight = 18;

    private VanillaGuiPackTheme() {
    }

    /**
     * Returns true when a palette was applied; it returns false without touching GuiTheme, though
     * the three flags are still updated.
     */
    static boolean reload(ResourceManager resources) {
        popup = external(resources, POPUP_TEXTURE);
        buttons = external(resources, BUTTON_TEXTURE);
        slot = external(resources, SLOT_TEXTURE);

        // Palette source in order of preference: the first of popup, button, slot, inventory,
        // light background and menu background that an external pack provides.
        ResourceLocation palette = popup ? POPUP_TEXTURE
                : buttons ? BUTTON_TEXTURE
                : slot ? SLOT_TEXTURE
                : external(resources, INVENTORY_TEXTURE) ? INVENTORY_TEXTURE
                : external(resources, LIGHT_BACKGROUND) ? LIGHT_BACKGROUND
                : external(resources, MENU_BACKGROUND) ? MENU_BACKGROUND
                : null;
        if (palette == null) {
            return false;
        }

        // getResource in sample cannot come up empty here, because palette was only chosen after
        // external confirmed the resource is present.
        Sample sample = sample(resources, palette);
        if (slot) {
            Sample slotSample = sample(resources, SLOT_TEXTURE);
            slotWidth = slotSample.width;
            slotHeight = slotSample.height;
        }

        // Example: for a base colour whose red channel is 100, mid's red is 52 and dark's red is
        // 155; a channel of 200 times 1.55 is clamped to 255.
        int base = sample.color;
        int bright = base;
        int mid = shade(base, 0.52D);
        int dark = shade(base, 1.55D);
        GuiTheme.applyAutomaticPalette(bright, mid, dark);
        return true;
    }

    /**
     * Returns false when the caller should draw its own fallback, either because the size is empty
     * or because no pack texture fits this kind.
     */
    static boolean draw(GuiGraphics graphics, String kind, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        // For frames and panels the popup sprite wins over the slot nine-slice when both are
        // external.
        if (popup && (kind.startsWith("frame") || kind.startsWith("panel"))) {
            graphics.blitSprite(POPUP_SPRITE, x, y, width, height);
            return true;
        }
        if (slot && (kind.startsWith("frame") || kind.startsWith("panel"))) {
            drawSlotNineSlice(graphics, x, y, width, height);
            return true;
        }
        if (buttons && kind.startsWith("button")) {
            // Only the exact kind "button_disabled" gets the disabled sprite; any other button
            // kind ending in "hover" gets the highlighted one.
            ResourceLocation sprite = kind.equals("button_disabled") ? BUTTON_DISABLED_SPRITE
                    : kind.endsWith("hover") ? BUTTON_HOVER_SPRITE : BUTTON_SPRITE;
            graphics.blitSprite(sprite, x, y, width, height);
            return true;
        }
        return false;
    }

    /**
     * Splits the slot texture into a 3x3 grid: the four corners are copied at border size, the
     * edges are stretched along one axis, and the centre is stretched along both, so the outline
     * keeps its thickness at any size.
     */
    private static void drawSlotNineSlice(GuiGraphics graphics, int x, int y, int width, int height) {
        // The border is a third of the smaller texture side, kept between 1 and 2; an 18x18 slot
        // gives 18/3 = 6, which is then capped to 2.
        int border = Math.max(1, Math.min(2, Math.min(slotWidth, slotHeight) / 3));
        slice(graphics, x, y, border, border, 0, 0, border, border);
        slice(graphics, x + border, y, width - border * 2, border, border, 0, slotWidth - border * 2, border);
        slice(graphics, x + width - border, y, border, border, slotWidth - border, 0, border, border);
        slice(graphics, x, y + border, border, height - border * 2, 0, border, border, slotHeight - border * 2);
        slice(graphics, x + border, y + border, width - border * 2, height - border * 2, border,
                border, slotWidth - border * 2, slotHeight - border * 2);
        slice(graphics, x + width - border, y + border, border, height - border * 2, slotWidth - border,
                border, border, slotHeight - border * 2);
        slice(graphics, x, y + height - border, border, border, 0, slotHeight - border, border, border);
        slice(graphics, x + border, y + height - border, width - border * 2, border, border,
                slotHeight - border, slotWidth - border * 2, border);
        slice(graphics, x + width - border, y + height - border, border, border, slotWidth - border,
                slotHeight - border, border, border);
    }

    /**
     * Skips any piece with non-positive size; for example a target 3 pixels wide with border 2
     * gives a middle width of -1, so only the corners and side columns are drawn.
     */
    private static void slice(GuiGraphics graphics, int x, int y, int width, int height,
            int u, int v, int sourceWidth, int sourceHeight) {
        if (width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        // Passes slotWidth and slotHeight as the whole texture size, so u and v are pixel offsets
        // into the slot image.
        graphics.blit(SLOT_TEXTURE, x, y, width, height, u, v, sourceWidth, sourceHeight,
                slotWidth, slotHeight);
    }

    private static boolean external(ResourceManager resources, ResourceLocation location) {
        Optional<Resource> resource = resources.getResource(location);
        return resource.isPresent() && externalSource(resource.get().sourcePackId());
    }

    /**
     * A null or empty pack id counts as built-in, and so do ids that are vanilla, default, or
     * contain programmer_art or the mod's own id; the check ignores case.
     */
    private static boolean externalSource(String source) {
        String normalized = source == null ? "" : source.toLowerCase(java.util.Locale.ROOT);
        return !normalized.isEmpty()
                && !normalized.equals("vanilla")
                && !normalized.equals("default")
                && !normalized.contains("programmer_art")
                && !normalized.contains("solslevelingsystem"); // Exclude this mod's own pack.
    }

    /**
     * Finds the dominant colour by sorting opaque pixels into 4096 buckets and averaging the
     * fullest one. Any read failure yields a fixed fallback colour and an 18x18 size.
     */
    private static Sample sample(ResourceManager resources, ResourceLocation location) {
        try (NativeImage image = NativeImage.read(resources.getResource(location).get().open())) {
            int[] counts = new int[4096];
            long[] red = new long[4096];
            long[] green = new long[4096];
            long[] blue = new long[4096];
            // Samples at most about 256 pixels per axis; a 512-pixel-wide image gives step 2 and
            // reads every second pixel.
            int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 256);
            for (int y = 0; y < image.getHeight(); y += step) {
                for (int x = 0; x < image.getWidth(); x += step) {
                    int pixel = image.getPixelRGBA(x, y);
                    int alpha = pixel >>> 24;
                    // Pixels with alpha below 192 are ignored, so transparent margins do not pull
                    // the colour.
                    if (alpha < 192) {
                        continue;
                    }
                    int r = pixel & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = (pixel >> 16) & 0xFF;
                    // Keeps the top 4 bits of each channel; for r=200, g=100, b=50 the bin is
                    // (12<<8)|(6<<4)|3 = 3171.
                    int bin = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                    counts[bin]++;
                    red[bin] += r;
                    green[bin] += g;
                    blue[bin] += b;
                }
            }
            int best = 0;
            for (int i = 1; i < counts.length; i++) {
                // The strict comparison means that on a tie the lowest bin index wins.
                if (counts[i] > counts[best]) {
                    best = i;
                }
            }
            // When no pixel passed the alpha test, every count is zero and the fixed fallback
            // colour is used.
            int color = counts[best] == 0 ? 0x424751
                    : (int) (red[best] / counts[best]) << 16
                    | (int) (green[best] / counts[best]) << 8
                    | (int) (blue[best] / counts[best]);
            return new Sample(color, image.getWidth(), image.getHeight());
        } catch (Exception ignored) {
            return new Sample(0x424751, 18, 18);
        }
    }

    private static int shade(int color, double factor) {
        int r = clamp((int) Math.round(((color >> 16) & 0xFF) * factor));
        int g = clamp((int) Math.round(((color >> 8) & 0xFF) * factor));
        int b = clamp((int) Math.round((color & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static ResourceLocation minecraft(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.withDefaultNamespace("textures/" + path);
    }

    /**
     * Width and height are kept at 1 or more, so a sample never gives a zero texture size to the
     * nine-slice.
     */
    private static final class Sample {
        private final int color;
        private final int width;
        private final int height;

        private Sample(int color, int width, int height) {
            this.color = color;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }
}
