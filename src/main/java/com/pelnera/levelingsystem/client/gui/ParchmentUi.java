/*
 * Static helpers draw the interface pieces: window frames, panels, buttons, progress bars,
 * separators, focus rings, requirement outlines, padlocks and status icons. Frames, panels and
 * buttons first ask GuiTheme.drawNineSlice for a themed texture, trying fallback texture names in
 * turn, and only draw layered rectangles when none of them draws. Every rectangle goes through
 * fill, which passes its color through GuiTheme.remap before handing it to LegacyGui. The public
 * palette fields are mutable state shared by all these methods: resetPalette writes the default
 * colors, and applyPalette writes themed ones.
 */
package com.pelnera.levelingsystem.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the parchment/iron interface primitives shared by the UI.
 *
 * <p>Fixed colors are remapped through the current theme before drawing.
 */
public final class ParchmentUi {
    /**
     * Palette read by the drawing methods and open to other code; resetPalette and applyPalette
     * overwrite every field, so reads see whichever of the two ran last.
     */
    public static int INK;
    public static int INK_SOFT;
    public static int TEXT;
    public static int TEXT_DIM;
    public static int GOLD;
    public static int GOLD_DARK;
    public static int PARCHMENT;
    public static int PARCHMENT_DARK;
    public static int PANEL;
    public static int PANEL_LIGHT;
    public static int IRON;
    public static int IRON_DARK;
    public static int GOOD;
    public static int BAD;
    public static int WARNING;
    public static int PROGRESS_STEEL;
    public static int PROGRESS_LEVEL;

    static {
        // Runs at class initialization, so the palette holds its defaults before any drawing
        // method reads it.
        resetPalette();
    }

    private ParchmentUi() {
    }

    /**
     * Writes the raw default ARGB constants with no theme mapping.
     */
    static void resetPalette() {
        INK = 0xFF071A1D;
        INK_SOFT = 0xFF31565A;
        TEXT = 0xFFE7E3D4;
        TEXT_DIM = 0xFF9FB2AE;
        GOLD = 0xFFD2AA6A;
        GOLD_DARK = 0xFF765B38;
        PARCHMENT = 0xFF7D898A;
        PARCHMENT_DARK = 0xFF465456;
        // The panel colors carry alpha 0xF0 instead of 0xFF, so panel bodies let a little of what
        // lies beneath show through.
        PANEL = 0xF00C292D;
        PANEL_LIGHT = 0xF0153C41;
        IRON = 0xFFC0C9C8;
        IRON_DARK = 0xFF566467;
        GOOD = 0xFF63C3A3;
        BAD = 0xFFD86F68;
        WARNING = 0xFFE0A05A;
        PROGRESS_STEEL = 0xFF759BA0;
        PROGRESS_LEVEL = 0xFF3FA68D;
    }

    /**
     * Text, dim text and the accent (GOLD) come from the caller unchanged; every other field is
     * its default constant passed through GuiTheme.remap at call time, so the result follows
     * whatever theme is active at that moment.
     */
    static void applyPalette(int safeText, int safeDim, int safeAccent) {
        INK = GuiTheme.remap(0xFF071A1D);
        INK_SOFT = GuiTheme.remap(0xFF31565A);
        TEXT = safeText;
        TEXT_DIM = safeDim;
        GOLD = safeAccent;
        GOLD_DARK = GuiTheme.remap(0xFF765B38);
        PARCHMENT = GuiTheme.remap(0xFF7D898A);
        PARCHMENT_DARK = GuiTheme.remap(0xFF465456);
        PANEL = GuiTheme.remap(0xF00C292D);
        PANEL_LIGHT = GuiTheme.remap(0xF0153C41);
        IRON = GuiTheme.remap(0xFFC0C9C8);
        IRON_DARK = GuiTheme.remap(0xFF566467);
        GOOD = GuiTheme.remap(0xFF63C3A3);
        BAD = GuiTheme.remap(0xFFD86F68);
        WARNING = GuiTheme.remap(0xFFE0A05A);
        PROGRESS_STEEL = GuiTheme.remap(0xFF759BA0);
        PROGRESS_LEVEL = GuiTheme.remap(0xFF3FA68D);
    }

