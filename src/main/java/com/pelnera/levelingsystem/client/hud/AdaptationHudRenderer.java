/*
 * Draws a short-lived defense adaptation cue on the HUD after the game GUI has been rendered.
 * install registers the class once on the NeoForge event bus. Each frame, onOverlay asks
 * ClientAdaptationCueState for the current cue and draws nothing when there is none.
 * AdaptationHudTimeline turns the cue's elapsed time into fade, scale and spin for a shadowed icon
 * near the bottom centre. Below it, a label shows the passive level, stack count and total
 * resistance percentage.
 */
package com.pelnera.levelingsystem.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.pelnera.levelingsystem.client.gui.LegacyGui;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientAdaptationCueState;
import com.pelnera.levelingsystem.client.state.ClientPreferences;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;

import java.text.DecimalFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AdaptationHudRenderer {
    private static boolean installed;
    private static final int ICON_SIZE = 48;
    private static final DecimalFormat PERCENT = new DecimalFormat("0.##");

    private AdaptationHudRenderer() {
    }

    /**
     * Synchronized together with the flag so that repeated calls do not register the handlers
     * twice and draw the cue twice.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        NeoForge.EVENT_BUS.register(AdaptationHudRenderer.class);
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Skips drawing when no world is loaded, such as on the title screen.
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        ClientAdaptationCueState.Cue cue = ClientAdaptationCueState.current(System.nanoTime());
        if (cue == null) {
            return;
        }
        render(event.getGuiGraphics(), minecraft, cue);
    }

    private static void render(GuiGraphics matrices, Minecraft minecraft, ClientAdaptationCueState.Cue cue) {
        long elapsed = cue.getElapsedNanos();
        float alpha = AdaptationHudTimeline.visibility(elapsed);
        float scale = AdaptationHudTimeline.scale(elapsed);
        // Reduced motion removes only the spin; the fade and the scale pulse still run.
        float rotation = ClientPreferences.reducedMotion() ? 0.0F
                : AdaptationHudTimeline.rotationDegrees(elapsed);
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int centerX = screenWidth / 2;
        // Puts the icon 80 pixels above the bottom, but no higher on screen than y=34; a 240-high
        // screen gives 160, a 100-high screen gives 34.
        int centerY = Math.max(34, screenHeight - 80);

        // Example: alpha 0.5 gives round(127.5) = 128.
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        matrices.pose().pushPose();
        // The z offset of 520 lifts the icon above earlier HUD layers. Translating before rotating
        // and scaling makes the icon spin and grow around its own centre.
        matrices.pose().translate(centerX, centerY, 520.0D);
        matrices.pose().mulPose(Axis.ZP.rotationDegrees(rotation));
        matrices.pose().scale(scale, scale, 1.0F);
        // A dark tinted copy drawn 2 pixels right and down acts as a drop shadow under the
        // full-colour icon.
        RenderSystem.setShaderColor(0.04F, 0.10F, 0.11F, alpha * 0.85F);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.DEFENSE_ADAPTATION, -22, -22, ICON_SIZE);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.DEFENSE_ADAPTATION, -24, -24, ICON_SIZE);
        matrices.pose().popPose();
        // Resetting the shader colour keeps later rendering from inheriting this tint or alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

        Font font = minecraft.font;
        // Total resistance is the per-stack value times the stack count, as a percentage with at
        // most two decimals; for example 0.025 per stack and 3 stacks gives "7.5".
        String resistance = PERCENT.format(DefensePassiveRules.adaptationPerStack(cue.getPassiveLevel())
                * cue.getStacks() * 100.0D);
        String label = I18n.get("hud.solslevelingsystem.adaptation.stack",
                cue.getPassiveLevel(), cue.getStacks(), resistance);
        int labelX = centerX - font.width(label) / 2;
        // The label is drawn after popPose, so it neither spins nor scales; it sits 36 pixels
        // above the icon centre and is centred on its text width.
        LegacyGui.drawShadow(font, matrices, label, labelX, centerY - 36,
                withAlpha(0xF0D78A, alphaByte));
    }

    /**
     * Example: withAlpha(0xF0D78A, 128) gives 0x80F0D78A; alpha outside 0 to 255 is clamped first.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }
}
