/*
 * Lets a resource pack recolor and reskin the GUI through a JSON definition plus optional
 * nine-slice textures. reload clears all stored state and reads the definition. It then fills a
 * map from built-in RGB colors to replacements and a map from panel kinds to textures. If no
 * definition could be read, it falls back to VanillaGuiPackTheme, and last it pushes
 * contrast-checked text colors to ParchmentUi. Drawing code passes its built-in colors through
 * remap and its panels through drawNineSlice, so both read whatever the last reload left in these
 * static maps.
 */
package com.pelnera.levelingsystem.client.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Optional resource-pack recoloring and skinning hook for the GUI.
 * A pack can replace textures, colors, or both.
 */
public final class GuiTheme {
    private static final ResourceLocation DEFINITION = id("gui_theme.json");
    private static final int TEXTURE_SIZE = 24;
    private static final int SOURCE_BORDER = 8;
    /**
     * Keys are built-in colors with alpha stripped and values are the replacement RGB; remap keeps
     * the caller's alpha, so one entry covers every alpha variant of a color.
     */
    private static final Map<Integer, Integer> COLORS = new HashMap<Integer, Integer>();
    /**
     * Maps a panel kind such as "frame" or "button_hover" to a texture whose existence was
     * confirmed during reload.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<String, ResourceLocation>();
    /**
     * Set when a definition was read, when any theme texture exists, or when the vanilla pack
     * fallback succeeds; it is also the default for icon backplates.
     */
    private static boolean custom;
    private static boolean iconBackplates;

    private GuiTheme() {
    }