    public static void frame(GuiGraphics matrices, int x, int y, int w, int h, boolean highContrast) {
        // The shadow, offset 4 px right and 5 px down, is drawn before the texture attempt, so it
        // appears under textured and plain frames alike.
        fill(matrices, x + 4, y + 5, x + w + 4, y + h + 5, 0xB0000000);
        String kind = highContrast ? "frame_high_contrast" : "frame";
        if (GuiTheme.drawNineSlice(matrices, kind, x, y, w, h)) return;
        // A high-contrast frame with no texture of its own falls back to the normal frame texture
        // before falling back to plain rectangles.
        if (highContrast && GuiTheme.drawNineSlice(matrices, "frame", x, y, w, h)) return;
        // Four nested rectangles inset by 0, 2, 4 and 6 px form the border rings and the inner
        // body.
        fill(matrices, x, y, x + w, y + h, highContrast ? 0xFF05090A : 0xFF182426);
        fill(matrices, x + 2, y + 2, x + w - 2, y + h - 2, highContrast ? 0xFFE4E8E5 : 0xFF7D898A);
        fill(matrices, x + 4, y + 4, x + w - 4, y + h - 4, highContrast ? 0xFF071316 : 0xFF0A2B30);
        fill(matrices, x + 6, y + 6, x + w - 6, y + h - 6, highContrast ? 0xFF071316 : 0xFF092429);
        // Faint grid lines every 16 px, starting 8 px in and stopping 7 px before the far edge;
        // with h = 40, rows land at y+8 and y+24, and y+40 fails the y+33 bound.
        for (int py = y + 8; py < y + h - 7; py += 16) fill(matrices, x + 7, py, x + w - 7, py + 1, highContrast ? 0x10000000 : 0x123F8A90);
        for (int px = x + 8; px < x + w - 7; px += 16) fill(matrices, px, y + 7, px + 1, y + h - 7, highContrast ? 0x08000000 : 0x0A3F8A90);
        // Corner brackets sit 4 px inside each corner, with the dx and dy signs pointing their
        // arms toward the middle.
        corner(matrices, x + 4, y + 4, 1, 1);
        corner(matrices, x + w - 4, y + 4, -1, 1);
        corner(matrices, x + 4, y + h - 4, 1, -1);
        corner(matrices, x + w - 4, y + h - 4, -1, -1);

        // Atlas corner sprites are drawn last, on top, and only on the plain-rectangle path,
        // because a textured frame returns earlier.
        PixelAtlas.frameCorners(matrices, x, y, w, h);
    }

    /**
     * Draws an L shape, a 16 x 3 arm along x and a 3 x 16 arm along y, from (x, y) in the
     * direction of dx and dy; min and max keep x1 < x2 when a sign is negative, and +1 makes the
     * far end inclusive, so dx = -1 covers x-15 to x+1.
     */
    private static void corner(GuiGraphics matrices, int x, int y, int dx, int dy) {
        fill(matrices, Math.min(x, x + dx * 15), Math.min(y, y + dy * 2),
                Math.max(x, x + dx * 15) + 1, Math.max(y, y + dy * 2) + 1, PARCHMENT);
        fill(matrices, Math.min(x, x + dx * 2), Math.min(y, y + dy * 15),
                Math.max(x, x + dx * 2) + 1, Math.max(y, y + dy * 15) + 1, PARCHMENT);
    }

    public static void separator(GuiGraphics matrices, int x1, int x2, int y) {
        fill(matrices, x1, y, x2, y + 1, 0xA0677475);
        fill(matrices, x1 + 12, y + 1, x2 - 12, y + 2, 0x7030585C);
        // The center uses integer division; with x1 = 10 and x2 = 111 it is 60, so the 5 x 3
        // accent block spans 58 to 63.
        int center = (x1 + x2) / 2;
        fill(matrices, center - 2, y - 1, center + 3, y + 2, GOLD);
    }

    public static void panel(GuiGraphics matrices, int x, int y, int w, int h, boolean hover, boolean steel) {
        // Texture fallback drops hover first, then steel; steel with hover tries panel_iron_hover,
        // panel_iron, panel_hover and then panel, while a plain hovered panel tries panel_hover
        // and then panel.
        String kind = steel ? (hover ? "panel_iron_hover" : "panel_iron") : (hover ? "panel_hover" : "panel");
        boolean textured = GuiTheme.drawNineSlice(matrices, kind, x, y, w, h);
        if (!textured && hover) textured = GuiTheme.drawNineSlice(matrices, steel ? "panel_iron" : "panel", x, y, w, h);
        if (!textured && steel) textured = GuiTheme.drawNineSlice(matrices, hover ? "panel_hover" : "panel", x, y, w, h);
        if (!textured && steel && hover) textured = GuiTheme.drawNineSlice(matrices, "panel", x, y, w, h);
        if (textured) return;
        // Plain path: a shadow edge, an outer ring, the body, a 1 px top highlight, a 1 px bottom
        // shade and two rivets near the top corners.
        int outer = steel ? IRON_DARK : 0xFF385A5D;
        int inner = steel ? (hover ? 0xF0234145 : 0xF0173034) : (hover ? PANEL_LIGHT : PANEL);
        fill(matrices, x, y, x + w, y + h, 0xB0000000);
        fill(matrices, x + 1, y + 1, x + w - 1, y + h - 1, outer);
        fill(matrices, x + 2, y + 2, x + w - 2, y + h - 2, inner);
        fill(matrices, x + 3, y + 3, x + w - 3, y + 4, steel ? 0x705F7779 : 0x704A888B);
        fill(matrices, x + 3, y + h - 4, x + w - 3, y + h - 3, 0x5003090A);
        rivet(matrices, x + 4, y + 5);
        rivet(matrices, x + w - 5, y + 5);
    }

