/*
 * Draws a 160x40 leveling toast: a dark panel, an accent edge and icon chosen by notification
 * type, up to three lines of trimmed text, and a bar that shrinks over the notification duration
 * set in ClientPreferences. A player level notice shows the from and to levels and, if the amount
 * is positive, aptitude points. A mastery notice puts the upper-cased name in its title. Any other
 * type is drawn as a passive unlock. The toast reports HIDE once the elapsed time reaches that
 * duration.
 */
package com.pelnera.levelingsystem.client.hud;

import com.pelnera.levelingsystem.client.gui.LegacyGui;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientPreferences;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.language.I18n;

public final class RpgLevelingToast implements Toast {
    private final LevelingNotifications.Notification notice;

    RpgLevelingToast(LevelingNotifications.Notification notice) {
        this.notice = notice;
    }

    @Override
    public Visibility render(GuiGraphics matrices, ToastComponent gui, long elapsedMillis) {
        // Any type other than player or mastery level falls through to the last color.
        int accent = notice.getType() == LevelingNotifications.Type.PLAYER_LEVEL ? 0xFFD6A84A
                : notice.getType() == LevelingNotifications.Type.MASTERY_LEVEL ? 0xFF9EA7AE
                : 0xFFB9964B;
        LegacyGui.fill(matrices, 0, 0, this.width(), this.height(), 0xEF17130F);
        LegacyGui.fill(matrices, 0, 0, this.width(), 2, accent);
        LegacyGui.fill(matrices, 0, 0, 2, this.height(), accent);
        LegacyGui.fill(matrices, 0, this.height() - 2, this.width(), this.height(), 0xFF4A3820);
        LegacyGui.fill(matrices, this.width() - 2, 0, this.width(), this.height(), 0xFF4A3820);
        LegacyGui.fill(matrices, 4, 4, 6, 6, 0xFFE2C36F);
        LegacyGui.fill(matrices, this.width() - 6, 4, this.width() - 4, 6, 0xFFE2C36F);
        PixelAtlas.Icon icon = notice.getType() == LevelingNotifications.Type.PASSIVE_UNLOCK
                ? PixelAtlas.Icon.PASSIVE_UNLOCKED
                : PixelAtlas.Icon.CREST;
        PixelAtlas.icon(matrices, icon, 8, 8, 20);

        Minecraft mc = gui.getMinecraft();
        String title;
        String body;
        String detail = "";
        if (notice.getType() == LevelingNotifications.Type.PLAYER_LEVEL) {
            title = I18n.get("notification.solslevelingsystem.player_level");
            body = notice.getFromLevel() + " -> " + notice.getToLevel();
            if (notice.getAmount() > 0) {
                detail = I18n.get("notification.solslevelingsystem.aptitude_points", notice.getAmount());
            }
        } else if (notice.getType() == LevelingNotifications.Type.MASTERY_LEVEL) {
            title = notice.getName().toUpperCase(Locale.ROOT) + " " + I18n.get("notification.solslevelingsystem.mastery_level");
            body = notice.getFromLevel() + " -> " + notice.getToLevel();
        } else {
            title = I18n.get("notification.solslevelingsystem.passive_unlocked");
            body = notice.getName();
        }

        // The limit is 124 px because text starts at x=34, and 34+124=158 is where the 2 px right
        // border begins.
        LegacyGui.drawShadow(mc.font, matrices, trim(mc, title, 124), 34.0F, 5.0F, 0xFFF0D78A);
        LegacyGui.draw(mc.font, matrices, trim(mc, body, 124), 34.0F, 16.0F, 0xFFF4F0DD);
        if (!detail.isEmpty()) {
            LegacyGui.draw(mc.font, matrices, trim(mc, detail, 124), 34.0F, 27.0F, 0xFFC9BFA5);
        }

        // Preferences give the duration in ticks, and each tick is 50 ms, so 100 ticks gives 5000
        // ms.
        long duration = ClientPreferences.notificationDurationTicks() * 50L;
        // The bar spans width-4 = 156 px, scaled by the time left. At 2500 of 5000 ms, 156*0.5 =
        // 78 px. Math.max(1L, ...) prevents a divide by zero when the duration is 0, and Math.min
        // stops the bar from going negative once time runs out.
        int remaining = Math.max(0, (int) ((this.width() - 4) * (1.0 - Math.min(1.0, elapsedMillis / (double) Math.max(1L, duration)))));
        LegacyGui.fill(matrices, 2, this.height() - 3, 2 + remaining, this.height() - 2, accent);
        return elapsedMillis >= duration ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public int height() {
        return 40;
    }

    @Override
    public int width() {
        return 160;
    }

    /**
     * Removes one character at a time until the text plus "..." fits. If not even one character
     * fits, only "..." is returned.
     */
    private static String trim(Minecraft mc, String text, int width) {
        if (mc.font.width(text) <= width) {
            return text;
        }
        String value = text;
        while (!value.isEmpty() && mc.font.width(value + "...") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }
}
