package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.transaction.RespecRules;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Screen showing leveling progress. Clicks on tree nodes and buttons open one of the Modal states,
 * and the mastery pick and reset dialogs read their subject from the modalMastery fields.
 */
public final class LevelingScreen extends Screen {
    private int frameX;
    private int frameWidth;
    private int bodyTop;

    private String detailId = "";

    private int focusIndex = -1;
    private Modal modal = Modal.NONE;

    private String modalMasteryNodeId = "";
    private String modalMasteryNodeName = "";
    private String modalMasteryRivalName = "";
    private int modalMasteryTierLevel;

    private String modalMasteryResetId = "";

    private enum Modal {
        NONE,
        ALLOCATION_CONFIRM,
        WAITING_QUOTE,
        RESPEC_CONFIRM,
        MASTERY_PICK_CONFIRM,
        MASTERY_RESET_CONFIRM
    }

    /**
     * Draws the header for the mastery in detailId (icon, level, bonus, exp bar), then the passive
     * tree 64px below it. Returns the y just under the last drawn element.
     */
    private int renderMasteryDetail(GuiGraphics matrices, int mouseX, int mouseY) {
        ClientProgressSnapshot.MasteryView mastery = currentSnapshot().getMastery(detailId);
        int x = frameX + 8;
        int y = bodyTop + 8;
        int width = frameWidth - 16;

        ParchmentUi.panel(matrices, x, y, width, 55, false, true);
        PixelAtlas.icon(matrices, masteryAtlasIcon(detailId), x + 8, y + 8, 24);
        String title = tr("gui.solslevelingsystem.mastery.named", masteryName(detailId));
        LegacyGui.draw(font, matrices, title, x + 40, y + 7, ParchmentUi.GOLD);
        String level = tr("gui.solslevelingsystem.level",
                mastery.getLevel(),
                mastery.getCap());
        LegacyGui.draw(font, matrices, level, x + width - 8 - font.width(level), y + 7, ParchmentUi.TEXT);

        // An empty bonus string falls back to a text derived from the level and cap, so the line
        // is never blank.
        String bonus = mastery.getCurrentBonus().isEmpty()
                ? defaultMasteryBonus(detailId, mastery.getLevel(), mastery.getCap())
                : mastery.getCurrentBonus();
        LegacyGui.draw(font, matrices,
                TextFitter.fit(font, bonus, width - 50), x + 40, y + 22, ParchmentUi.TEXT);
        ParchmentUi.progress(matrices, x + 40, y + 37, width - 48, 8,
                mastery.getExpTenths(), mastery.getRequiredTenths(), ParchmentUi.PROGRESS_STEEL);
        String exp = tr("gui.solslevelingsystem.mastery.exp.short",
                formatTenths(mastery.getExpTenths()),
                formatTenths(mastery.getRequiredTenths()));
        LegacyGui.draw(font, matrices,
                TextFitter.fit(font, exp, width - 54), x + 40, y + 46, ParchmentUi.TEXT_DIM);

        int treeBottom = renderMasteryPassiveTree(matrices, detailId, x, y + 64, width, mouseX, mouseY);
        return treeBottom;
    }