    public static void progress(GuiGraphics matrices, int x, int y, int w, int h,
                                long current, long max, int color) {
        fill(matrices, x, y, x + w, y + h, 0xFF050A0B);
        fill(matrices, x + 1, y + 1, x + w - 1, y + h - 1, 0xFF233C40);
        // A max below 1 becomes 1, so dividing is never by zero, and a negative current is treated
        // as 0; with w = 102, current = 30 and max = 120, inner is 100 and filled is 25.
        long boundedMax = Math.max(1, max);
        int inner = Math.max(0, w - 2);
        int filled = (int) Math.min(inner, Math.max(0, current) * inner / boundedMax);
        // The trough is already drawn, so an empty bar still shows its frame.
        if (filled <= 0) return;
        fill(matrices, x + 1, y + 1, x + 1 + filled, y + h - 1, color);
        // Skipped below 4 px height, where a 1 px highlight would cover most of the fill; it is
        // white at alpha 0x40, like the buttons' top highlight.
        if (h >= 4) fill(matrices, x + 1, y + 1, x + 1 + filled, y + 2, 0x40FFFFFF);
    }

    public static void button(GuiGraphics matrices, int x, int y, int w, int h,
                              boolean hover, boolean enabled, boolean danger) {
        // Disabled overrides danger and hover when the texture name is chosen; a danger button on
        // hover falls back through button_danger, then button_hover, then button, and a disabled
        // one through button_hover or button.
        String kind = !enabled ? "button_disabled" : (danger ? (hover ? "button_danger_hover" : "button_danger")
                : (hover ? "button_hover" : "button"));
        boolean textured = GuiTheme.drawNineSlice(matrices, kind, x, y, w, h);
        if (!textured && danger && hover) textured = GuiTheme.drawNineSlice(matrices, "button_danger", x, y, w, h);
        if (!textured && (hover || danger || !enabled)) textured = GuiTheme.drawNineSlice(matrices,
                hover ? "button_hover" : "button", x, y, w, h);
        if (!textured && hover) textured = GuiTheme.drawNineSlice(matrices, "button", x, y, w, h);
        if (textured) return;
        // Plain path: disabled replaces both the body and the border color, and only enabled
        // buttons get the top highlight, which is stronger on hover.
        int border = danger ? 0xFF783A35 : 0xFF6F7B7C;
        int fill;
        if (!enabled) {
            fill = 0xFF243033;
            border = 0xFF485355;
        } else if (hover) {
            fill = danger ? 0xFF744038 : 0xFF8A6A3F;
        } else {
            fill = danger ? 0xFF502F2C : 0xFF5C4931;
        }
        fill(matrices, x, y, x + w, y + h, 0xD0000000);
        fill(matrices, x + 1, y + 1, x + w - 1, y + h - 1, border);
        fill(matrices, x + 2, y + 2, x + w - 2, y + h - 2, fill);
        if (enabled) fill(matrices, x + 2, y + 2, x + w - 2, y + 3, hover ? 0x50FFFFFF : 0x28FFFFFF);
    }

    public static void focus(GuiGraphics matrices, int x, int y, int w, int h) {
        // The 1 px ring sits just outside the rectangle; the top and bottom strips run one pixel
        // past each side to close the corners, and the side strips cover only the height h.
        fill(matrices, x - 1, y - 1, x + w + 1, y, GOLD);
        fill(matrices, x - 1, y + h, x + w + 1, y + h + 1, GOLD);
        fill(matrices, x - 1, y, x, y + h, GOLD);
        fill(matrices, x + w, y, x + w + 1, y + h, GOLD);
    }

