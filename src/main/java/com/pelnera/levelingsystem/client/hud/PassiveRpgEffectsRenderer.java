/*
 * Draws client-side indicators for passive and capstone abilities, and spawns particles for them.
 * After each GUI render it draws a row of status badges to the right of the hotbar, corner
 * brackets and an eye around the crosshair, and one centred toast above the hotbar. On each client
 * tick it spawns particles around turning-point marks and around nearby players with a passive
 * visual. Every value comes from static client state holders and client config. Both particle
 * emitters spend a single per-tick budget counter.
 */
package com.pelnera.levelingsystem.client.hud;

import com.pelnera.levelingsystem.client.gui.LegacyGui;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientCapstoneState;
import com.pelnera.levelingsystem.client.state.ClientFlowState;
import com.pelnera.levelingsystem.client.state.ClientPassiveCueState;
import com.pelnera.levelingsystem.client.state.ClientPassiveVisualState;
import com.pelnera.levelingsystem.client.state.ClientTurningPointState;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingClientConfig;

import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class PassiveRpgEffectsRenderer {
    /**
     * Fixed-seed generator shared by all players and ticks. It only jitters body-particle
     * positions.
     */
    private static final Random RANDOM = new Random(1343602910L);

    private PassiveRpgEffectsRenderer() {}

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // F1 (hideGui) suppresses all three overlays. The tick handler below is separate, so
        // particles still spawn.
        if (mc.player == null || mc.options.hideGui) return;
        // The strip sits at sh-23 and the toast at sh-54, so they never overlap. Later calls draw
        // over earlier ones.
        renderCompactStatusStrip(event.getGuiGraphics(), mc);
        renderCrosshairMicroCues(event.getGuiGraphics(), mc);
        renderCompactTriggerToast(event.getGuiGraphics(), mc);
    }

    private static void renderCompactStatusStrip(GuiGraphics matrices, Minecraft mc) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // The vanilla hotbar is 182 wide, so its right edge is at sw/2+91. The first badge starts
        // 7 pixels past it.
        int slotX = sw / 2 + 98;
        int slotY = sh - 23;
        // A badge is 16 pixels wide plus a 5-pixel gap. Only badges that are shown advance slotX,
        // so they pack left with no holes. For example, with only edge and undying active they
        // land at sw/2+98 and sw/2+119.
        int stride = 21;
        int flowStacks = ClientFlowState.getStacks();
        int flowLevel = ClientFlowState.getPassiveLevel();
        // Flow shows only when both stacks and passive level are positive. Reaching the maximum
        // stack count turns both the border and the pips cyan.
        if (flowStacks > 0 && flowLevel > 0) {
            int max = DexterityPassiveRules.flowMaximumStacks();
            boolean zone = flowStacks >= max;
            drawCompactBadge(matrices, slotX, slotY, zone ? 0xFF7CF7FF : 0xFFE3B64C);
            PixelAtlas.icon(matrices, PixelAtlas.Icon.DEXTERITY_FLOW_STATE, slotX + 1, slotY + 1, 14);
            drawMicroPips(matrices, slotX, slotY + 17, flowStacks, max, zone ? 0xFF7CF7FF : 0xFF61C8B5);
            slotX += stride;
        }
        int combo = ClientCapstoneState.getTitanCombo();
        if (combo > 0) {
            drawCompactBadge(matrices, slotX, slotY, 0xFFFFB648);
            PixelAtlas.masterySpriteRaw(matrices, PixelAtlas.MasteryIcon.STR_TITAN_HANDS, slotX + 1, slotY + 1, 14);
            // The six-pip row fills every pip once combo is 6 or more, because drawMicroPips
            // compares each index against filled.
            drawMicroPips(matrices, slotX, slotY + 17, combo, 6, 0xFFFFB648);
            slotX += stride;
        }
        int edge = ClientCapstoneState.getWeaponEdge();
        if (edge > 0) {
            drawCompactBadge(matrices, slotX, slotY, edge >= 5 ? 0xFFFFDF73 : 0xFFB57A3A);
            PixelAtlas.masterySpriteRaw(matrices, PixelAtlas.MasteryIcon.WEAP_WEAPON_MASTER, slotX + 1, slotY + 1, 14);
            drawMicroPips(matrices, slotX, slotY + 17, edge, 5, 0xFFFFDF73);
            slotX += stride;
        }
        if (ClientCapstoneState.isUndyingActive()) {
            drawCompactBadge(matrices, slotX, slotY, 0xFFFF5E6C);
            PixelAtlas.masterySpriteRaw(matrices, PixelAtlas.MasteryIcon.HUD_UNDYING_HEART, slotX + 1, slotY + 1, 14);
            // Besides its badge, undying draws an L-shaped bracket in each screen corner. Each arm
            // is 12 pixels long and 2 thick, inset 4 pixels, in translucent red.
            int c = 0xAAFF3B4E;
            fill(matrices, 4, 4, 16, 6, c);
            fill(matrices, 4, 4, 6, 16, c);
            fill(matrices, sw - 16, 4, sw - 4, 6, c);
            fill(matrices, sw - 6, 4, sw - 4, 16, c);
            fill(matrices, 4, sh - 6, 16, sh - 4, c);
            fill(matrices, 4, sh - 16, 6, sh - 4, c);
            fill(matrices, sw - 16, sh - 6, sw - 4, sh - 4, c);
            fill(matrices, sw - 6, sh - 16, sw - 4, sh - 4, c);
        }
    }

    private static void renderCrosshairMicroCues(GuiGraphics matrices, Minecraft mc) {
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        int cy = mc.getWindow().getGuiScaledHeight() / 2;
        int deadeye = ClientCapstoneState.getDeadeyeTicks();
        if (deadeye > 0) {
            // The brackets tighten as deadeye ticks grow. Offset 14 at 0 ticks, 14-round(3.5)=10
            // at 15 ticks, 7 at 30 ticks.
            int offset = 14 - (int) Math.round((deadeye / 30.0) * 7.0);
            // From 30 ticks on, the brackets switch from translucent cyan to solid gold.
            int color = deadeye >= 30 ? 0xFFFFE57F : 0xCC6CF2E8;
            // Each corner is a 3x1 and a 1x3 fill sharing the corner pixel, forming an L that
            // points outward.
            fill(matrices, cx - offset, cy - offset, cx - offset + 3, cy - offset + 1, color);
            fill(matrices, cx - offset, cy - offset, cx - offset + 1, cy - offset + 3, color);
            fill(matrices, cx + offset - 3, cy - offset, cx + offset, cy - offset + 1, color);
            fill(matrices, cx + offset - 1, cy - offset, cx + offset, cy - offset + 3, color);
            fill(matrices, cx - offset, cy + offset - 1, cx - offset + 3, cy + offset, color);
            fill(matrices, cx - offset, cy + offset - 3, cx - offset + 1, cy + offset, color);
            fill(matrices, cx + offset - 3, cy + offset - 1, cx + offset, cy + offset, color);
            fill(matrices, cx + offset - 1, cy + offset - 3, cx + offset, cy + offset, color);
        }
        // A 10-pixel eye, centred horizontally and drawn 17 pixels above the crosshair centre.
        if (ClientCapstoneState.isExposedActive()) PixelAtlas.masterySpriteRaw(matrices, PixelAtlas.MasteryIcon.HUD_EXPOSE_EYE, cx - 5, cy - 17, 10);
    }

    private static void renderCompactTriggerToast(GuiGraphics matrices, Minecraft mc) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        String popupKey = ClientCapstoneState.getActivePopupKey();
        // A capstone popup with a translated key wins. It draws and returns, so a passive cue
        // never shares a frame with it. An untranslated key falls through to the cue.
        if (!popupKey.isEmpty() && I18n.exists(popupKey)) {
            String text = I18n.get(popupKey);
            String kind = ClientCapstoneState.getActivePopupKind();
            // Any kind not listed, including a deadeye popup, gets the deadeye reticle icon.
            PixelAtlas.MasteryIcon icon = "dodge".equals(kind) ? PixelAtlas.MasteryIcon.HUD_DODGE_WIND : "undying".equals(kind) ? PixelAtlas.MasteryIcon.HUD_UNDYING_HEART : "immunity".equals(kind) ? PixelAtlas.MasteryIcon.HUD_IMMUNITY_SHIELD : "exposed".equals(kind) ? PixelAtlas.MasteryIcon.HUD_EXPOSE_EYE : "earthshaker".equals(kind) ? PixelAtlas.MasteryIcon.STR_TITAN_HANDS : "masterstroke".equals(kind) ? PixelAtlas.MasteryIcon.WEAP_WEAPON_MASTER : PixelAtlas.MasteryIcon.HUD_DEADEYE_RETICLE;
            int color = ClientCapstoneState.getActivePopupColor();
            // Width is 14 for the icon area plus the text plus 8 of padding, then centred.
            // Example: text 60 wide gives totalW 82, and on a 427-wide screen x=(427-82)/2=172.
            int tw = mc.font.width(text); int totalW = 14 + tw + 8; int x = (sw - totalW) / 2; int y = sh - 54;
            // A 13-pixel translucent dark panel with a 1-pixel top line in the popup colour.
            fill(matrices, x, y, x + totalW, y + 13, 0xB014101B); fill(matrices, x, y, x + totalW, y + 1, color);
            PixelAtlas.masterySpriteRaw(matrices, icon, x + 3, y + 2, 10); LegacyGui.drawShadow(mc.font, matrices, text, x + 16, y + 3, color);
            return;
        }

        ClientPassiveCueState.Snapshot cue = ClientPassiveCueState.current();
        if (!cue.visible()) return;
        String titleKey = "hud.solslevelingsystem.cue." + cue.cue + ".title";
        // Without a translation for the derived title key the cue is skipped, so raw keys never
        // appear.
        if (!I18n.exists(titleKey)) return;
        String title = I18n.get(titleKey);
        // Matching is by prefix. Overconfidence cues get red, and everything else keeps purple.
        int borderColor = cue.cue.startsWith("overconfidence") ? 0xFFB43C2C : 0xFF944FC1;
        // limit_ cues use the limit-breaker icon. Any other cue id falls back to the turning-point
        // icon.
        PixelAtlas.Icon icon = cue.cue.startsWith("overconfidence") ? PixelAtlas.Icon.FORTUNE_OVERCONFIDENCE : cue.cue.startsWith("limit_") ? PixelAtlas.Icon.FORTUNE_LIMIT_BREAKER : PixelAtlas.Icon.DEXTERITY_TURNING_POINT;
        int tw = mc.font.width(title); int totalW = 14 + tw + 8; int x = (sw - totalW) / 2; int y = sh - 54;
        fill(matrices, x, y, x + totalW, y + 13, 0xB014101B); fill(matrices, x, y, x + totalW, y + 1, borderColor);
        PixelAtlas.icon(matrices, icon, x + 3, y + 2, 10); LegacyGui.drawShadow(mc.font, matrices, title, x + 16, y + 3, 0xFFF2CE78);
    }

    private static void drawCompactBadge(GuiGraphics matrices, int x, int y, int border) {
        // A 16x16 dark fill, then 1-pixel edges on all four sides. The 14-pixel icons drawn at
        // +1,+1 sit just inside.
        fill(matrices, x, y, x + 16, y + 16, 0xC414101B);
        fill(matrices, x, y, x + 16, y + 1, border);
        fill(matrices, x, y + 15, x + 16, y + 16, border);
        fill(matrices, x, y, x + 1, y + 16, border);
        fill(matrices, x + 15, y, x + 16, y + 16, border);
    }

    private static void drawMicroPips(GuiGraphics matrices, int x, int y, int filled, int max, int activeColor) {
        int step = 3;
        // Each pip is 2 wide with a 1-pixel gap, so a row is max*3-1 wide and centred. With max 5
        // the row is 14 wide and starts at x+1. With max 6 it is 17 wide; -1/2 truncates to 0, so
        // it starts at x and overhangs by one pixel.
        int startX = x + Math.max(0, (16 - (max * step - 1)) / 2);
        for (int i = 0; i < max; i++) {
            int px = startX + i * step;
            // Indexes at or above filled are drawn in dim grey.
            fill(matrices, px, y, px + 2, y + 2, i < filled ? activeColor : 0x883A4448);
        }
    }

    @SubscribeEvent
    public static void particles(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        int density = LevelingClientConfig.PASSIVE_PARTICLE_DENSITY.get();
        // Density 0 turns particles off entirely.
        if (density <= 0) return;
        // Shared particle budget for this tick, decremented by both emitters
        int[] budget = {LevelingClientConfig.PASSIVE_PARTICLE_BUDGET.get()};
        long time = mc.level.getGameTime();
        // Density 1 emits only on even game ticks. Every other positive density emits every tick.
        if (time % (density == 1 ? 2L : 1L) != 0L) return;
        renderTurningParticles(mc, time, budget, density);
        renderBodyParticles(mc, time, budget, density);
    }

    private static void renderTurningParticles(Minecraft mc, long time, int[] budget, int density) {
        for (ClientTurningPointState.Mark mark : ClientTurningPointState.marks().values()) {
            // Each exhausted, expired or other-dimension mark is skipped. The loop continues
            // rather than breaking.
            if (budget[0] <= 0 || mark.remainingTicks() <= 0 || !mc.level.dimension().location().equals(mark.dimension)) continue;
            int motes = density == 1 ? 6 : 10;
            // The post-decrement tests before subtracting. The counter can therefore go below
            // zero, which every check treats as empty.
            for (int i = 0; i < motes && budget[0]-- > 0; i++) {
                // Even motes circle at radius 0.78 at 0.075 rad per tick. Odd motes circle at 1.12
                // the other way at 0.055, sit 0.16 higher, and rise slowly. Starting phases are
                // spaced 2π/motes apart.
                double angle = time * (i % 2 == 0 ? 0.075 : -0.055) + i * Math.PI * 2 / motes;
                double radius = i % 2 == 0 ? 0.78 : 1.12;
                DustParticleOptions color = i % 2 == 0 ? new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.15f, 0.90f), 1.15f) : new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.25f, 0.62f), 1.0f);
                mc.level.addParticle(color, mark.x + Math.cos(angle) * radius, mark.y + 0.06 + (i % 2) * 0.16, mark.z + Math.sin(angle) * radius, 0.0, 0.012, 0.0);
            }
            // Because the budget test comes first, a unit is spent even on ticks where the modulo
            // test fails.
            if (budget[0]-- > 0 && time % 3L == 0L) mc.level.addParticle(ParticleTypes.PORTAL, mark.x, mark.y + 0.25, mark.z, 0.0, 0.08, 0.0);
            // The end rod climbs 0.07 per tick over a 20-tick cycle, from 0.20 to 1.53 above the
            // mark.
            if (budget[0]-- > 0 && time % 4L == 0L) mc.level.addParticle(ParticleTypes.END_ROD, mark.x, mark.y + 0.20 + (time % 20L) * 0.07, mark.z, 0.0, 0.025, 0.0);
        }
    }

    private static void renderBodyParticles(Minecraft mc, long time, int[] budget, int density) {
        for (Map.Entry<String, ClientPassiveVisualState.Entry> mapped : ClientPassiveVisualState.values().entrySet()) {
            // An empty budget ends the whole loop, unlike the turning-point loop.
            if (budget[0] <= 0) return;
            ClientPassiveVisualState.Entry state = mapped.getValue(); Player player = mc.level.getPlayerByUUID(state.owner);
            // Players that are not loaded or are beyond 96 blocks are skipped. Comparing squared
            // distances avoids a square root.
            if (player == null || player.distanceToSqr(mc.player) > 96.0 * 96.0) continue;
            // Your own body in first person gets 1 or 3 particles so it does not clutter the view.
            // Everyone else gets 4 or 8.
            boolean firstPersonSelf = player == mc.player && mc.options.getCameraType().isFirstPerson(); int count = firstPersonSelf ? (density == 1 ? 1 : 3) : (density == 1 ? 4 : 8);
            // Flow caps the count at 2+2*value; value 1 gives 4. Radius grows 0.07 per value.
            // Velocity opposes horizontal movement so motes trail behind, and the player id
            // offsets the angle so players rotate out of phase.
            if ("flow".equals(state.effect)) { count = Math.min(count, 2 + state.value * 2); for (int i = 0; i < count && budget[0]-- > 0; i++) { double angle = time * 0.13 + (i * Math.PI * 2 / count) + player.getId(); double radius = 0.25 + state.value * 0.07; DustParticleOptions color = i % 2 == 0 ? new DustParticleOptions(new org.joml.Vector3f(0.20f, 0.82f, 0.72f), 0.9f) : new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.70f, 0.22f), 0.8f); mc.level.addParticle(color, player.getX() + Math.cos(angle) * radius, player.getY() + 0.08 + RANDOM.nextDouble() * 1.05, player.getZ() + Math.sin(angle) * radius, -player.getDeltaMovement().x * 0.28, 0.02, -player.getDeltaMovement().z * 0.28); } continue; }
            if (("all_in".equals(state.effect) || "afterglow".equals(state.effect))) {
                int interval = "afterglow".equals(state.effect) ? 5 : 3;
                // Afterglow fires every 5 ticks and all_in every 3. Both replace the count from
                // above.
                if (time % interval != 0L) continue;
                count = firstPersonSelf ? 1 : (density == 1 ? 2 : 4);
                for (int i = 0; i < count && budget[0]-- > 0; i++) { double angle = time * 0.11 + i * Math.PI * 0.72 + player.getId(); double radius = 0.24 + 0.09 * (i % 2); mc.level.addParticle(ParticleTypes.FLAME, player.getX() + Math.cos(angle) * radius, player.getY() + 0.12 + RANDOM.nextDouble() * 1.42, player.getZ() + Math.sin(angle) * radius, Math.cos(angle) * 0.006, 0.028, Math.sin(angle) * 0.006); }
                continue;
            }
            // Crash drops red dust downward at random spots around the body. Effect names not
            // handled here spawn nothing.
            if ("crash".equals(state.effect)) for (int i = 0; i < count && budget[0]-- > 0; i++) mc.level.addParticle(new DustParticleOptions(new org.joml.Vector3f(0.85f, 0.04f, 0.04f), 0.8f), player.getX() + (RANDOM.nextDouble() - 0.5) * 0.8, player.getY() + 0.2 + RANDOM.nextDouble() * 1.5, player.getZ() + (RANDOM.nextDouble() - 0.5) * 0.8, 0.0, -0.025, 0.0);
        }
    }

    /**
     * Draws a background, a 2-pixel accent top, a lighter left edge, darker right and bottom
     * edges, and two 2x2 gold studs near the top corners.
     */
    private static void frame(GuiGraphics matrices, int x, int y, int w, int h, int background, int accent) { fill(matrices, x, y, x + w, y + h, background); fill(matrices, x, y, x + w, y + 2, accent); fill(matrices, x, y, x + 2, y + h, 0xFF6D5836); fill(matrices, x + w - 2, y, x + w, y + h, 0xFF39291D); fill(matrices, x, y + h - 2, x + w, y + h, 0xFF39291D); fill(matrices, x + 4, y + 4, x + 6, y + 6, 0xFFD6AC55); fill(matrices, x + w - 6, y + 4, x + w - 4, y + 6, 0xFFD6AC55); }
    /**
     * Every rectangle drawn by this class goes through this helper to LegacyGui.fill.
     */
    private static void fill(GuiGraphics matrices, int x1, int y1, int x2, int y2, int color) { LegacyGui.fill(matrices, x1, y1, x2, y2, color); }
}