    /**
     * Draws the reset button, a fixed five-row choice canvas with the capstone on top, and an
     * optional track strip. With no passives it stops after the rule line and returns y + 26.
     */
    private int renderMasteryPassiveTree(GuiGraphics matrices, String masteryId, int x, int y, int width,
                                         int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        List<ClientProgressSnapshot.PassiveView> passives = filterPassives(displayPassives(snapshot), masteryId);

        LegacyGui.draw(font, matrices,
                tr("gui.solslevelingsystem.mastery.passive_tree", masteryName(masteryId)), x + 2, y + 3, ParchmentUi.IRON);

        int lockedChoices = snapshot.countMasteryRowChoices(masteryId);
        int masteryLevel = snapshot.getMastery(masteryId).getLevel();
        // The cost is computed even with no locked choices; it is only shown when lockedChoices >
        // 0.
        int resetLevels = RespecRules.masteryResetLevelCost(lockedChoices, masteryLevel);
        boolean canReset = lockedChoices > 0 && !snapshot.isReadOnly();
        String resetLabel = lockedChoices > 0
                ? tr("gui.solslevelingsystem.mastery.reset_button_levels", resetLevels)
                : tr("gui.solslevelingsystem.mastery.reset_none");
        // The width follows the label plus 12px padding, clamped to 76..138. For example, a 50px
        // label gives 76, a 100px label gives 112 and a 200px label gives 138, with the text cut
        // to btnW - 6.
        int btnW = Math.min(138, Math.max(76, font.width(resetLabel) + 12));
        int btnH = 14;
        int btnX = x + width - btnW - 2;
        int btnY = y;
        boolean resetHovered = bodyContains(btnX, btnY, btnW, btnH, mouseX, mouseY);
        int btnFill = !canReset ? 0xFF1A2125
                : resetHovered ? 0xFF342C1D
                : 0xFF22272A;
        int btnBorder = !canReset ? 0xFF324045
                : resetHovered ? ParchmentUi.GOLD
                : ParchmentUi.GOLD_DARK;
        ParchmentUi.fill(matrices, btnX, btnY, btnX + btnW, btnY + btnH, btnFill);
        drawBoxOutline(matrices, btnX, btnY, btnW, btnH, btnBorder);
        int labelColor = !canReset ? ParchmentUi.TEXT_DIM : ParchmentUi.GOLD;
        String fittedReset = TextFitter.fit(font, resetLabel, btnW - 6);
        LegacyGui.draw(font, matrices, fittedReset,
                btnX + (btnW - font.width(fittedReset)) / 2, btnY + 3, labelColor);

        if (resetHovered) {
            tooltipLine(tr("gui.solslevelingsystem.mastery.reset_title"), ChatFormatting.GOLD, ChatFormatting.BOLD);
            tooltipWrapped(tr("gui.solslevelingsystem.mastery.reset_desc"), ChatFormatting.WHITE);
            if (lockedChoices > 0) {
                tooltipHighlightedNumbers(
                        tr("gui.solslevelingsystem.mastery.reset_cost_levels", resetLevels),
                        ChatFormatting.GRAY, ChatFormatting.AQUA, false);
                tooltipLine(tr("gui.solslevelingsystem.mastery.reset_click_hint"), ChatFormatting.YELLOW);
            } else {
                tooltipLine(tr("gui.solslevelingsystem.mastery.reset_empty"), ChatFormatting.DARK_GRAY);
            }
        }
        // The region is registered even when canReset is false, with the flag passed along.
        // Opening the dialog clears focusIndex so no focus carries over from the tree.
        addBodyRegion(btnX, btnY, btnW, btnH, canReset, () -> {
            modalMasteryResetId = masteryId;
            modal = Modal.MASTERY_RESET_CONFIRM;
            focusIndex = -1;
        });

        String briefRule =
                TextFitter.fit(font, tr("gui.solslevelingsystem.mastery.tree_rule_brief"), width - 4);
        LegacyGui.draw(font, matrices, briefRule, x + 2, y + 15, ParchmentUi.TEXT_DIM);

        if (passives.isEmpty()) {
            return y + 26;
        }

        // Indexed by id for lookup by catalog definitions. A duplicate id keeps the last view.
        Map<String, ClientProgressSnapshot.PassiveView> byId = new LinkedHashMap<>();
        for (ClientProgressSnapshot.PassiveView view : passives) {
            byId.put(view.getId(), view);
        }

        int treeTop = y + 26;
        int centerX = x + width / 2;
        int socketSize = 24;
        int branchOffset = 34;
        // Sockets sit 34px either side of the centre. For example, with x = 0 and width 300:
        // centerX 150, left socket 92, right socket 184, nameMaxW max(54, 78) = 78.
        int leftSocketX = centerX - branchOffset - socketSize;
        int rightSocketX = centerX + branchOffset;
        int nameMaxW = Math.max(54, leftSocketX - x - 14);

        int capWidth = Math.min(width - 28, 224);
        int capX = centerX - capWidth / 2;
        int capHeight = 34;
        int rowPitch = 34;
        // Always sized for five rows, whatever is drawn: 10 + 34 + 14 + 5 * 34 + 6 = 234px.
        int canvasHeight = 10 + capHeight + 14 + 5 * rowPitch + 6;
        ParchmentUi.fill(matrices, x, treeTop, x + width, treeTop + canvasHeight, 0xFF13191D);
        drawBoxOutline(matrices, x, treeTop, width, canvasHeight, 0xFF34464C);
        drawBoxOutline(matrices, x + 2, treeTop + 2, width - 4, canvasHeight - 4, 0xFF1D272C);

        int cursorY = treeTop + 8;

        int nextRow = snapshot.nextSelectableMasteryRow(masteryId);
        boolean allChosen = snapshot.allMasteryRowsChosen(masteryId);

        PassiveDefinition capDef = PassiveCatalog.capstone(masteryId);
        ClientProgressSnapshot.PassiveView capView =
                capDef != null ? byId.get(capDef.getId()) : null;
        // The top spine segment is lit only when the capstone is unlocked and every row has a
        // choice.
        boolean capReady = capView != null && capView.isUnlocked() && allChosen;
        if (capView != null) {
            renderMasteryCapstoneCard(matrices, capView, capX, cursorY, capWidth, capHeight, mouseX, mouseY, allChosen);
        }
        int spineStartY = cursorY + capHeight;
        // Space for the capstone is reserved even when its view is missing, so rows keep their
        // positions.
        cursorY += capHeight + 14;

        int topRowMidY = cursorY + socketSize / 2;
        drawAscendingSpineSegment(matrices, centerX, spineStartY, topRowMidY - 8, capReady);

        // Rows are laid out from the highest tier at the top down to the first tier.
        for (int row = 4; row >= 0; row--) {
            List<PassiveDefinition> opts = PassiveCatalog.options(masteryId, row);
            // Rows with fewer than two options are skipped and only the first two options are
            // used. A skipped row does not advance cursorY, so later rows move up one pitch.
            if (opts.size() < 2) {
                continue;
            }
            ClientProgressSnapshot.PassiveView optA = byId.get(opts.get(0).getId());
            ClientProgressSnapshot.PassiveView optB = byId.get(opts.get(1).getId());
            if (optA == null || optB == null) {
                continue;
            }

            // Whether the row's level is met is read from option A alone.
            boolean rowLevelMet = optA.isUnlocked();
            boolean rowChosen = snapshot.hasMasteryRowChoice(masteryId, row);
            // Only the next selectable row, unchosen and level-met, is the frontier that accepts a
            // pick.
            boolean isFrontier = !rowChosen && row == nextRow && rowLevelMet;
            boolean pickedA = snapshot.isMasteryOptionSelected(optA.getId());
            boolean pickedB = snapshot.isMasteryOptionSelected(optB.getId());

            int midY = cursorY + socketSize / 2;
            // Links this row to the one drawn rowPitch below it. The link is lit once the lower
            // row (row - 1) has a choice.
            if (row > 0) {
                int lowerMidY = cursorY + rowPitch + socketSize / 2;
                boolean spineLit = snapshot.hasMasteryRowChoice(masteryId, row - 1);
                drawAscendingSpineSegment(matrices, centerX, midY + 8, lowerMidY - 8, spineLit);
            }

            // Hit areas run from the frame edge to the socket, so the name label beside a socket
            // is clickable too. They are 1px taller than the socket on each side.
            int leftHitX = x + 6;
            int leftHitW = (leftSocketX + socketSize) - leftHitX;
            int rightHitW = (x + width - 6) - rightSocketX;
            boolean hovA = bodyContains(leftHitX, cursorY - 1, leftHitW, socketSize + 2, mouseX, mouseY);
            boolean hovB = bodyContains(rightSocketX, cursorY - 1, rightHitW, socketSize + 2, mouseX, mouseY);

            int medW = 32;
            int medH = 14;
            int medX = centerX - medW / 2;
            int medY = midY - medH / 2;
            drawSkillBranch(matrices, leftSocketX + socketSize, medX, midY,
                    pickedA, rowChosen && !pickedA, isFrontier, hovA);
            drawSkillBranch(matrices, medX + medW, rightSocketX, midY,
                    pickedB, rowChosen && !pickedB, isFrontier, hovB);
            int medFill = rowChosen ? 0xFF2B2214 : (isFrontier ? 0xFF14292B : 0xFF171E22);
            int medBorder = rowChosen ? ParchmentUi.GOLD : (isFrontier ? 0xFF5CB8AE : 0xFF2E3C42);
            ParchmentUi.fill(matrices, medX, medY, medX + medW, medY + medH, medFill);
            drawBoxOutline(matrices, medX, medY, medW, medH, medBorder);
            // The tier label uses option A's required level for both options.
            String lvLabel = "Lv " + optA.getRequiredLevel();
            int lvColor = rowChosen ? ParchmentUi.GOLD : (isFrontier ? 0xFFA6ECE4 : ParchmentUi.TEXT_DIM);
            LegacyGui.draw(font, matrices, lvLabel,
                    centerX - font.width(lvLabel) / 2, medY + 3, lvColor);

            // Each node gets the other option's name so the pick dialog can name what is given up.
            renderMasterySocketNode(matrices, optA, optB.getName(), leftSocketX, cursorY, socketSize,
                    true, nameMaxW, leftHitX, leftHitW, hovA, pickedA, rowChosen && !pickedA, isFrontier);
            renderMasterySocketNode(matrices, optB, optA.getName(), rightSocketX, cursorY, socketSize,
                    false, nameMaxW, rightSocketX, rightHitW, hovB, pickedB, rowChosen && !pickedB, isFrontier);

            cursorY += rowPitch;
        }

        // The track starts below the full canvas, even if some rows were skipped.
        cursorY = treeTop + canvasHeight + 6;

        List<PassiveDefinition> track = PassiveCatalog.track(masteryId);
        if (!track.isEmpty()) {
            LegacyGui.draw(font, matrices,
                    tr("gui.solslevelingsystem.mastery.hand_mining_track"), x + 2, cursorY, ParchmentUi.IRON);
            cursorY += 12;

            int arrowGap = 10;
            // Cards share the width minus arrow gaps, with at least 70px each, so many cards can
            // run past the panel. For example, width 300 and 3 cards gives (296 - 20) / 3 = 92.
            // track.size() is non-zero here.
            int trackCardWidth = Math.max(70, (width - 4 - arrowGap * (track.size() - 1)) / track.size());
            int trackHeight = 24;
            for (int i = 0; i < track.size(); i++) {
                ClientProgressSnapshot.PassiveView tv = byId.get(track.get(i).getId());
                // A missing view leaves an empty slot, since positions come from i, and drops the
                // arrow after it.
                if (tv == null) {
                    continue;
                }
                int tx = x + 2 + i * (trackCardWidth + arrowGap);
                renderMasteryTreeCard(matrices, tv, tx, cursorY, trackCardWidth, trackHeight, mouseX, mouseY);
                if (i + 1 < track.size()) {
                    // The arrow is lit once the card before it is unlocked.
                    drawHorizontalTreeArrow(matrices, tx + trackCardWidth + 1, tx + trackCardWidth + arrowGap - 1,
                            cursorY + trackHeight / 2, tv.isUnlocked());
                }
            }
            cursorY += trackHeight + 4;
        }

        return cursorY;
    }