    public static void requirementOutline(GuiGraphics matrices, int x, int y, int w, int h,
                                          boolean requirementsMet) {
        // The outline lies inside the rectangle, and the side strips skip the top and bottom rows
        // that the horizontal strips already cover.
        int color = requirementsMet ? GOOD : BAD;
        fill(matrices, x, y, x + w, y + 1, color);
        fill(matrices, x, y + h - 1, x + w, y + h, color);
        fill(matrices, x, y + 1, x + 1, y + h - 1, color);
        fill(matrices, x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Pixel-art padlock spanning x-1 to x+10 and y-1 to y+12; the body colors follow
     * requirementsMet.
     */
    public static void requirementLock(GuiGraphics matrices, int x, int y, boolean requirementsMet) {
        int outline = 0xFF14101B;
        int shackleLight = 0xFFEEF4F7;
        int shackleMid = 0xFFB4C3CE;
        int shackleDark = 0xFF738496;
        int bodyLight = requirementsMet ? 0xFFB8F27C : 0xFFFF8C8C;
        int bodyMid = requirementsMet ? 0xFF43C655 : 0xFFE63946;
        int bodyDark = requirementsMet ? 0xFF1D8A43 : 0xFFA61C2E;

        fill(matrices, x + 1, y - 1, x + 8, y, outline);
        fill(matrices, x, y, x + 3, y + 4, outline);
        fill(matrices, x + 2, y, x + 7, y + 1, shackleLight);
        fill(matrices, x + 1, y + 1, x + 3, y + 4, shackleMid);
        fill(matrices, x + 1, y + 1, x + 2, y + 3, shackleLight);
        // When requirements are met the right shackle leg stops 2 px down, leaving a gap above the
        // body so the lock reads as open; otherwise the leg reaches the body and the lock looks
        // closed.
        if (requirementsMet) {
            fill(matrices, x + 6, y, x + 9, y + 2, outline);
            fill(matrices, x + 6, y, x + 8, y + 1, shackleDark);
        } else {
            fill(matrices, x + 6, y, x + 9, y + 4, outline);
            fill(matrices, x + 6, y + 1, x + 8, y + 4, shackleDark);
        }

        fill(matrices, x - 1, y + 3, x + 10, y + 12, outline);
        fill(matrices, x, y + 4, x + 9, y + 11, bodyMid);
        fill(matrices, x, y + 4, x + 8, y + 5, bodyLight);
        fill(matrices, x, y + 4, x + 1, y + 10, bodyLight);
        fill(matrices, x, y + 10, x + 9, y + 11, bodyDark);
        fill(matrices, x + 8, y + 5, x + 9, y + 11, bodyDark);
        // Keyhole: a 3 x 2 head with a 1 px stem below it and a single light pixel in the head.
        fill(matrices, x + 3, y + 6, x + 6, y + 8, outline);
        fill(matrices, x + 4, y + 8, x + 5, y + 10, outline);
        fill(matrices, x + 4, y + 6, x + 5, y + 7, shackleLight);
    }

    private static void rivet(GuiGraphics matrices, int x, int y) {
        // One light pixel with a dark pixel diagonally below-right of it.
        fill(matrices, x, y, x + 1, y + 1, 0xFFB7C1C0);
        fill(matrices, x + 1, y + 1, x + 2, y + 2, 0xFF293537);
    }

    public static void statusIcon(GuiGraphics matrices, int x, int y, Status status, boolean enabled) {
        PixelAtlas.Icon icon;
        // A disabled entry always shows the warning icon whatever its status; a null status falls
        // through to the unlocked icon.
        if (!enabled || status == Status.WARNING) {
            icon = PixelAtlas.Icon.PASSIVE_WARNING;
        } else if (status == Status.ACTIVE) {
            icon = PixelAtlas.Icon.PASSIVE_ACTIVE;
        } else if (status == Status.LOCKED) {
            icon = PixelAtlas.Icon.PASSIVE_LOCKED;
        } else {
            icon = PixelAtlas.Icon.PASSIVE_UNLOCKED;
        }
        // Drawn at 16 px, shifted 3 px up and left of the given point.
        PixelAtlas.icon(matrices, icon, x - 3, y - 3, 16);
    }

    public static void fill(GuiGraphics matrices, int x1, int y1, int x2, int y2, int color) {
        // Every color passes through the active theme before drawing.
        LegacyGui.fill(matrices, x1, y1, x2, y2, GuiTheme.remap(color));
    }

    public enum Status { UNLOCKED, LOCKED, ACTIVE, WARNING }
}
