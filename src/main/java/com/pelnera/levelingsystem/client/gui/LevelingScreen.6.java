package com.pelnera.levelingsystem.client.gui;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Client screen for the leveling system. frameX, frameWidth, bodyTop and bodyBottom bound the area
 * the mastery view lays out into, and clickable controls are registered as body regions while
 * drawing.
 */
public final class LevelingScreen extends Screen {
    private int frameX;
    private int frameWidth;
    private int bodyTop;
    private int bodyBottom;

    /**
     * Selects which detail page openDetailPage shows; clicking a mastery card opens MASTERY.
     */
    private enum DetailPage {
        NONE,
        APTITUDE,
        MASTERY
    }

    /**
     * Any id not matched above falls through to the flow_state text, so a new dexterity passive
     * needs its own branch before the final return. Tick values are divided by 20 to give seconds
     * and millisecond values by 1000, both truncated, so 1999 ms shows as 1.
     */
    private static String dexterityEffect(String id, int level) {
        if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
            return tr("passive.solslevelingsystem.dex.efficient_stride.effect", balancePercent(DexterityPassiveRules.efficientStrideReduction(level)));
        }
        if ("solslevelingsystem:dex/agile_climber".equals(id)) {
            return tr(DexterityPassiveRules.agileClimberPreventsSliding(level) ? "passive.solslevelingsystem.dex.agile_climber.effect.stable" : "passive.solslevelingsystem.dex.agile_climber.effect", balancePercent(DexterityPassiveRules.agileClimberBonus(level)));
        }
        if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
            return tr("passive.solslevelingsystem.dex.mobile_handling.effect", balancePercent(DexterityPassiveRules.mobileHandlingPenaltyReduction(level)));
        }
        if ("solslevelingsystem:dex/turning_point".equals(id)) {
            return tr("passive.solslevelingsystem.dex.turning_point.effect", balancePercent(DexterityPassiveRules.turningPointChance(level)), DexterityPassiveRules.turningPointDurationTicks(level) / 20, DexterityPassiveRules.turningPointCooldownMillis(level) / 1000L);
        }
        // Dividing by 20.0 keeps the fractional part, so 30 ticks shows as 1.5 seconds instead of
        // 1.
        return tr("passive.solslevelingsystem.dex.flow_state.effect", balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)), balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)), balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0));
    }

    /**
     * Any unmatched id is treated as limit_breaker, and the same rule holds for luckMaximumInfo
     * and luckEffect.
     */
    private static String luckCurrentInfo(String id, int level) {
        if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_recovery.current", balancePercent(LuckPassiveRules.luckyRecoveryChance(level)), balancePercent(LuckPassiveRules.luckyRecoveryHealthFraction(level)), LuckPassiveRules.luckyRecoveryCooldownMillis() / 1000L);
        }
        if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_drop.current", balancePercent(LuckPassiveRules.luckyDropChance(level)));
        }
        if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
            return tr("passive.solslevelingsystem.luck.fateful_strike.current", balancePercent(LuckPassiveRules.fatefulStrikeChance(level)), balancePercent(LuckPassiveRules.fatefulStrikeMultiplier(level)), balancePercent(LuckPassiveRules.badLuckChance(level)), balancePercent(LuckPassiveRules.badLuckMultiplier(level)));
        }
        if ("solslevelingsystem:luck/overconfidence".equals(id)) {
            return tr("passive.solslevelingsystem.luck.overconfidence.current", balancePercent(LuckPassiveRules.overconfidenceChance(level)), balancePercent(LuckPassiveRules.overconfidenceDamageBonus(level)), balancePercent(LuckPassiveRules.overconfidenceDefensePenalty(level)), LuckPassiveRules.overconfidenceDurationMillis() / 1000L, LuckPassiveRules.overconfidenceCooldownMillis() / 1000L);
        }
        // The cooldown is shown in whole minutes, truncated: 90000 ms displays as 1.
        return tr("passive.solslevelingsystem.luck.limit_breaker.current", balancePercent(LimitBreakerRules.damageBonus(level)), balancePercent(LimitBreakerRules.movementBonus(level)), balancePercent(LimitBreakerRules.finalReduction(level)), balancePercent(LimitBreakerRules.ailmentReduction(level)), balancePercent(LimitBreakerRules.shieldFraction(level)), LimitBreakerRules.baseTicks(level) / 20, LimitBreakerRules.cooldownMillis(level) / 60000L, LimitBreakerRules.crashTicks(level) / 20);
    }

    private static String luckMaximumInfo(String id) {
        // The maximum text evaluates each rule at the passive's own max level instead of the
        // player's current level.
        int maximum = LuckPassiveRules.maxLevel(id);
        if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_recovery.maximum", balancePercent(LuckPassiveRules.luckyRecoveryChance(maximum)), balancePercent(LuckPassiveRules.luckyRecoveryHealthFraction(maximum)));
        }
        if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_drop.maximum", balancePercent(LuckPassiveRules.luckyDropChance(maximum)));
        }
        if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
            return tr("passive.solslevelingsystem.luck.fateful_strike.maximum", balancePercent(LuckPassiveRules.fatefulStrikeChance(maximum)), balancePercent(LuckPassiveRules.fatefulStrikeMultiplier(maximum)), balancePercent(LuckPassiveRules.badLuckChance(maximum)), balancePercent(LuckPassiveRules.badLuckMultiplier(maximum)));
        }
        if ("solslevelingsystem:luck/overconfidence".equals(id)) {
            return tr("passive.solslevelingsystem.luck.overconfidence.maximum", balancePercent(LuckPassiveRules.overconfidenceChance(maximum)), balancePercent(LuckPassiveRules.overconfidenceDamageBonus(maximum)), balancePercent(LuckPassiveRules.overconfidenceDefensePenalty(maximum)));
        }
        return tr("passive.solslevelingsystem.luck.limit_breaker.maximum", balancePercent(LimitBreakerRules.damageBonus(maximum)), balancePercent(LimitBreakerRules.movementBonus(maximum)), balancePercent(LimitBreakerRules.finalReduction(maximum)), balancePercent(LimitBreakerRules.ailmentReduction(maximum)), balancePercent(LimitBreakerRules.shieldFraction(maximum)), LimitBreakerRules.baseTicks(maximum) / 20, LimitBreakerRules.cooldownMillis(maximum) / 60000L, LimitBreakerRules.crashTicks(maximum) / 20);
    }

    private static String luckEffect(String id, int level) {
        if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_recovery.effect", balancePercent(LuckPassiveRules.luckyRecoveryChance(level)), balancePercent(LuckPassiveRules.luckyRecoveryHealthFraction(level)));
        }
        if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
            return tr("passive.solslevelingsystem.luck.lucky_drop.effect", balancePercent(LuckPassiveRules.luckyDropChance(level)));
        }
        if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
            return tr("passive.solslevelingsystem.luck.fateful_strike.effect", balancePercent(LuckPassiveRules.fatefulStrikeChance(level)), balancePercent(LuckPassiveRules.fatefulStrikeMultiplier(level)), balancePercent(LuckPassiveRules.badLuckChance(level)), balancePercent(LuckPassiveRules.badLuckMultiplier(level)));
        }
        if ("solslevelingsystem:luck/overconfidence".equals(id)) {
            return tr("passive.solslevelingsystem.luck.overconfidence.effect", balancePercent(LuckPassiveRules.overconfidenceChance(level)), balancePercent(LuckPassiveRules.overconfidenceDamageBonus(level)), balancePercent(LuckPassiveRules.overconfidenceDefensePenalty(level)));
        }
        // The effect line carries only damage, movement and duration; the full limit_breaker
        // breakdown appears only in the current and maximum texts.
        return tr("passive.solslevelingsystem.luck.limit_breaker.effect", balancePercent(LimitBreakerRules.damageBonus(level)), balancePercent(LimitBreakerRules.movementBonus(level)), LimitBreakerRules.baseTicks(level) / 20);
    }

    /**
     * Any unmatched id is treated as memory, as in intellectMaximumInfo and intellectEffect.
     */
    private static String intellectCurrentInfo(String id, int level) {
        if ("solslevelingsystem:int/potion_proficient".equals(id)) {
            return tr("passive.solslevelingsystem.int.potion_proficient.current", balancePercent(IntellectPassiveRules.potionDurationBonus(level)));
        }
        if ("solslevelingsystem:int/night_eye".equals(id)) {
            // Once night eye is continuous, a separate key with no arguments replaces the
            // adaptation and duration figures.
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                return tr("passive.solslevelingsystem.int.night_eye.current.infinite");
            }
            // formatCooldown receives whole seconds (ticks / 20L, truncated), while the adaptation
            // time keeps its fraction.
            return tr("passive.solslevelingsystem.int.night_eye.current", balanceNumber(IntellectPassiveRules.nightEyeAdaptationTicks(level) / 20.0), formatCooldown(IntellectPassiveRules.nightEyeVisionDurationTicks(level) / 20L));
        }
        if ("solslevelingsystem:int/merchants_wit".equals(id)) {
            return tr("passive.solslevelingsystem.int.merchants_wit.current", balancePercent(IntellectPassiveRules.merchantDiscount(level)));
        }
        if ("solslevelingsystem:int/field_study".equals(id)) {
            return tr("passive.solslevelingsystem.int.field_study.current", balancePercent(IntellectPassiveRules.fieldStudyDamagePerStack(level)), balancePercent(IntellectPassiveRules.fieldStudyMaximumDamage(level)));
        }
        return tr("passive.solslevelingsystem.int.memory.current", balancePercent(IntellectPassiveRules.memoryRetention(level)));
    }

    private static String intellectMaximumInfo(String id) {
        int maximum = IntellectPassiveRules.maxLevel(id);
        if ("solslevelingsystem:int/potion_proficient".equals(id)) {
            return tr("passive.solslevelingsystem.int.potion_proficient.maximum", balancePercent(IntellectPassiveRules.potionDurationBonus(maximum)));
        }
        if ("solslevelingsystem:int/night_eye".equals(id)) {
            // The night eye maximum text takes no arguments, so its numbers live only in the
            // translation.
            return tr("passive.solslevelingsystem.int.night_eye.maximum");
        }
        if ("solslevelingsystem:int/merchants_wit".equals(id)) {
            return tr("passive.solslevelingsystem.int.merchants_wit.maximum", balancePercent(IntellectPassiveRules.merchantDiscount(maximum)));
        }
        if ("solslevelingsystem:int/field_study".equals(id)) {
            return tr("passive.solslevelingsystem.int.field_study.maximum", balancePercent(IntellectPassiveRules.fieldStudyDamagePerStack(maximum)), balancePercent(IntellectPassiveRules.fieldStudyMaximumDamage(maximum)));
        }
        return tr("passive.solslevelingsystem.int.memory.maximum", balancePercent(IntellectPassiveRules.memoryRetention(maximum)));
    }

    private static String intellectEffect(String id, int level) {
        if ("solslevelingsystem:int/potion_proficient".equals(id)) {
            return tr("passive.solslevelingsystem.int.potion_proficient.effect", balancePercent(IntellectPassiveRules.potionDurationBonus(level)));
        }
        if ("solslevelingsystem:int/night_eye".equals(id)) {
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                return tr("passive.solslevelingsystem.int.night_eye.effect.infinite");
            }
            return tr("passive.solslevelingsystem.int.night_eye.effect", balanceNumber(IntellectPassiveRules.nightEyeAdaptationTicks(level) / 20.0), formatCooldown(IntellectPassiveRules.nightEyeVisionDurationTicks(level) / 20L));
        }
        if ("solslevelingsystem:int/merchants_wit".equals(id)) {
            return tr("passive.solslevelingsystem.int.merchants_wit.effect", balancePercent(IntellectPassiveRules.merchantDiscount(level)));
        }
        if ("solslevelingsystem:int/field_study".equals(id)) {
            return tr("passive.solslevelingsystem.int.field_study.effect", balancePercent(IntellectPassiveRules.fieldStudyDamagePerStack(level)), balancePercent(IntellectPassiveRules.fieldStudyMaximumDamage(level)));
        }
        return tr("passive.solslevelingsystem.int.memory.effect", balancePercent(IntellectPassiveRules.memoryRetention(level)));
    }

    private void drawRankControls(GuiGraphics matrices, int x, int y, int width, String id, int rank, int cap, int mouseX, int mouseY) {
        String level = tr("gui.solslevelingsystem.rank", rank, cap);
        LegacyGui.draw(font, matrices, level, x + 8, y + 4, ParchmentUi.TEXT);
        // Both buttons are 18 wide: minus spans width-48 to width-30 and plus spans width-25 to
        // width-7, leaving a 5 pixel gap between them and 7 pixels at the right edge.
        int minusX = x + width - 48;
        int plusX = x + width - 25;
        // The Runnable captures id so that each row's buttons adjust only their own passive by one
        // rank.
        smallControl(matrices, minusX, y, "-", canDecrease(id), mouseX, mouseY, new Runnable() {
            @Override
            public void run() {
                LevelingScreen.this.adjust(id, -1);
            }
        });
        smallControl(matrices, plusX, y, "+", canIncrease(id), mouseX, mouseY, new Runnable() {
            @Override
            public void run() {
                LevelingScreen.this.adjust(id, 1);
            }
        });
    }

    private void smallControl(GuiGraphics matrices, int x, int y, String label, boolean enabled, int mouseX, int mouseY, Runnable action) {
        // Hover is never shown on a disabled control, even with the mouse over it.
        boolean hovered = enabled && bodyContains(x, y, 18, 18, mouseX, mouseY);
        ParchmentUi.button(matrices, x, y, 18, 18, hovered, enabled, false);
        int color = enabled ? ParchmentUi.TEXT : 0xFF596869;
        // Centres the label in the 18 pixel box: a label 6 pixels wide starts at x + 6.
        LegacyGui.draw(font, matrices, label, x + (18 - font.width(label)) / 2, y + 5, color);
        // The region is registered even when disabled, with the enabled flag passed on.
        addBodyRegion(x, y, 18, 18, enabled, action);
    }

    /**
     * Draws the held-item panel and the three mastery cards, and returns the y of the cards'
     * bottom edge.
     */
    private int renderMasteries(GuiGraphics matrices, int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        int x = frameX + 8;
        int y = bodyTop + 8;
        int width = frameWidth - 16;
        boolean heldHovered = bodyContains(x, y, width, 34, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, 34, heldHovered, true);
        // With no player the hand is treated as empty.
        ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        // An empty hand shows a stick icon, while the name line uses the empty-hand text.
        renderBodyItem(held.isEmpty() ? new ItemStack(Items.STICK) : held, x + 6, y + 9);
        String heldName = held.isEmpty() ? tr("gui.solslevelingsystem.held.empty") : held.getHoverName().getString();
        // An empty classification from the snapshot is shown as the unclassified label.
        String classification = snapshot.getHeldClassification().isEmpty()
                ? tr("gui.solslevelingsystem.classification.unclassified") : snapshot.getHeldClassification();
        LegacyGui.draw(font, matrices, TextFitter.fit(font, tr("gui.solslevelingsystem.held", heldName), width - 36), x + 29, y + 5, ParchmentUi.TEXT);
        LegacyGui.draw(font, matrices, TextFitter.fit(font, tr("gui.solslevelingsystem.classification", classification), width - 36), x + 29, y + 18, ParchmentUi.IRON);
        if (heldHovered) {
            tooltipLine(tr("gui.solslevelingsystem.held", heldName), ChatFormatting.GOLD, ChatFormatting.BOLD);
            tooltipDivider();
            tooltipWrapped(tr("gui.solslevelingsystem.classification", classification), ChatFormatting.AQUA);
        }
        // 41 moves past the 34 pixel held panel plus a 7 pixel gap.
        y += 41;
        List<String> masteryIds = Arrays.asList("solslevelingsystem:str", "solslevelingsystem:weapon", "solslevelingsystem:range");
        int gap = 7;
        // Cards stretch down to 8 pixels above bodyBottom, but never go below 112 pixels tall,
        // whatever the space.
        int cardHeight = Math.max(112, bodyBottom - y - 8);
        // Split the row evenly between the cards, leaving a gap between neighbours.
        for (int index = 0; index < masteryIds.size(); index++) {
            String masteryId = masteryIds.get(index);
            // Positions come from (width + gap) so the last card ends exactly at x + width. With
            // width 300 and gap 7: cards start at 0, 102 and 204 and end at 95, 197 and 300.
            int cardX = x + index * (width + gap) / masteryIds.size();
            int nextX = x + (index + 1) * (width + gap) / masteryIds.size() - gap;
            renderMasteryCard(matrices, masteryId, cardX, y, nextX - cardX, cardHeight, mouseX, mouseY);
        }
        return y + cardHeight;
    }

    private void renderMasteryCard(GuiGraphics matrices, String masteryId, int x, int y, int width, int height, int mouseX, int mouseY) {
        ClientProgressSnapshot.MasteryView mastery = currentSnapshot().getMastery(masteryId);
        boolean hovered = bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, true);
        PixelAtlas.icon(matrices, masteryAtlasIcon(masteryId), x + 7, y + 7);
        String title = tr("gui.solslevelingsystem.mastery.named", masteryName(masteryId));
        LegacyGui.draw(font, matrices, TextFitter.fit(font, title, width - 38), x + 29, y + 10, ParchmentUi.IRON);
        String level = tr("gui.solslevelingsystem.level.short", mastery.getLevel(), mastery.getCap());
        LegacyGui.draw(font, matrices, level, x + 8, y + 27, ParchmentUi.TEXT);
        ParchmentUi.progress(matrices, x + 8, y + 40, width - 16, 8, mastery.getExpTenths(), mastery.getRequiredTenths(), ParchmentUi.PROGRESS_STEEL);
        String exp = tr("gui.solslevelingsystem.mastery.exp.short", formatTenths(mastery.getExpTenths()), formatTenths(mastery.getRequiredTenths()));
        LegacyGui.draw(font, matrices, TextFitter.fit(font, exp, width - 16), x + 8, y + 51, ParchmentUi.TEXT_DIM);
        // A bonus text from the snapshot takes precedence; only an empty one falls back to the
        // locally built default. The next-passive line follows the same rule.
        String bonus = mastery.getCurrentBonus().isEmpty()
                ? defaultMasteryBonus(masteryId, mastery.getLevel(), mastery.getCap()) : mastery.getCurrentBonus();
        LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.mastery.bonus.short"), x + 8, y + 67, ParchmentUi.GOLD);
        drawWrappedLines(matrices, bonus, x + 8, y + 79, width - 16, 2, ParchmentUi.TEXT);
        String next = mastery.getNextPassive().isEmpty()
                ? nextDefaultPassive(masteryId, mastery.getLevel(), mastery.getCap()) : mastery.getNextPassive();
        LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.mastery.next.short"), x + 8, y + 105, ParchmentUi.GOLD);
        // The next-passive text gets one line per 11 pixels of card height beyond 120, and at
        // least one line: height 164 gives 4 lines, and 112 gives 1.
        drawWrappedLines(matrices, next, x + 8, y + 117, width - 16, Math.max(1, (height - 120) / 11), ParchmentUi.GOOD);
        // The whole card is one always-enabled region that opens this mastery's detail page.
        addBodyRegion(x, y, width, height, true, new Runnable() {
            @Override
            public void run() {
                LevelingScreen.this.openDetailPage(DetailPage.MASTERY, masteryId);
            }
        });
        // The tooltip is only added while the mouse is over the card.
        if (hovered) {
            appendMasteryTooltip(masteryId, mastery);
        }
    }
}