    private static void drawSkillBranch(GuiGraphics matrices, int x1, int x2, int midY,
                                        boolean chosen, boolean sealed, boolean frontier, boolean hovered) {
        // Nothing to draw when the span has no length.
        if (x2 <= x1) {
            return;
        }
        // A sealed branch is a 1px line broken by a 6px gap at its middle.
        if (sealed) {
            int mid = (x1 + x2) / 2;
            ParchmentUi.fill(matrices, x1, midY, mid - 3, midY + 1, 0xFF273236);
            ParchmentUi.fill(matrices, mid + 3, midY, x2, midY + 1, 0xFF273236);
            return;
        }
        // Chosen and frontier branches are 2px thick; the rest are 1px.
        if (chosen) {
            ParchmentUi.fill(matrices, x1, midY - 1, x2, midY + 1, ParchmentUi.GOLD);
        } else if (frontier) {
            int col = hovered ? 0xFF90F4E8 : 0xFF4BA29A;
            ParchmentUi.fill(matrices, x1, midY - 1, x2, midY + 1, col);
        } else {
            ParchmentUi.fill(matrices, x1, midY, x2, midY + 1, 0xFF28353B);
        }
    }

    private static void drawAscendingSpineSegment(GuiGraphics matrices, int centerX, int topY, int bottomY, boolean lit) {
        // The chevron is only drawn when the segment is at least 7px tall, so it fits.
        if (bottomY <= topY) {
            return;
        }
        int color = lit ? ParchmentUi.GOLD_DARK : 0xFF28353A;
        ParchmentUi.fill(matrices, centerX - 1, topY, centerX + 1, bottomY, color);
        int midY = (topY + bottomY) / 2;
        if (bottomY - topY >= 7) {
            int chev = lit ? ParchmentUi.GOLD : 0xFF3C4E54;
            ParchmentUi.fill(matrices, centerX, midY - 1, centerX + 1, midY, chev);
            ParchmentUi.fill(matrices, centerX - 1, midY, centerX + 2, midY + 1, chev);
        }
    }

