/*
 * Thin drawing helpers over GuiGraphics: the text methods round float coordinates to whole pixels
 * and draw with or without shadow, and blit draws from a texture stored by an earlier bind. That
 * texture sits in one static field shared by all callers, so bind must come before blit, and it
 * stays in effect until the next bind.
 */
package com.pelnera.levelingsystem.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Thin wrappers around GuiGraphics drawing calls. {@link #blit} draws from the texture last
 * passed to {@link #bind}.
 */
public final class LegacyGui {
    /**
     * Null until the first bind; blit throws rather than draw without a texture.
     */
    private static ResourceLocation boundTexture;

    private LegacyGui() {
    }

    public static void bind(ResourceLocation texture) {
        boundTexture = texture;
    }

    /**
     * Returns drawString's result unchanged; Math.round sends 2.5 to 3 and -2.5 to -2.
     */
    public static int draw(Font font, GuiGraphics graphics, String text, float x, float y, int color) {
        return graphics.drawString(font, text, Math.round(x), Math.round(y), color, false);
    }

    public static int draw(Font font, GuiGraphics graphics, Component text, float x, float y, int color) {
        return graphics.drawString(font, text, Math.round(x), Math.round(y), color, false);
    }

    /**
     * Same as draw, but with the font's drop shadow.
     */
    public static int drawShadow(Font font, GuiGraphics graphics, String text, float x, float y, int color) {
        return graphics.drawString(font, text, Math.round(x), Math.round(y), color, true);
    }

    public static int drawShadow(Font font, GuiGraphics graphics, Component text, float x, float y, int color) {
        return graphics.drawString(font, text, Math.round(x), Math.round(y), color, true);
    }

    public static void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y2, color);
    }

    public static void blit(GuiGraphics graphics, int x, int y, int width, int height, float u, float v,
                            int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
        if (boundTexture == null) {
            throw new IllegalStateException("No GUI texture was bound before blit");
        }
        graphics.blit(boundTexture, x, y, width, height, u, v, sourceWidth, sourceHeight, textureWidth, textureHeight);
    }
}