    /**
     * Each run starts from cleared maps and a reset palette, so values from a previously loaded
     * pack never carry into the new one.
     */
    public static void reload() {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        COLORS.clear();
        TEXTURES.clear();
        custom = false;
        iconBackplates = false;
        ParchmentUi.resetPalette();
        JsonObject root = null;
        // Any failure while opening or parsing, including a top-level value that is not an object,
        // leaves root null, and the method continues as if no definition existed.
        try {
            Optional<Resource> definition = resources.getResource(DEFINITION);
            if (definition.isPresent()) {
                try (Reader reader = definition.get().openAsReader()) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                    custom = true;
                }
            }
        } catch (Exception ignored) {
            root = null;
        }
        // Each color key overrides one built-in color; a missing colors object or key leaves that
        // color unmapped, so remap returns it unchanged.
        JsonObject colors = object(root, "colors");
        map(colors, "ink", 0xFF071A1D);
        map(colors, "ink_soft", 0xFF31565A);
        map(colors, "text", 0xFFE7E3D4);
        map(colors, "text_dim", 0xFF9FB2AE);
        map(colors, "accent", 0xFFD2AA6A);
        map(colors, "accent_dark", 0xFF765B38);
        map(colors, "frame_border", 0xFF7D898A);
        map(colors, "frame_border_dark", 0xFF465456);
        map(colors, "frame_outer", 0xFF182426);
        map(colors, "frame_background", 0xFF092429);
        map(colors, "frame_background_alt", 0xFF0A2B30);
        map(colors, "panel", 0xF00C292D);
        map(colors, "panel_hover", 0xF0153C41);
        map(colors, "panel_border", 0xFF385A5D);
        map(colors, "iron", 0xFFC0C9C8);
        map(colors, "iron_dark", 0xFF566467);
        map(colors, "success", 0xFF63C3A3);
        map(colors, "danger", 0xFFD86F68);
        map(colors, "warning", 0xFFE0A05A);
        map(colors, "progress_track", 0xFF233C40);
        map(colors, "progress_steel", 0xFF759BA0);
        map(colors, "progress_level", 0xFF3FA68D);
        map(colors, "button", 0xFF5C4931);
        map(colors, "button_hover", 0xFF8A6A3F);
        map(colors, "button_disabled", 0xFF243033);
        map(colors, "button_danger", 0xFF502F2C);
        map(colors, "button_danger_hover", 0xFF744038);
        // Textures are probed even without a definition, because texture() also checks the default
        // path under textures/gui/theme.
        JsonObject textures = object(root, "textures");
        texture(resources, textures, "frame");
        texture(resources, textures, "frame_high_contrast");
        texture(resources, textures, "panel");
        texture(resources, textures, "panel_hover");
        texture(resources, textures, "panel_iron");
        texture(resources, textures, "panel_iron_hover");
        texture(resources, textures, "button");
        texture(resources, textures, "button_hover");
        texture(resources, textures, "button_disabled");
        texture(resources, textures, "button_danger");
        texture(resources, textures, "button_danger_hover");
        // The vanilla pack fallback is consulted only when no definition was read; a definition,
        // even an empty one, suppresses it.
        if (root == null && VanillaGuiPackTheme.reload(resources)) {
            custom = true;
        }
        // An explicit boolean in the definition wins; otherwise backplates follow whether anything
        // custom was found.
        iconBackplates = booleanValue(root, "icon_backplates", custom);
        // Runs last so that remap sees the final color map. Text needs a contrast ratio of 4.5
        // against the remapped panel color, and dim text and accent need 3.0; any that fall short
        // become white or black.
        ParchmentUi.applyPalette(
                contrast(remap(0xFFE7E3D4), remap(0xF00C292D), 4.5),
                contrast(remap(0xFF9FB2AE), remap(0xF00C292D), 3.0),
                contrast(remap(0xFFD2AA6A), remap(0xF00C292D), 3.0));
    }

    /**
     * Example: with 0x0C292D mapped to 0x112233, remap(0xF00C292D) looks up 0x0C292D and returns
     * 0xF0112233; colors without an entry pass through unchanged.
     */
    public static int remap(int color) {
        Integer replacement = COLORS.get(color & 0x00FFFFFF);
        return replacement == null ? color : (color & 0xFF000000) | (replacement & 0x00FFFFFF);
    }

    /**
     * The source texture is 24 by 24 with 8-pixel borders. Corners at u or v of 0 and 16 are drawn
     * at border size, and edges and centre from the middle 8 pixels are stretched to fill. Returns
     * false for a non-positive size; with no texture for this kind, the vanilla pack theme
     * decides.
     */
    public static boolean drawNineSlice(GuiGraphics graphics, String kind, int x, int y, int width, int height) {
        ResourceLocation texture = TEXTURES.get(kind);
        if (texture == null) {
            return VanillaGuiPackTheme.draw(graphics, kind, x, y, width, height);
        }
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Turns off blur and mipmapping so stretched pixel art stays sharp.
        Minecraft.getInstance().getTextureManager().getTexture(texture).setFilter(false, false);
        // Borders shrink for small targets: a 10-wide panel gets bx = min(8, 5) = 5, so the
        // 8-pixel corners are scaled down to 5 and the middle column is 0 wide, which slice skips.
        int bx = Math.min(SOURCE_BORDER, width / 2);
        int by = Math.min(SOURCE_BORDER, height / 2);
        int center = SOURCE_BORDER;
        slice(graphics, texture, x, y, bx, by, 0, 0, SOURCE_BORDER, SOURCE_BORDER);
        slice(graphics, texture, x + bx, y, width - bx * 2, by, center, 0, center, SOURCE_BORDER);
        slice(graphics, texture, x + width - bx, y, bx, by, 16, 0, SOURCE_BORDER, SOURCE_BORDER);
        slice(graphics, texture, x, y + by, bx, height - by * 2, 0, center, SOURCE_BORDER, center);
        slice(graphics, texture, x + bx, y + by, width - bx * 2, height - by * 2, center, center, center, center);
        slice(graphics, texture, x + width - bx, y + by, bx, height - by * 2, 16, center, SOURCE_BORDER, center);
        slice(graphics, texture, x, y + height - by, bx, by, 0, 16, SOURCE_BORDER, SOURCE_BORDER);
        slice(graphics, texture, x + bx, y + height - by, width - bx * 2, by, center, 16, center, SOURCE_BORDER);
        slice(graphics, texture, x + width - bx, y + height - by, bx, by, 16, 16, SOURCE_BORDER, SOURCE_BORDER);
        return true;
    }

    public static void iconBackdrop(GuiGraphics graphics, int x, int y, int size) {
        // Draws nothing when backplates are disabled or when the icon is under 8 pixels.
        if (!iconBackplates || size < 8) {
            return;
        }
        int background = remap(0xD0071A1D);
        // The border gets at least 3:1 contrast against the translucent background; the first fill
        // draws a one-pixel frame and the second covers its inside with the background.
        int border = contrast(remap(0xFF7D898A), background, 3.0);
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, border);
        graphics.fill(x, y, x + size, y + size, background);
    }

    /**
     * Derives the whole palette from three colors: each built-in RGB maps to the base, dark or
     * light color, or to a shade of one. The main text color is white unless white falls below
     * 4.5:1 against base, in which case it is black. Writes into the same map a definition fills,
     * without clearing it first.
     */
    static void applyAutomaticPalette(int base, int dark, int light) {
        auto(0x071A1D, dark);
        auto(0x31565A, shade(base, 0.80));
        auto(0xE7E3D4, contrast(0xFFFFFFFF, 0xFF000000 | base, 4.5));
        auto(0x9FB2AE, shade(light, 0.90));
        auto(0xD2AA6A, light);
        auto(0x765B38, shade(base, 0.72));
        auto(0x7D898A, light);
        auto(0x465456, shade(base, 0.72));
        auto(0x182426, dark);
        auto(0x092429, base);
        auto(0x0A2B30, shade(base, 0.92));
        auto(0x0C292D, base);
        auto(0x153C41, shade(base, 1.18));
        auto(0x385A5D, light);
        auto(0xC0C9C8, light);
        auto(0x566467, shade(base, 0.75));
        auto(0x233C40, dark);
        auto(0x759BA0, light);
        auto(0x3FA68D, shade(light, 0.88));
        auto(0x5C4931, base);
        auto(0x8A6A3F, shade(base, 1.25));
        auto(0x243033, dark);
        auto(0x502F2C, shade(base, 0.78));
        auto(0x744038, shade(base, 1.08));
    }

    private static void auto(int original, int replacement) {
        COLORS.put(original & 0x00FFFFFF, replacement & 0x00FFFFFF);
    }

    /**
     * Scales each channel and clamps it to 0..255, dropping alpha; shade(0x404040, 1.25) gives
     * 0x505050, while a channel of 0xF0 at 1.25 would reach 300 and clamp to 255.
     */
    private static int shade(int color, double factor) {
        int r = Math.max(0, Math.min(255, (int) Math.round(((color >> 16) & 255) * factor)));
        int g = Math.max(0, Math.min(255, (int) Math.round(((color >> 8) & 255) * factor)));
        int b = Math.max(0, Math.min(255, (int) Math.round((color & 255) * factor)));
        return r << 16 | g << 8 | b;
    }

    /**
     * A key from the definition replaces the default path, and the location is kept only if the
     * resource exists; a non-string value or an invalid location just skips this key.
     */
    private static void texture(ResourceManager resources, JsonObject textures, String key) {
        try {
            ResourceLocation location = id("textures/gui/theme/" + key + ".png");
            if (textures != null && textures.has(key)) {
                location = location(textures.get(key).getAsString());
            }
            if (resources.getResource(location).isPresent()) {
                TEXTURES.put(key, location);
                custom = true;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Splits on the first colon into namespace and path; with no colon, the whole value becomes a
     * path in this mod's namespace.
     */
    private static ResourceLocation location(String value) {
        int split = value.indexOf(':');
        return split < 0 ? id(value)
                : ResourceLocation.fromNamespaceAndPath(value.substring(0, split), value.substring(split + 1));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }

    private static void slice(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                              int u, int v, int sourceWidth, int sourceHeight) {
        // Skips the zero-size middle strips that arise when a dimension is at most twice the
        // border.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.blit(texture, x, y, width, height, u, v, sourceWidth, sourceHeight, TEXTURE_SIZE, TEXTURE_SIZE);
    }

    private static void map(JsonObject colors, String key, int original) {
        if (colors == null || !colors.has(key)) {
            return;
        }
        try {
            // A malformed value throws inside parse and is swallowed, leaving this color unmapped.
            COLORS.put(original & 0x00FFFFFF, parse(colors.get(key)));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepts "#RRGGBB" or "#AARRGGBB", with the hash optional; for eight digits the leading alpha
     * pair is dropped, so "#80FF0000" yields 0xFF0000. Other lengths throw.
     */
    private static int parse(JsonElement value) {
        String text = value.getAsString().trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (text.length() == 8) {
            text = text.substring(2);
        }
        if (text.length() != 6) {
            throw new IllegalArgumentException("Expected #RRGGBB");
        }
        return Integer.parseInt(text, 16) & 0x00FFFFFF;
    }

    private static JsonObject object(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonObject()
                ? root.getAsJsonObject(key)
                : null;
    }

    private static boolean booleanValue(JsonObject root, String key, boolean fallback) {
        if (root == null || !root.has(key)) {
            return fallback;
        }
        try {
            return root.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Keeps the foreground if it meets the minimum ratio; otherwise it returns white or black,
     * whichever contrasts more with the background, keeping the foreground's alpha.
     */
    private static int contrast(int foreground, int background, double minimum) {
        if (ratio(foreground, background) >= minimum) {
            return foreground;
        }
        int white = (foreground & 0xFF000000) | 0x00FFFFFF;
        int black = foreground & 0xFF000000;
        return ratio(white, background) >= ratio(black, background) ? white : black;
    }

    /**
     * Divides the lighter luminance by the darker, each offset by 0.05, so the result runs from 1
     * for equal colors to 21 for white against black (1.05 / 0.05). Alpha is ignored.
     */
    private static double ratio(int a, int b) {
        double first = luminance(a);
        double second = luminance(b);
        return (Math.max(first, second) + 0.05D) / (Math.min(first, second) + 0.05D);
    }

    /**
     * sRGB relative luminance: linearized channels weighted most heavily toward green.
     */
    private static double luminance(int color) {
        double r = channel((color >> 16) & 255);
        double g = channel((color >> 8) & 255);
        double b = channel(color & 255);
        return 0.2126D * r + 0.7152D * g + 0.0722D * b;
    }

    /**
     * Converts an 8-bit channel to linear light: small values scale linearly, and the rest go
     * through the 2.4 power curve.
     */
    private static double channel(int value) {
        double channel = value / 255.0D;
        return channel <= 0.04045D ? channel / 12.92D : Math.pow((channel + 0.055D) / 1.055D, 2.4D);
    }
}