    /**
     * State precedence for colours is chosen, then frontier, then sealed, then the plain locked
     * style.
     */
    private void renderMasterySocketNode(GuiGraphics matrices, ClientProgressSnapshot.PassiveView passive,
                                         String rivalName, int socketX, int socketY, int size, boolean leftSide,
                                         int nameMaxW, int hitX, int hitW, boolean hovered,
                                         boolean chosen, boolean sealed, boolean frontier) {
        int bg = chosen ? 0xFF2B2214
                : frontier ? (hovered ? 0xFF1F3B3F : 0xFF15292B)
                : sealed ? 0xFF12171A
                : 0xFF151C20;
        int border = chosen ? ParchmentUi.GOLD
                : frontier ? (hovered ? 0xFF90F4E8 : 0xFF5CB8AE)
                : sealed ? 0xFF232D32
                : 0xFF2E3C42;
        ParchmentUi.fill(matrices, socketX, socketY, socketX + size, socketY + size, bg);
        drawBoxOutline(matrices, socketX, socketY, size, size, border);
        if (chosen) {
            drawBoxOutline(matrices, socketX + 1, socketY + 1, size - 2, size - 2, 0xFF8C6924);
        } else if (frontier) {
            int r = hovered ? 0xFFB4FFF6 : 0xFF7AE0D4;
            ParchmentUi.fill(matrices, socketX, socketY, socketX + 2, socketY + 2, r);
            ParchmentUi.fill(matrices, socketX + size - 2, socketY, socketX + size, socketY + 2, r);
            ParchmentUi.fill(matrices, socketX, socketY + size - 2, socketX + 2, socketY + size, r);
            ParchmentUi.fill(matrices, socketX + size - 2, socketY + size - 2, socketX + size, socketY + size, r);
        }
        PixelAtlas.masteryIcon(matrices,
                PixelAtlas.masteryIconFor(passive.getId()), socketX + 4, socketY + 4, 16);

        // Translucent overlay over the icon: denser for sealed nodes (alpha 0xA8) than for
        // unreached ones (0x88). Chosen and frontier icons stay bright.
        if (sealed) {
            ParchmentUi.fill(matrices, socketX + 2, socketY + 2,
                    socketX + size - 2, socketY + size - 2, 0xA80D1215);
        } else if (!chosen && !frontier) {
            ParchmentUi.fill(matrices, socketX + 2, socketY + 2,
                    socketX + size - 2, socketY + size - 2, 0x8810161A);
        }

        // The corner pip shows whether the chosen passive is active (green) or toggled off (red).
        if (chosen) {
            ParchmentUi.fill(matrices, socketX + size - 5, socketY + size - 5,
                    socketX + size - 2, socketY + size - 2,
                    passive.isActive() ? 0xFF55C878 : 0xFF8C4244);
        }

        String fittedName = TextFitter.fit(font, passive.getName(), nameMaxW);
        int nameColor = chosen ? 0xFFF5E2AC
                : frontier ? (hovered ? 0xFFB4FFF6 : 0xFFE4F4F2)
                : sealed ? 0xFF4A565B
                : 0xFF637278;
        // Names sit on the outer side: right-aligned 7px left of a left socket, or 7px right of a
        // right socket.
        int nameX = leftSide ? socketX - 7 - font.width(fittedName) : socketX + size + 7;
        // Centres 8px-high text on the socket. For a 24px socket that is an offset of 8.
        int nameY = socketY + (size - 8) / 2;
        LegacyGui.draw(font, matrices, fittedName, nameX, nameY, nameColor);

        if (hovered) {
            appendPassiveTooltip(passive);
        }
        // Only chosen or frontier nodes respond, and only when the passive is enabled and the
        // snapshot is not read-only.
        boolean clickable = (chosen || frontier)
                && passive.isEnabled() && !currentSnapshot().isReadOnly();
        addBodyRegion(hitX, socketY - 1, hitW, size + 2, clickable, () -> {
            // A chosen node toggles straight away with no dialog. A frontier node opens the pick
            // confirmation with its id, name, rival and tier level. The chosen flag is the one
            // captured at render time.
            if (chosen) {
                sendVitalityAction(passive.getId(), VitalityPassiveAction.TOGGLE);
            } else {
                modalMasteryNodeId = passive.getId();
                modalMasteryNodeName = passive.getName();
                modalMasteryRivalName = rivalName;
                modalMasteryTierLevel = passive.getRequiredLevel();
                modal = Modal.MASTERY_PICK_CONFIRM;
                focusIndex = -1;
            }
        });
    }

