package com.pelnera.levelingsystem.client.gui;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LevelingScreen extends Screen {
    /**
     * Shared DecimalFormat instances are not thread-safe, so keep their use on one thread. "#,##0"
     * groups thousands, turning 12345 into 12,345 with the default locale's separators.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");
    /**
     * One decimal place with default half-even rounding, so 1234.56 becomes 1,234.6.
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("#,##0.0");

    /**
     * This order sets the card order on the Aptitudes grid, filled row by row.
     */
    private static final List<String> ALLOCATION_IDS = Collections.unmodifiableList(Arrays.asList(
            "solslevelingsystem:hp",
            "solslevelingsystem:def",
            "solslevelingsystem:dex",
            "solslevelingsystem:int/scholar",
            "solslevelingsystem:luck"
    ));

    private int frameX;
    private int frameWidth;
    private int bodyTop;
    private int bodyBottom;
    private int bodyScroll;
    private Tab tab = Tab.OVERVIEW;
    private DetailPage detailPage = DetailPage.NONE;
    /**
     * Empty while no detail page is open.
     */
    private String detailId = "";
    private String pendingPassiveClickId = "";
    private VitalityPassiveAction pendingPassiveClickAction;
    private long pendingPassiveClickAt;

    /**
     * Clears the pending passive click along with the page, so a click begun on one tree never
     * carries over to the next page. Scroll restarts at the top because the list view has
     * different content height.
     */
    private void closeDetailPage() {
        detailPage = DetailPage.NONE;
        detailId = "";
        pendingPassiveClickId = "";
        pendingPassiveClickAction = null;
        pendingPassiveClickAt = 0L;
        bodyScroll = 0;
        // Runs after all page state is reset.
        invalidateInputGeometry();
    }

    private int renderOverview(GuiGraphics matrices, int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        int x = this.frameX + 8;
        int y = this.bodyTop + 8;
        int width = this.frameWidth - 16;
        boolean twoColumns = this.frameWidth >= 440;
        int gap = 8;
        // The left column takes 55% of the space left after the gap. For example, frameWidth 440
        // gives width 424, left (424 - 8) * 55 / 100 = 228 and right 188.
        int leftWidth = twoColumns ? (width - gap) * 55 / 100 : width;
        int rightWidth = twoColumns ? width - gap - leftWidth : width;
        int expHeight = 104;
        this.renderPlayerExpPanel(matrices, x, y, leftWidth, expHeight, mouseX, mouseY);
        int masteryY;
        int buildBottom;
        if (twoColumns) {
            this.renderBuildPanel(matrices, x + leftWidth + gap, y, rightWidth, expHeight, mouseX, mouseY);
            masteryY = y + expHeight + gap;
            buildBottom = masteryY;
        } else {
            int buildY = y + expHeight + gap;
            this.renderBuildPanel(matrices, x, buildY, width, 116, mouseX, mouseY);
            // 124 is the build panel height of 116 plus the 8px gap.
            masteryY = buildY + 124;
            buildBottom = masteryY;
        }

        LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.overview.mastery_summary"), x, masteryY, ParchmentUi.GOLD);
        int cardY = masteryY + 13;
        for (String masteryId : List.of("solslevelingsystem:str", "solslevelingsystem:weapon", "solslevelingsystem:range")) {
            final String target = masteryId;
            ClientProgressSnapshot.MasteryView mastery = snapshot.getMastery(masteryId);
            int cardHeight = 39;
            boolean hovered = this.bodyContains(x, cardY, width, cardHeight, mouseX, mouseY);
            ParchmentUi.panel(matrices, x, cardY, width, cardHeight, hovered, true);
            ItemStack icon = this.masteryIcon(masteryId);
            this.renderBodyItem(icon, x + 5, cardY + 10);
            String name = tr("gui.solslevelingsystem.mastery.named", masteryName(masteryId));
            LegacyGui.draw(this.font, matrices, name, x + 27, cardY + 6, ParchmentUi.TEXT);
            String level = tr("gui.solslevelingsystem.level.short", mastery.getLevel(), mastery.getCap());
            LegacyGui.draw(this.font, matrices, level, x + width - 7 - this.font.width(level), cardY + 6, ParchmentUi.IRON);
            int barX = x + 27;
            int barY = cardY + 22;
            String exp = formatTenths(mastery.getExpTenths()) + " / " + formatTenths(mastery.getRequiredTenths());
            int expX = x + width - 7 - this.font.width(exp);
            // The bar fills the space from the text column to the right-aligned exp text, with 7px
            // padding. It is skipped when that leaves under 24px.
            int barWidth = Math.max(0, expX - 7 - barX);
            if (barWidth >= 24) {
                ParchmentUi.progress(matrices, barX, barY, barWidth, 7, mastery.getExpTenths(), mastery.getRequiredTenths(), ParchmentUi.PROGRESS_STEEL);
            }
            LegacyGui.draw(this.font, matrices, exp, expX, cardY + 20, ParchmentUi.TEXT_DIM);
            this.addBodyRegion(x, cardY, width, cardHeight, true, () -> {
                // The tab is switched first so the mastery detail opens under the Masteries tab,
                // even when clicked from the overview.
                this.tab = Tab.MASTERIES;
                this.openDetailPage(DetailPage.MASTERY, target);
            });
            if (hovered) {
                this.appendMasteryTooltip(masteryId, mastery);
            }
            // Cards are stacked with a 5px gap, 44px per card.
            cardY += cardHeight + 5;
        }
        // Bottom of the drawn overview content.
        return Math.max(buildBottom, cardY);
    }

    private void renderPlayerExpPanel(GuiGraphics matrices, int x, int y, int width, int height, int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        boolean hovered = this.bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, false);
        this.renderBodyItem(new ItemStack(Items.EXPERIENCE_BOTTLE), x + 5, y + 5);
        LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.player_level", snapshot.getPlayerLevel(), snapshot.getPlayerLevelCap()), x + 27, y + 7, ParchmentUi.GOLD);
        String exp = tr("gui.solslevelingsystem.exp.progress", NUMBER.format(snapshot.getExpIntoLevel()), NUMBER.format(snapshot.getExpRequired()));
        LegacyGui.draw(this.font, matrices, exp, x + 8, y + 28, ParchmentUi.TEXT);
        ParchmentUi.progress(matrices, x + 8, y + 40, width - 16, 9, snapshot.getExpIntoLevel(), snapshot.getExpRequired(), ParchmentUi.PROGRESS_LEVEL);
        LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.recent_exp"), x + 8, y + 55, ParchmentUi.TEXT_DIM);
        int recentY = y + 67;
        int count = 0;
        // Only the two most recent gains fit on the panel; the tooltip lists all of them
        for (ClientProgressSnapshot.RecentGain gain : snapshot.getRecentPlayerGains()) {
            if (count >= 2) {
                break;
            }
            // The source name is trimmed to leave 68px on the right for the amount.
            String line = TextFitter.fit(this.font, gain.getSource(), width - 68);
            LegacyGui.draw(this.font, matrices, line, x + 8, recentY, ParchmentUi.TEXT_DIM);
            String amount = tr("gui.solslevelingsystem.exp.amount", signedTenths(gain.getAmountTenths()));
            LegacyGui.draw(this.font, matrices, amount, x + width - 8 - this.font.width(amount), recentY, ParchmentUi.GOOD);
            recentY += 10;
            count++;
        }
        if (count == 0) {
            LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.recent.none"), x + 8, recentY, -9402492);
        }
        if (hovered) {
            // The hover tooltip repeats the header figures with highlighted numbers before listing
            // every recent gain.
            this.tooltipHighlightedNumbers(
                    tr("gui.solslevelingsystem.player_level", snapshot.getPlayerLevel(), snapshot.getPlayerLevelCap()),
                    ChatFormatting.GOLD, ChatFormatting.YELLOW, true);
            this.tooltipHighlightedNumbers(exp, ChatFormatting.WHITE, ChatFormatting.AQUA, false);
            this.tooltipDivider();
            this.tooltipSection(tr("gui.solslevelingsystem.recent_exp"));
            if (snapshot.getRecentPlayerGains().isEmpty()) {
                this.tooltipLine(tr("gui.solslevelingsystem.recent.none"), ChatFormatting.DARK_GRAY);
            } else {
                for (ClientProgressSnapshot.RecentGain gain : snapshot.getRecentPlayerGains()) {
                    this.tooltipEntry(gain.getSource() + ": ", tr("gui.solslevelingsystem.exp.amount", signedTenths(gain.getAmountTenths())), ChatFormatting.GREEN);
                }
            }
        }
    }

    private void renderBuildPanel(GuiGraphics matrices, int x, int y, int width, int height, int mouseX, int mouseY) {
        ClientProgressSnapshot.BuildStats stats = currentSnapshot().getBuildStats();
        boolean hovered = this.bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, false);
        LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.build.current"), x + 8, y + 7, ParchmentUi.GOLD);
        int lineY = y + 21;
        lineY = this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.health"),
                tr("gui.solslevelingsystem.value.hp", ONE_DECIMAL.format(stats.getHealth())),
                tr("gui.solslevelingsystem.breakdown.from_leveling", signed(stats.getLevelingHealth())));
        lineY = this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.armor"), ONE_DECIMAL.format(stats.getArmor()),
                tr("gui.solslevelingsystem.breakdown.from_leveling", signed(stats.getLevelingArmor())));
        lineY = this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.toughness"), ONE_DECIMAL.format(stats.getToughness()),
                tr("gui.solslevelingsystem.breakdown.from_leveling", signed(stats.getLevelingToughness())));
        lineY = this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.movement"), signedPercent(stats.getMovementPercent()),
                tr("gui.solslevelingsystem.breakdown.leveling", signedPercent(stats.getLevelingMovementPercent())));
        lineY = this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.scholar_xp"), signedPercent(stats.getScholarExperiencePercent()),
                tr("gui.solslevelingsystem.breakdown.leveling", signedPercent(stats.getLevelingScholarExperiencePercent())));
        // Luck is computed here as allocated rank times the per-rank balance value. For example,
        // rank 4 at 0.25 per rank gives +1.0. The total and the leveling part are therefore the
        // same number.
        double luck = currentSnapshot().getAllocation("solslevelingsystem:luck") * BalanceParameters.get().aptitude("luck_attribute_per_rank");
        this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.luck"), signed(luck),
                tr("gui.solslevelingsystem.breakdown.from_leveling", signed(luck)));
        if (hovered) {
            this.appendBuildTooltip(stats, luck);
        }
    }

    private void appendBuildTooltip(ClientProgressSnapshot.BuildStats stats, double luck) {
        this.tooltipLine(tr("gui.solslevelingsystem.build.current"), ChatFormatting.GOLD, ChatFormatting.BOLD);
        this.tooltipDivider();
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.health") + ": ",
                tr("gui.solslevelingsystem.value.hp", ONE_DECIMAL.format(stats.getHealth())) + "  (" + signed(stats.getLevelingHealth()) + ")",
                ChatFormatting.GREEN);
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.armor") + ": ",
                ONE_DECIMAL.format(stats.getArmor()) + "  (" + signed(stats.getLevelingArmor()) + ")", ChatFormatting.AQUA);
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.toughness") + ": ",
                ONE_DECIMAL.format(stats.getToughness()) + "  (" + signed(stats.getLevelingToughness()) + ")", ChatFormatting.AQUA);
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.movement") + ": ",
                signedPercent(stats.getMovementPercent()) + "  (" + signedPercent(stats.getLevelingMovementPercent()) + ")", ChatFormatting.GREEN);
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.scholar_xp") + ": ",
                signedPercent(stats.getScholarExperiencePercent()) + "  (" + signedPercent(stats.getLevelingScholarExperiencePercent()) + ")", ChatFormatting.GREEN);
        this.tooltipEntry(tr("gui.solslevelingsystem.stat.luck") + ": ", signed(luck), ChatFormatting.LIGHT_PURPLE);
        this.tooltipLine(tr("gui.solslevelingsystem.tooltip.parentheses"), ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
    }

    private int statLine(GuiGraphics matrices, int x, int y, int width, String name, String value, String breakdown) {
        LegacyGui.draw(this.font, matrices, name, x + 8, y, ParchmentUi.TEXT_DIM);
        LegacyGui.draw(this.font, matrices, value, x + width - 8 - this.font.width(value), y, ParchmentUi.TEXT);
        // The breakdown only fits between name and value on wide panels
        if (width >= 210) {
            // Room for the breakdown is the panel width minus 16px side padding, both texts and a
            // 14px margin. It starts 4px after the name.
            String fitted = TextFitter.fit(this.font, breakdown, width - 16 - this.font.width(name) - this.font.width(value) - 14);
            LegacyGui.draw(this.font, matrices, fitted, x + 12 + this.font.width(name), y, -8869471);
        }
        // Fixed 13px pitch between stat lines.
        return y + 13;
    }

    private int renderAptitudes(GuiGraphics matrices, int mouseX, int mouseY) {
        int x = this.frameX + 8;
        int y = this.bodyTop + 8;
        int width = this.frameWidth - 16;
        int columns = width >= 430 ? 3 : 2;
        // Ceiling division: five ids make 2 rows with 3 columns and 3 rows with 2 columns.
        int rows = (ALLOCATION_IDS.size() + columns - 1) / columns;
        int gap = 7;
        // Floored at 1 so the height split stays positive on very short bodies.
        int availableHeight = Math.max(1, this.bodyBottom - y - 8);
        // Rows share the free height after the gaps, but never drop below 52. For example, 200
        // available over 2 rows gives (200 - 7) / 2 = 96. With the 52 floor the grid can run past
        // bodyBottom.
        int cardHeight = Math.max(52, (availableHeight - gap * (rows - 1)) / rows);
        for (int index = 0; index < ALLOCATION_IDS.size(); index++) {
            String id = ALLOCATION_IDS.get(index);
            int row = index / columns;
            int column = index % columns;
            // Column edges come from scaled integer division, so rounding spreads across the cards
            // and the last card ends exactly at x + width. For example, width 430, gap 7 and 3
            // columns give cards at offsets 0, 145 and 291 with widths 138, 139 and 139.
            int cardX = x + column * (width + gap) / columns;
            int nextX = x + (column + 1) * (width + gap) / columns - gap;
            int cardWidth = nextX - cardX;
            int cardY = y + row * (cardHeight + gap);
            this.renderAptitudeCard(matrices, id, cardX, cardY, cardWidth, cardHeight, mouseX, mouseY);
        }
        // Bottom edge of the card grid, counting only the gaps between rows.
        return y + rows * cardHeight + (rows - 1) * gap;
    }

    private void renderAptitudeCard(GuiGraphics matrices, String id, int x, int y, int width, int height, int mouseX, int mouseY) {
        int rank = this.value(id);
        int cap = currentSnapshot().getAllocationCap(id, currentSnapshot().getAptitudeCategoryCap());
        boolean hovered = this.bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, false);
        this.addBodyRegion(x, y, width, height, true, () -> this.openDetailPage(DetailPage.APTITUDE, id));
        PixelAtlas.icon(matrices, aptitudeIcon(id), x + 6, y + 6);
        // The title keeps at least 20px even on very narrow cards.
        String title = TextFitter.fit(this.font, aptitudeTitle(id), Math.max(20, width - 38));
        LegacyGui.draw(this.font, matrices, title, x + 28, y + 9, ParchmentUi.GOLD);
        this.drawRankControls(matrices, x, y + 25, width, id, rank, cap, mouseX, mouseY);
        List<String> effects = aptitudeCardEffectLines(id, rank, height);
        int effectY = y + 49;
        // Cards of height 75 or more show up to two effect lines; shorter cards show one.
        int shown = height >= 75 ? Math.min(2, effects.size()) : 1;
        for (int i = 0; i < shown; i++) {
            String effect = TextFitter.fit(this.font, effects.get(i), Math.max(1, width - 16));
            LegacyGui.draw(this.font, matrices, effect, x + 8, effectY + i * 12, ParchmentUi.TEXT);
        }
        // The open-tree hint is drawn only when the card is tall enough to keep it clear of the
        // effect lines.
        if (height >= 88) {
            String open = tr("gui.solslevelingsystem.card.open_tree");
            LegacyGui.draw(this.font, matrices, open, x + width - 8 - this.font.width(open), y + height - 13, ParchmentUi.TEXT_DIM);
        }
        if (hovered) {
            this.appendAptitudeTooltip(id, rank, cap);
        }
    }

    private int renderAptitudeDetail(GuiGraphics matrices, int mouseX, int mouseY) {
        int x = this.frameX + 8;
        int y = this.bodyTop + 8;
        int width = this.frameWidth - 16;
        int rank = this.value(this.detailId);
        int cap = currentSnapshot().getAllocationCap(this.detailId, currentSnapshot().getAptitudeCategoryCap());
        ParchmentUi.panel(matrices, x, y, width, 48, false, true);
        PixelAtlas.icon(matrices, aptitudeIcon(this.detailId), x + 8, y + 8, 24);
        LegacyGui.draw(this.font, matrices, aptitudeTitle(this.detailId), x + 40, y + 7, ParchmentUi.GOLD);
        String level = tr("gui.solslevelingsystem.rank", rank, cap);
        LegacyGui.draw(this.font, matrices, level, x + width - 8 - this.font.width(level), y + 7, ParchmentUi.TEXT);
        String description = aptitudeTreeDescription(this.detailId);
        LegacyGui.draw(this.font, matrices, TextFitter.fit(this.font, description, width - 50), x + 40, y + 22, ParchmentUi.TEXT_DIM);
        List<String> effects = aptitudeEffectLines(this.detailId, rank);
        // All effect lines are joined onto one row and trimmed to fit right of the 40px icon
        // column.
        String effect = String.join("  |  ", effects);
        LegacyGui.draw(this.font, matrices, TextFitter.fit(this.font, effect, width - 50), x + 40, y + 35, ParchmentUi.TEXT);
        int treeY = y + 57;
        // Aptitudes without a passive tree get a placeholder panel
        if (!("solslevelingsystem:hp".equals(this.detailId)
                || "solslevelingsystem:def".equals(this.detailId)
                || "solslevelingsystem:dex".equals(this.detailId)
                || "solslevelingsystem:int/scholar".equals(this.detailId)
                || "solslevelingsystem:luck".equals(this.detailId))) {
            // Every id in ALLOCATION_IDS is listed in the check above, so this panel appears only
            // for other ids. Keep the two lists in step. The returned bottom matches the panel
            // height of 84.
            ParchmentUi.panel(matrices, x, treeY, width, 84, false, false);
            PixelAtlas.icon(matrices, PixelAtlas.Icon.PASSIVE_PATH, x + 14, treeY + 20, 32);
            LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.aptitude.tree.reserved"), x + 57, treeY + 23, ParchmentUi.GOLD);
            LegacyGui.draw(this.font, matrices, TextFitter.fit(this.font, tr("gui.solslevelingsystem.aptitude.tree.reserved.detail"), width - 72), x + 57, treeY + 40, ParchmentUi.TEXT_DIM);
            return treeY + 84;
        }
        return this.renderAptitudePassiveTree(matrices, this.detailId, x, treeY, width, mouseX, mouseY);
    }

    /**
     * Each tab carries the translation key of its label.
     */
    private enum Tab {
        OVERVIEW("gui.solslevelingsystem.tab.overview"),
        APTITUDES("gui.solslevelingsystem.tab.aptitudes"),
        MASTERIES("gui.solslevelingsystem.tab.masteries");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * NONE means the tab's list view is shown instead of a detail page.
     */
    private enum DetailPage {
        NONE,
        APTITUDE,
        MASTERY
    }
}
