/*
 * Draws the active leveling notification as a card over the HUD after each GUI render pass.
 * onOverlay asks LevelingNotifications for the current notification and its progress at one
 * timestamp. render then scales and places the card by the client preferences, slides and fades it
 * with visibility, and draws the frame, crest and text. frame reads progress from
 * LevelingNotifications again, with its own clock call, to size the countdown bar.
 */
package com.pelnera.levelingsystem.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnera.levelingsystem.client.gui.LegacyGui;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientPreferences;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class LevelingHudRenderer {
    private static final int CARD_WIDTH = 208;
    private static final int CARD_HEIGHT = 40;

    private LevelingHudRenderer() {
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiEvent.Post event) {
        // Reading the clock once keeps current and progress describing the same moment.
        long now = System.currentTimeMillis();
        LevelingNotifications.Notification notification = LevelingNotifications.current(now);
        if (notification == null) return;
        render(event.getGuiGraphics(), notification, LevelingNotifications.progress(now));
    }

    private static void render(GuiGraphics matrices, LevelingNotifications.Notification notification, float progress) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // A narrow screen narrows the card but not below 150. For a 140-wide screen, max(150, 128)
        // gives 150, so the card can be wider than the screen and the scale below has to shrink
        // it.
        int cardWidth = Math.min(CARD_WIDTH, Math.max(150, screenWidth - 12));
        int cardHeight = CARD_HEIGHT;
        float configuredScale = ClientPreferences.notificationScale();
        float horizontalLimit = Math.max(0.25F, (screenWidth - 12.0F) / cardWidth);
        float verticalLimit = Math.max(0.25F, (screenHeight - 46.0F) / cardHeight);
        // The configured scale is capped so the card fits the screen minus its margins, and it
        // never drops below 0.25. For a 320x240 screen, a 208-wide card and a setting of 2.0, the
        // limits are 308/208≈1.48 and 194/40≈4.85, so the scale is about 1.48.
        float scale = Math.max(0.25F, Math.min(configuredScale, Math.min(horizontalLimit, verticalLimit)));
        int scaledWidth = Math.max(1, Math.round(cardWidth * scale));
        int scaledHeight = Math.max(1, Math.round(cardHeight * scale));
        // Anchors are matched by substring, so a value such as "BOTTOM_LEFT" sets both axes. With
        // neither LEFT nor RIGHT the card is centred, and without BOTTOM it sits 8 pixels from the
        // top.
        String anchor = ClientPreferences.notificationAnchor().toUpperCase(Locale.ROOT);
        int visualX;
        if (anchor.contains("LEFT")) {
            visualX = 6;
        } else if (anchor.contains("RIGHT")) {
            visualX = screenWidth - scaledWidth - 6;
        } else {
            visualX = (screenWidth - scaledWidth) / 2;
        }
        int visualY = anchor.contains("BOTTOM") ? screenHeight - scaledHeight - 38 : 8;
        float visibility = visibility(progress);
        // At visibility 0 the offset is scaledHeight+12, which pushes the card fully past its
        // edge. With reduced motion the card only fades in place.
        int offset = ClientPreferences.reducedMotion() ? 0 : (int) ((1.0F - visibility) * (scaledHeight + 12));
        visualY += anchor.contains("BOTTOM") ? offset : -offset;

        matrices.pose().pushPose();
        // Translating before scaling keeps the position in screen pixels while the card is drawn
        // in its own unscaled space from 0,0. z 500 lifts it above most HUD drawing.
        matrices.pose().translate(visualX, visualY, 500.0D);
        matrices.pose().scale(scale, scale, 1.0F);

        int x = 0;
        int y = 0;
        int alpha = Math.max(0, Math.min(255, (int) (visibility * 255.0F)));
        int accent = notification.getType() == LevelingNotifications.Type.PLAYER_LEVEL ? 0xD6A84A :
                notification.getType() == LevelingNotifications.Type.MASTERY_LEVEL ? 0x9EA7AE : 0xB9964B;
        frame(matrices, x, y, cardWidth, cardHeight, alpha, accent);
        // crest picks its icon from the ordinal values 0 and 1, so the icon follows the declared
        // order of the Type constants.
        crest(matrices, x + 7, y + 6, accent, alpha, notification.getType().ordinal());
        String header;
        String primary;
        String secondary = "";
        if (notification.getType() == LevelingNotifications.Type.PLAYER_LEVEL) {
            header = net.minecraft.client.resources.language.I18n.get("notification.solslevelingsystem.player_level");
            primary = notification.getFromLevel() + " -> " + notification.getToLevel();
            if (notification.getAmount() > 0) {
                secondary = net.minecraft.client.resources.language.I18n.get("notification.solslevelingsystem.aptitude_points", notification.getAmount());
            }
        } else if (notification.getType() == LevelingNotifications.Type.MASTERY_LEVEL) {
            // Subtracting 54 leaves room for the crest column, since text starts at x 40, plus a
            // right margin.
            header = fit(font, notification.getName().toUpperCase(Locale.ROOT) + " "
                    + net.minecraft.client.resources.language.I18n.get("notification.solslevelingsystem.mastery_level"), cardWidth - 54);
            primary = notification.getFromLevel() + " -> " + notification.getToLevel();
        } else {
            header = net.minecraft.client.resources.language.I18n.get("notification.solslevelingsystem.passive_unlocked");
            primary = fit(font, notification.getName(), cardWidth - 54);
        }
        int textX = x + 40;
        LegacyGui.drawShadow(font, matrices, header, textX, y + 4, withAlpha(0xF0D78A, alpha));
        LegacyGui.draw(font, matrices, primary, textX, y + 16, withAlpha(0xF4F0DD, alpha));
        if (!secondary.isEmpty()) {
            LegacyGui.draw(font, matrices, secondary, textX, y + 28, withAlpha(0xC9BFA5, alpha));
        }
        // popPose pairs with pushPose so the translate and scale do not leak into later HUD
        // rendering.
        matrices.pose().popPose();
    }

    /**
     * The first 12% fades in with a quadratic ease-out (linear under reduced motion), the last 15%
     * fades out linearly, and the card stays fully visible in between. For example, progress 0.06
     * gives 1-0.5²=0.75, and 0.925 gives 0.075/0.15=0.5.
     */
    private static float visibility(float progress) {
        if (progress < 0.12F) {
            float value = progress / 0.12F;
            return ClientPreferences.reducedMotion() ? value : 1.0F - (1.0F - value) * (1.0F - value);
        }
        if (progress > 0.85F) {
            return Math.max(0.0F, (1.0F - progress) / 0.15F);
        }
        return 1.0F;
    }

    private static void frame(GuiGraphics matrices, int x, int y, int width, int height, int alpha, int accent) {
        fill(matrices, x + 3, y + 4, x + width + 3, y + height + 4, withAlpha(0x080706, alpha * 2 / 3));
        fill(matrices, x, y, x + width, y + height, withAlpha(0x17130F, alpha));
        fill(matrices, x, y, x + width, y + 2, withAlpha(accent, alpha));
        fill(matrices, x, y + height - 2, x + width, y + height, withAlpha(0x4A3820, alpha));
        fill(matrices, x, y, x + 2, y + height, withAlpha(accent, alpha));
        fill(matrices, x + width - 2, y, x + width, y + height, withAlpha(0x4A3820, alpha));
        // The bar shrinks as progress runs from 0 to 1. With width 208 at progress 0.5 it is
        // 204*0.5=102 pixels, and it clamps at 0 once progress passes 1.
        int remaining = Math.max(0, (int) ((width - 4) * (1.0F - LevelingNotifications.progress(System.currentTimeMillis()))));
        fill(matrices, x + 2, y + height - 3, x + 2 + remaining, y + height - 2, withAlpha(accent, alpha));
    }

    private static void crest(GuiGraphics matrices, int x, int y, int color, int alpha, int type) {
        int outline = withAlpha(0x14101B, alpha);
        int border = withAlpha(color, alpha);
        int bg = withAlpha(0x0E2327, alpha);
        // Three nested fills build the 26x26 crest: an outline, a 1-pixel accent border, then the
        // background.
        fill(matrices, x, y + 1, x + 26, y + 27, outline);
        fill(matrices, x + 1, y + 2, x + 25, y + 26, border);
        fill(matrices, x + 2, y + 3, x + 24, y + 25, bg);
        PixelAtlas.Icon icon = type == 0 ? PixelAtlas.Icon.CREST
                : type == 1 ? PixelAtlas.Icon.MASTERY_WEAPON : PixelAtlas.Icon.PASSIVE_UNLOCKED;
        float a = Math.max(0.0F, Math.min(1.0F, alpha / 255.0F));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour carries the fade alpha onto the icon blit. Resetting it to white and
        // disabling blend afterwards keeps later rendering from being tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, a);
        PixelAtlas.icon(matrices, icon, x + 3, y + 4, 20);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Trailing characters are dropped one at a time until text plus "..." fits. If nothing fits,
     * only "..." is returned.
     */
    private static String fit(Font font, String value, int width) {
        if (font.width(value) <= width) return value;
        String suffix = "...";
        String text = value;
        while (!text.isEmpty() && font.width(text + suffix) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + suffix;
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0–255 and moved into the top byte, and any bits above the low 24 in
        // rgb are discarded.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    private static void fill(GuiGraphics matrices, int x1, int y1, int x2, int y2, int color) {
        LegacyGui.fill(matrices, x1, y1, x2, y2, color);
    }
}