    /**
     * The capstone counts as unlocked only when the passive is unlocked and every tier has a
     * choice. Clicking it then toggles it.
     */
    private void renderMasteryCapstoneCard(GuiGraphics matrices, ClientProgressSnapshot.PassiveView passive,
                                           int x, int y, int width, int height,
                                           int mouseX, int mouseY, boolean allTiersChosen) {
        boolean hovered = bodyContains(x, y, width, height, mouseX, mouseY);
        boolean unlocked = passive.isUnlocked() && allTiersChosen;
        ParchmentUi.panel(matrices, x, y, width, height, hovered, unlocked);
        int frameColor = unlocked ? ParchmentUi.GOLD : 0xFF4C432F;
        drawBoxOutline(matrices, x, y, width, height, frameColor);
        drawBoxOutline(matrices, x + 2, y + 2, width - 4, height - 4,
                unlocked ? 0xFFE8B448 : 0xFF2C363B);
        int corner = unlocked ? 0xFFFFE082 : 0xFF6B5A38;
        ParchmentUi.fill(matrices, x, y, x + 2, y + 2, corner);
        ParchmentUi.fill(matrices, x + width - 2, y, x + width, y + 2, corner);
        ParchmentUi.fill(matrices, x, y + height - 2, x + 2, y + height, corner);
        ParchmentUi.fill(matrices, x + width - 2, y + height - 2, x + width, y + height, corner);

        PixelAtlas.masteryIcon(matrices,
                PixelAtlas.masteryIconFor(passive.getId()), x + 7, y + 9, 16);
        PixelAtlas.masterySpriteRaw(matrices,
                PixelAtlas.MasteryIcon.HUD_AWAKENING_STAR, x + width - 19, y + 6, 12);
        String badge = tr("gui.solslevelingsystem.awakening.badge") + " \u00b7 " + passive.getName();
        LegacyGui.draw(font, matrices,
                TextFitter.fit(font, badge, width - 50), x + 27, y + 7,
                unlocked ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);
        String req = tr("gui.solslevelingsystem.level.required_short", passive.getRequiredLevel());
        LegacyGui.draw(font, matrices, req, x + 27, y + 19,
                unlocked ? ParchmentUi.TEXT : ParchmentUi.TEXT_DIM);

        if (unlocked) {
            ParchmentUi.fill(matrices, x + width - 11, y + height - 9,
                    x + width - 6, y + height - 4,
                    passive.isActive() ? 0xFF55C878 : 0xFF8C4244);
        }
        if (hovered) {
            appendPassiveTooltip(passive);
        }
        boolean toggleable = unlocked && passive.isEnabled() && !currentSnapshot().isReadOnly();
        addBodyRegion(x, y, width, height, toggleable,
                () -> sendVitalityAction(passive.getId(), VitalityPassiveAction.TOGGLE));
    }
}
