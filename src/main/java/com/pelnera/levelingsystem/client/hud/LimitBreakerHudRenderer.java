/*
 * Draws the client HUD for the limit-breaker feature after each GUI render pass. The overlay
 * handler reads the current limit-breaker snapshot and picks at most one main panel by its mode
 * string (offered, active, crash or afterglow). It then calls the PvP audience panel and the
 * outcome banner unconditionally, and each of those returns early when it has nothing to show. All
 * panels share the private helpers for framed boxes, rune bars, centred text, truncation and
 * tick-to-seconds formatting, and every fill goes through LegacyGui. The active and audience
 * panels also draw an edge marker pointing toward an entity that lies outside the view.
 */
package com.pelnera.levelingsystem.client.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnera.levelingsystem.client.gui.LegacyGui;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientLimitAudienceState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingClientConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class LimitBreakerHudRenderer {
    /**
     * Vanilla vignette texture, reused with a tint and a custom blend for the crash overlay.
     */
    private static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");

    private LimitBreakerHudRenderer() {
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The panels read minecraft.player (for example getMaxHealth in the active panel), so
        // nothing is drawn without a player or while the GUI is hidden.
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        GuiGraphics matrices = event.getGuiGraphics();
        // An unrecognised mode draws no main panel, but the audience panel and the outcome banner
        // below still run.
        if ("offered".equals(state.mode)) {
            renderOffer(matrices, minecraft, state);
        } else if ("active".equals(state.mode)) {
            renderActive(matrices, minecraft, state);
        } else if ("crash".equals(state.mode)) {
            renderCrash(matrices, minecraft, state);
        } else if ("afterglow".equals(state.mode)) {
            renderAfterglow(matrices, minecraft, state);
        }
        renderPvpAudience(matrices, minecraft, ClientLimitAudienceState.current());
        renderOutcome(matrices, minecraft, ClientLimitBreakerState.currentOutcome());
    }

    /**
     * Centred panel 140 pixels tall; the width is capped at 286 but shrinks to keep 8 pixels free
     * on each side, and the top sits 83 above mid-screen but never above 18 (a scaled height of
     * 240 gives 120 - 83 = 37).
     */
    private static void renderOffer(GuiGraphics matrices, Minecraft minecraft, ClientLimitBreakerState.Snapshot state) {
        Font font = minecraft.font;
        int width = Math.min(286, minecraft.getWindow().getGuiScaledWidth() - 16);
        int x = (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
        int y = Math.max(18, minecraft.getWindow().getGuiScaledHeight() / 2 - 83);
        rpgFrame(matrices, x, y, width, 140, true);
        center(font, matrices, I18n.get("hud.solslevelingsystem.limit.offer.title"),
                x + width / 2, y + 8, -10902);
        center(font, matrices, I18n.get("hud.solslevelingsystem.limit.offer.question"),
                x + width / 2, y + 23, -1);
        runeSeparator(matrices, x + 14, y + 35, width - 28);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.LIMIT_SKULL, x + 16, y + 44, 24);
        LegacyGui.drawShadow(font, matrices, fit(font, state.targetName, width - 60), x + 48, y + 43, -4376);
        LegacyGui.draw(font, matrices, I18n.get("hud.solslevelingsystem.limit.type", state.targetType),
                x + 48, y + 56, -3236202);
        LegacyGui.draw(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.offer_expires", seconds(state.remainingTicks())),
                x + 48, y + 69, -25996);
        LegacyGui.draw(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.all_in_time", seconds(calculatedAllInTicks(state))),
                x + 48, y + 82, -1521800);
        int barX = x + 16;
        int barY = y + 99;
        int barWidth = width - 32;
        runeChannel(matrices, barX, barY, barWidth, 9);
        // The hold bar fills in proportion to holdTicks over 25 ticks, capped at full; with
        // holdTicks 10 and barWidth 254 it is round(101.6) = 102. The right edge is at least barX
        // + 2, so an empty bar gives a zero-width fill.
        int progress = Math.round(barWidth * Math.min(1.0F, state.holdTicks / 25.0F));
        fill(matrices, barX + 2, barY + 2, barX + Math.max(2, progress - 2), barY + 7,
                state.remainingTicks() <= 30 ? -50385 : -2516175);
        center(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.hold", state.holdTicks / 20.0F),
                x + width / 2, y + 113, -10033);
        center(font, matrices, I18n.get("hud.solslevelingsystem.limit.risk"),
                x + width / 2, y + 126, -3246223);
    }

    /**
     * Bottom-left panel; its top is 94 pixels above the bottom, or 196 while the chat screen is
     * open.
     */
    private static void renderActive(GuiGraphics matrices, Minecraft minecraft, ClientLimitBreakerState.Snapshot state) {
        Font font = minecraft.font;
        int width = Math.min(236, minecraft.getWindow().getGuiScaledWidth() - 16);
        int x = 8;
        int y = minecraft.getWindow().getGuiScaledHeight() - (minecraft.screen instanceof ChatScreen ? 196 : 94);
        rpgFrame(matrices, x, y, width, 76, true);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.LIMIT_SKULL, x + 9, y + 9, 28);
        LegacyGui.drawShadow(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.active",
                        fit(font, state.targetName, width - 88)),
                x + 43, y + 8, -10902);
        LegacyGui.draw(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.remaining",
                        seconds(state.remainingTicks())),
                x + 43, y + 21, -1);
        // Contribution is shown only for non-player targets, as a percentage with one decimal:
        // 0.1234 becomes round(123.4) / 10 = 12.3.
        if (!"PLAYER".equals(state.targetType)) {
            LegacyGui.draw(font, matrices,
                    I18n.get("hud.solslevelingsystem.limit.contribution",
                            Math.round(state.contribution * 1000.0) / 10.0),
                    x + 43, y + 34, -2578783);
        }
        // The ward cap is max health times the shield fraction for the level, with the level
        // floored at 1.
        double maximumWard = minecraft.player.getMaxHealth()
                * LimitBreakerRules.shieldFraction(Math.max(1, state.level));
        LegacyGui.draw(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.shield",
                        oneDecimal(state.shield), oneDecimal(maximumWard)),
                x + 43, y + 46, -1456275);
        renderWardBar(matrices, x + 43, y + 57, width - 54,
                maximumWard <= 0.0 ? 0.0 : state.shield / maximumWard);
        // The urgency bar length is remainingTicks / totalTicks of the inner width, clamped to
        // 0..width-18, with totalTicks floored at 1. At width 236 with 300 of 600 ticks left: 218
        // * 0.5 = 109.
        int urgency = Math.max(0, Math.min(width - 18, Math.round((width - 18) * state.remainingTicks()
                / (float) Math.max(1, state.totalTicks))));
        runeChannel(matrices, x + 9, y + 65, width - 18, 7);
        // Subtracting 4 keeps the fill inside the channel's 2-pixel insets; the colour changes
        // below 100 ticks (5 s).
        fill(matrices, x + 11, y + 67, x + 11 + Math.max(0, urgency - 4), y + 70,
                state.remainingTicks() < 100 ? -1032142 : -3830996);
        renderDirection(matrices, minecraft, state);
    }

    /**
     * Bottom-right panel, 58 pixels above the bottom, shown only while the audience state is
     * active.
     */
    private static void renderPvpAudience(GuiGraphics matrices, Minecraft minecraft, ClientLimitAudienceState.Snapshot state) {
        if (!state.active) {
            return;
        }
        int width = Math.min(204, minecraft.getWindow().getGuiScaledWidth() - 16);
        int x = minecraft.getWindow().getGuiScaledWidth() - width - 8;
        int y = minecraft.getWindow().getGuiScaledHeight() - 58;
        rpgFrame(matrices, x, y, width, 42, true);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.LIMIT_SKULL, x + 8, y + 9, 20);
        LegacyGui.drawShadow(minecraft.font, matrices,
                I18n.get("hud.solslevelingsystem.limit.challenged"),
                x + 34, y + 7, -42420);
        LegacyGui.draw(minecraft.font, matrices, fit(minecraft.font, state.challengerName, width - 78),
                x + 34, y + 20, -6949);
        LegacyGui.draw(minecraft.font, matrices, seconds(state.remainingTicks()) + "s", x + width - 38, y + 20, -15525);
        // The challenger is looked up by entity id; with no level or no loaded entity it is null,
        // and no marker is drawn.
        Entity challenger = minecraft.level == null ? null : minecraft.level.getEntity(state.challengerEntityId);
        renderDirection(matrices, minecraft, challenger, 73);
    }

    private static void renderCrash(GuiGraphics matrices, Minecraft minecraft, ClientLimitBreakerState.Snapshot state) {
        // The vignette is drawn first so the panel sits on top of it.
        renderCrashVignette(matrices, minecraft);
        Font font = minecraft.font;
        int width = Math.min(174, minecraft.getWindow().getGuiScaledWidth() - 16);
        int x = 8;
        int y = minecraft.getWindow().getGuiScaledHeight() - (minecraft.screen instanceof ChatScreen ? 160 : 50);
        rpgFrame(matrices, x, y, width, 36, true);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.FORTUNE_LIMIT_BREAKER, x + 7, y + 9, 18);
        LegacyGui.drawShadow(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.crash"),
                x + 31, y + 6, -42160);
        LegacyGui.draw(font, matrices,
                I18n.get("hud.solslevelingsystem.limit.crash_remaining",
                        seconds(state.remainingTicks())),
                x + 31, y + 19, -1451824);
    }

    /**
     * Fixed 168-pixel width, and the frame has no crack marks.
     */
    private static void renderAfterglow(GuiGraphics matrices, Minecraft minecraft,
            ClientLimitBreakerState.Snapshot state) {
        int width = 168;
        int x = 8;
        int y = minecraft.getWindow().getGuiScaledHeight() - 54;
        rpgFrame(matrices, x, y, width, 32, false);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.FORTUNE_LIMIT_BREAKER, x + 7, y + 8, 16);
        LegacyGui.drawShadow(minecraft.font, matrices,
                I18n.get("hud.solslevelingsystem.limit.afterglow"),
                x + 29, y + 5, -10645);
        LegacyGui.draw(minecraft.font, matrices, seconds(state.remainingTicks()) + "s", x + 29, y + 18, -1);
    }

    /**
     * The banner's fade is timed by wall-clock nanoTime since the outcome started and spans 3 s;
     * progress is capped at 1, so a stale outcome keeps alpha 0.
     */
    private static void renderOutcome(GuiGraphics matrices, Minecraft minecraft,
            ClientLimitBreakerState.Outcome outcome) {
        if (outcome == null) {
            return;
        }
        float progress = Math.min(1.0F, (System.nanoTime() - outcome.startedNanos) / 3_000_000_000.0F);
        // Fully opaque for the first 75 %, then a linear fade: progress 0.875 gives (0.125 * 4) *
        // 255 = 128, and progress 1 gives 0.
        int alpha = Math.round(255.0F * (progress > 0.75F ? (1.0F - progress) * 4.0F : 1.0F));
        // Any id other than success or lost gets the third colour.
        int color = "success".equals(outcome.id) ? -2250189
                : "lost".equals(outcome.id) ? -6583422
                        : -1950411;
        // Both the title key and the ".detail" key are built from the id, so each id needs two
        // translations.
        String key = "hud.solslevelingsystem.limit.outcome." + outcome.id;
        String title = I18n.get(key);
        // The width is at least 178, or the title width plus 16 pixels of padding on each side.
        int width = Math.max(178, minecraft.font.width(title) + 32);
        int x = (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
        int y = minecraft.getWindow().getGuiScaledHeight() / 2 - 118;
        // Shift binds tighter than & and |, so the computed alpha replaces the top byte, and
        // masking with 0xFFFFFF drops the colour's own alpha.
        fill(matrices, x, y, x + width, y + 30, alpha << 24 | 0x160E0C);
        fill(matrices, x, y, x + width, y + 2, alpha << 24 | color & 0xFFFFFF);
        fill(matrices, x + 4, y + 4, x + 6, y + 6, alpha << 24 | 0xF3D274);
        fill(matrices, x + width - 6, y + 4, x + width - 4, y + 6, alpha << 24 | 0xF3D274);
        center(minecraft.font, matrices, title, x + width / 2, y + 6, alpha << 24 | color & 0xFFFFFF);
        center(minecraft.font, matrices,
                I18n.get("hud.solslevelingsystem.limit.outcome." + outcome.id + ".detail"),
                x + width / 2, y + 18, alpha << 24 | 0xE7D8CA);
    }

    /**
     * Segments range from 3 to 8, one per 13 pixels of width. At width 182 that is 8 segments of
     * (182 - 14) / 8 = 21 pixels. With a fraction of 0.6, 0.6 * 8 = 4.8 fills segments 0 to 3
     * fully and segment 4 to round(19 * 0.8) = 15 pixels.
     */
    private static void renderWardBar(GuiGraphics matrices, int x, int y, int width, double fraction) {
        int segments = Math.max(3, Math.min(8, width / 13));
        int gap = 2;
        int segmentWidth = Math.max(4, (width - gap * (segments - 1)) / segments);
        double clamped = Mth.clamp(fraction, 0.0, 1.0);
        for (int index = 0; index < segments; index++) {
            int sx = x + index * (segmentWidth + gap);
            fill(matrices, sx, y, sx + segmentWidth, y + 4, -12899557);
            // Share of this segment that is full: 1 for earlier segments, 0 for later ones,
            // partial only at the boundary.
            double local = Mth.clamp(clamped * segments - index, 0.0, 1.0);
            int filled = (int) Math.round((segmentWidth - 2) * local);
            // Skipping zero-width fills leaves empty segments as plain background.
            if (filled > 0) {
                fill(matrices, sx + 1, y + 1, sx + 1 + filled, y + 3, -1525948);
            }
        }
    }

    private static void renderDirection(GuiGraphics matrices, Minecraft minecraft,
            ClientLimitBreakerState.Snapshot state) {
        // The target entity is looked up by the snapshot's entityId; a null result draws nothing.
        Entity target = minecraft.level == null ? null : minecraft.level.getEntity(state.entityId);
        renderDirection(matrices, minecraft, target, 65);
    }

    // Draws an edge marker toward a target that lies outside the player's view cone.
    private static void renderDirection(GuiGraphics matrices, Minecraft minecraft, Entity target, int y) {
        if (target == null || minecraft.player == null) {
            return;
        }
        // Vector from the player's eyes to the centre of the target's bounding box.
        Vec3 delta = target.getBoundingBox().getCenter().subtract(minecraft.player.getEyePosition(1.0F));
        double horizontal = Math.sqrt((delta.x * delta.x) + (delta.z * delta.z));
        // atan2(z, x) - 90 gives the yaw convention used by getYRot, where 0 faces +Z and 90 faces
        // -X; wrapDegrees then keeps the difference within ±180.
        float bearing = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0F;
        float relative = Mth.wrapDegrees(bearing - minecraft.player.getYRot());
        // Negated because Minecraft pitch is positive when looking down.
        float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
        float relativePitch = Mth.wrapDegrees(targetPitch - minecraft.player.getXRot());
        // A target within ±55° horizontally and ±38° vertically counts as in view, so no marker is
        // drawn.
        if (Math.abs(relative) <= 55.0F && Math.abs(relativePitch) <= 38.0F) {
            return;
        }
        int center = minecraft.getWindow().getGuiScaledWidth() / 2;
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Relative yaw is scaled so that ±90° or more reaches the full offset of center - 20 (at
        // least 20). At a width of 480 and 60°, 0.667 * 220 = 147 places the marker at x 387.
        int edgeX = center + Math.round(Mth.clamp(relative / 90.0F, -1.0F, 1.0F)
                * Math.max(20, center - 20));
        // The vertical offset works the same way: ±60° reaches half the height minus 24.
        int edgeY = screenHeight / 2 + Math.round(Mth.clamp(relativePitch / 60.0F, -1.0F, 1.0F)
                * Math.max(18, screenHeight / 2 - 24));
        // Clamping keeps the 12-pixel icon and its strip on screen.
        edgeX = Mth.clamp(edgeX, 8, minecraft.getWindow().getGuiScaledWidth() - 20);
        edgeY = Mth.clamp(edgeY, 18, screenHeight - 24);
        fill(matrices, edgeX - 3, edgeY + 5, edgeX + 15, edgeY + 7, -864740581);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.LIMIT_SKULL, edgeX, edgeY, 12);
    }

    private static void renderCrashVignette(GuiGraphics graphics, Minecraft minecraft) {
        // With reduced motion the tint stays at 0.72; otherwise a sine of nanoTime swings it
        // between 0.69 and 0.82, one cycle about every 2.6 s.
        float pulse = LevelingClientConfig.REDUCED_MOTION.get() ? 0.72F
                : 0.69F + 0.13F * (float) ((Math.sin(System.nanoTime() / 420_000_000.0) + 1.0) * 0.5);
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The blend computes dst * (1 - src colour). Because the shader colour zeroes red, the red
        // channel is left unchanged while green and blue darken where the vignette is bright,
        // which tints the screen edges red.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        RenderSystem.setShaderColor(0.0F, pulse, pulse, 1.0F);
        // Stretched over the whole scaled screen at z -90.
        graphics.blit(VIGNETTE, 0, 0, -90, 0.0F, 0.0F, width, height, width, height);
        // Depth, shader colour and blend are restored so later HUD drawing doesn't inherit the
        // tint or the subtractive blend.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
    }

    private static double oneDecimal(double value) {
        // Negative values clamp to 0 before rounding to one decimal.
        return Math.round(Math.max(0.0, value) * 10.0) / 10.0;
    }

    /**
     * Layered fills: an outer box, insets of 3 and 5 pixels, top and bottom bands, side borders
     * and four 2-pixel studs at the inner corners; cracked adds an L-shaped mark near the top
     * right.
     */
    private static void rpgFrame(GuiGraphics matrices, int x, int y, int width, int height, boolean cracked) {
        fill(matrices, x, y, x + width, y + height, -502790392);
        fill(matrices, x + 3, y + 3, x + width - 3, y + height - 3, -501542640);
        fill(matrices, x + 5, y + 5, x + width - 5, y + height - 5, -249161195);
        fill(matrices, x, y, x + width, y + 2, -12436943);
        fill(matrices, x, y + 2, x + width, y + 4, -5146072);
        fill(matrices, x, y + height - 4, x + width, y + height - 2, -9812706);
        fill(matrices, x, y, x + 3, y + height, -12436943);
        fill(matrices, x + width - 3, y, x + width, y + height, -12436943);
        for (int rx : new int[]{x + 5, x + width - 7}) {
            for (int ry : new int[]{y + 5, y + height - 7}) {
                fill(matrices, rx, ry, rx + 2, ry + 2, -2050470);
            }
        }
        if (cracked) {
            fill(matrices, x + width - 30, y + 3, x + width - 28, y + 11, -7528162);
            fill(matrices, x + width - 34, y + 10, x + width - 28, y + 12, -7528162);
        }
    }

    private static void runeSeparator(GuiGraphics matrices, int x, int y, int width) {
        fill(matrices, x, y, x + width, y + 1, -9615071);
        // Four-pixel rune ticks every 12 pixels, kept 3 pixels inside each end.
        for (int i = 3; i < width - 3; i += 12) {
            fill(matrices, x + i, y - 1, x + i + 4, y + 2, -5736403);
        }
    }

    private static void runeChannel(GuiGraphics matrices, int x, int y, int width, int height) {
        fill(matrices, x, y, x + width, y + height, -11847384);
        fill(matrices, x + 1, y + 1, x + width - 1, y + height - 1, -15594997);
        // Three-pixel dashes every 15 pixels along the channel's middle row.
        for (int i = 5; i < width - 5; i += 15) {
            fill(matrices, x + i, y + height / 2, x + i + 3, y + height / 2 + 1, -9353690);
        }
    }

    private static void center(Font font, GuiGraphics matrices, String text, int centerX, int y, int color) {
        // Shifts left by half the text width, using a float so odd widths are not rounded.
        LegacyGui.drawShadow(font, matrices, text, centerX - font.width(text) / 2.0F, y, color);
    }

    private static String fit(Font font, String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        String result = value;
        // Characters are dropped from the end until the text plus "..." fits; if even an empty
        // prefix is too wide, only "..." is returned.
        while (!result.isEmpty() && font.width(result + "...") > width) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "...";
    }

    private static String seconds(int ticks) {
        // 20 ticks per second, and Locale.ROOT keeps a dot decimal: 130 ticks gives "6.5".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }

    private static int calculatedAllInTicks(ClientLimitBreakerState.Snapshot state) {
        LimitBreakerRules.TargetType type;
        try {
            // A name that matches no TargetType constant falls back to PLAYER.
            type = LimitBreakerRules.TargetType.valueOf(state.targetType);
        } catch (IllegalArgumentException ignored) {
            type = LimitBreakerRules.TargetType.PLAYER;
        }
        // All-in time is the base ticks for the level, floored at 1, plus the bonus for the target
        // type.
        return LimitBreakerRules.baseTicks(Math.max(1, state.level)) + LimitBreakerRules.targetBonusTicks(type);
    }

    private static void fill(GuiGraphics matrices, int x1, int y1, int x2, int y2, int color) {
        LegacyGui.fill(matrices, x1, y1, x2, y2, color);
    }
}
