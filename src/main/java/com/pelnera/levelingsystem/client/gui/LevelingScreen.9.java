package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.input.ClientPacketBridge;
import com.pelnera.levelingsystem.client.input.ClientUiSounds;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientPreferences;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.text.MasteryPassiveText;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.transaction.RespecRules;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class LevelingScreen extends Screen {
    /**
     * Whole numbers with grouped thousands, used for the respec XP cost.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");
    /**
     * Fixed branch order. Totals, change detection and the order of modal lines all iterate this
     * list.
     */
    private static final List<String> ALLOCATION_IDS = Collections.unmodifiableList(Arrays.asList(
            "solslevelingsystem:hp",
            "solslevelingsystem:def",
            "solslevelingsystem:dex",
            "solslevelingsystem:int/scholar",
            "solslevelingsystem:luck"));

    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int bodyTop;
    private int bodyBottom;
    private int bodyScroll;
    private int bodyContentHeight;
    private Tab tab = Tab.OVERVIEW;
    private DetailPage detailPage = DetailPage.NONE;
    /**
     * Pending rank per branch id, compared against the snapshot's committed allocation.
     */
    private final Map<String, Integer> preview = new LinkedHashMap<>();
    private final List<HitRegion> hitRegions = new ArrayList<>();
    /**
     * -1 means no focused control. Opening a modal sets it to 0.
     */
    private int focusIndex = -1;
    private Modal modal = Modal.NONE;
    /**
     * True while a request is pending. It locks editing and the confirm actions.
     */
    private boolean submitting;
    private String inlineMessage = "";
    private long inlineMessageUntil;

    private String modalMasteryNodeId = "";
    private String modalMasteryNodeName = "";
    private String modalMasteryRivalName = "";
    private int modalMasteryTierLevel;
    private String modalMasteryResetId = "";

    private enum Tab {
        OVERVIEW("gui.solslevelingsystem.tab.overview"),
        APTITUDES("gui.solslevelingsystem.tab.aptitudes"),
        MASTERIES("gui.solslevelingsystem.tab.masteries");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private enum Modal { NONE, ALLOCATION_CONFIRM, WAITING_QUOTE, RESPEC_CONFIRM,
            MASTERY_PICK_CONFIRM, MASTERY_RESET_CONFIRM }

    private enum DetailPage { NONE, APTITUDE, MASTERY }

    private void renderFooter(GuiGraphics matrices, int mouseX, int mouseY) {
        int footerTop = bodyBottom;
        ParchmentUi.fill(matrices, frameX + 4, footerTop, frameX + frameWidth - 4, frameY + frameHeight - 4, 0xF00A2023);
        ParchmentUi.separator(matrices, frameX + 8, frameX + frameWidth - 8, footerTop);

        if (detailPage != DetailPage.NONE) {
            String hint = tr(detailPage == DetailPage.APTITUDE
                    ? "gui.solslevelingsystem.footer.hint.aptitude_tree"
                    : "gui.solslevelingsystem.footer.hint.mastery_tree");
            LegacyGui.draw(font, matrices, TextFitter.fit(font, hint, frameWidth - 20),
                    frameX + 10, footerTop + 10, ParchmentUi.TEXT_DIM);
            return;
        }

        if (tab == Tab.APTITUDES) {
            currentSnapshot();
            if (isReadOnlyView()) {
                LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.read_only"),
                        frameX + 12, footerTop + 10, ParchmentUi.TEXT_DIM);
                return;
            }
            int projected = projectedAvailable();
            String mode = tr(hasRefunds()
                    ? "gui.solslevelingsystem.footer.respec_preview"
                    : "gui.solslevelingsystem.footer.allocation_preview");
            String status = tr("gui.solslevelingsystem.footer.available", mode, projected);
            // Leaves about 160 pixels on the right for the two buttons, but never squeezes the
            // status below 40.
            LegacyGui.draw(font, matrices, TextFitter.fit(font, status, Math.max(40, frameWidth - 160)),
                    frameX + 10, footerTop + 10, projected < 0 ? ParchmentUi.BAD : ParchmentUi.TEXT);

            int buttonHeight = 18;
            int confirmWidth = 68;
            int clearWidth = 54;
            // Buttons are right-aligned. With frameX 0 and frameWidth 300, confirm sits at 223 and
            // clear at 164.
            int confirmX = frameX + frameWidth - confirmWidth - 9;
            int clearX = confirmX - clearWidth - 5;
            boolean changed = previewChanged();
            drawFooterButton(matrices, clearX, footerTop + 5, clearWidth, buttonHeight,
                    tr("gui.solslevelingsystem.button.clear"), changed && !submitting, false,
                    mouseX, mouseY, new Runnable() {
                        @Override
                        public void run() {
                            // Clear restores the committed ranks and closes any open modal.
                            copyCommittedToPreview();
                            modal = Modal.NONE;
                        }
                    });
            drawFooterButton(matrices, confirmX, footerTop + 5, confirmWidth, buttonHeight,
                    tr(hasRefunds()
                            ? "gui.solslevelingsystem.button.respec"
                            : "gui.solslevelingsystem.button.confirm"),
                    changed && projected >= 0 && !submitting, hasRefunds(), mouseX, mouseY, new Runnable() {
                        @Override
                        public void run() {
                            beginConfirmation();
                        }
                    });
        } else {
            String hint = tr(tab == Tab.OVERVIEW
                    ? "gui.solslevelingsystem.footer.hint.overview"
                    : tab == Tab.MASTERIES
                    ? "gui.solslevelingsystem.footer.hint.masteries"
                    : "gui.solslevelingsystem.footer.hint.passives");
            LegacyGui.draw(font, matrices, TextFitter.fit(font, hint, frameWidth - 20),
                    frameX + 10, footerTop + 10, ParchmentUi.TEXT_DIM);
        }
    }

    private void drawFooterButton(GuiGraphics matrices, int x, int y, int width, int height, String label,
                                  boolean enabled, boolean danger, int mouseX, int mouseY, Runnable action) {
        // Disabled buttons never show hover, but they are still registered with their enabled
        // flag.
        boolean hovered = enabled && contains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.button(matrices, x, y, width, height, hovered, enabled, danger);
        String fitted = TextFitter.fit(font, label, Math.max(1, width - 4));
        LegacyGui.draw(font, matrices, fitted, x + (width - font.width(fitted)) / 2, y + 5,
                enabled ? ParchmentUi.TEXT : 0xFF596869);
        addRegion(x, y, width, height, enabled, action);
    }

    private void renderScrollBar(GuiGraphics matrices) {
        // Floored at 1 so the ratio below never divides by zero on a collapsed body.
        int visible = Math.max(1, bodyBottom - bodyTop);
        // No bar is drawn when everything fits.
        if (bodyContentHeight <= visible) {
            return;
        }
        int barX = frameX + frameWidth - 6;
        int barTop = bodyTop + 3;
        int barHeight = visible - 6;
        ParchmentUi.fill(matrices, barX, barTop, barX + 2, barTop + barHeight, 0x80617778);
        // Thumb size is proportional with a 12-pixel minimum. For example, barHeight 94, visible
        // 100 and content 400 give a thumb of 23. The range is 300, so bodyScroll 150 puts the
        // thumb at barTop + 71 * 150 / 300 = barTop + 35.
        int thumbHeight = Math.max(12, barHeight * visible / bodyContentHeight);
        int range = Math.max(1, bodyContentHeight - visible);
        int thumbY = barTop + (barHeight - thumbHeight) * bodyScroll / range;
        ParchmentUi.fill(matrices, barX - 1, thumbY, barX + 3, thumbY + thumbHeight, ParchmentUi.GOLD_DARK);
    }

    private void renderInlineMessage(GuiGraphics matrices) {
        // The text is kept after expiry and simply stops drawing once the deadline passes.
        if (inlineMessage.isEmpty() || System.currentTimeMillis() >= inlineMessageUntil) {
            return;
        }
        String fitted = TextFitter.fit(font, inlineMessage, frameWidth - 40);
        int width = font.width(fitted) + 14;
        int x = frameX + (frameWidth - width) / 2;
        int y = frameY + 4;
        ParchmentUi.panel(matrices, x, y, width, 18, false, false);
        LegacyGui.draw(font, matrices, fitted, x + 7, y + 5, ParchmentUi.WARNING);
    }

    /**
     * Uses the same guards as the footer confirm button, so a call from any other path cannot
     * start a confirm with no change, an overspent preview or a request already in flight.
     */
    private void beginConfirmation() {
        if (!previewChanged() || projectedAvailable() < 0 || submitting) {
            return;
        }
        // Old body regions are dropped now, so nothing behind the modal stays clickable before the
        // next frame rebuilds the regions.
        hitRegions.clear();
        focusIndex = 0;
        if (hasRefunds()) {
            // Refunds need a server quote before the respec can be confirmed
            modal = Modal.WAITING_QUOTE;
            // Set before the request so that edits and a second confirm are locked out while the
            // quote is pending. A failed send undoes both this flag and the modal.
            submitting = true;
            if (!ClientPacketBridge.requestRespecQuote(currentSnapshot().getRevision(), allocationTarget())) {
                submitting = false;
                modal = Modal.NONE;
            }
        } else {
            modal = Modal.ALLOCATION_CONFIRM;
        }
    }

    private void renderModal(GuiGraphics matrices, int mouseX, int mouseY) {
        ParchmentUi.fill(matrices, 0, 0, width, height, 0xB0000000);
        // Regions are rebuilt every frame, so only the modal buttons can be hit while it is open.
        hitRegions.clear();

        int modalWidth = Math.min(314, frameWidth - 24);
        // Height per modal kind. The waiting modal has no confirm button and needs less room.
        int modalHeight = modal == Modal.WAITING_QUOTE ? 105
                : modal == Modal.MASTERY_PICK_CONFIRM ? 156
                : modal == Modal.MASTERY_RESET_CONFIRM ? 142 : 150;
        int modalX = (width - modalWidth) / 2;
        int modalY = (height - modalHeight) / 2;
        ParchmentUi.frame(matrices, modalX, modalY, modalWidth, modalHeight,
                ClientPreferences.highContrast());

        String title = modal == Modal.MASTERY_PICK_CONFIRM
                ? tr("gui.solslevelingsystem.modal.mastery_pick.title", modalMasteryTierLevel)
                : modal == Modal.MASTERY_RESET_CONFIRM
                ? tr("gui.solslevelingsystem.modal.mastery_reset.title", masteryName(modalMasteryResetId))
                : tr(modal == Modal.ALLOCATION_CONFIRM
                ? "gui.solslevelingsystem.modal.allocation.title"
                : modal == Modal.RESPEC_CONFIRM
                ? "gui.solslevelingsystem.modal.respec.title"
                : "gui.solslevelingsystem.modal.quote.title");
        title = TextFitter.fit(font, title, modalWidth - 20);
        // Also selects danger styling for the confirm button.
        boolean destructiveTitle = modal == Modal.RESPEC_CONFIRM
                || modal == Modal.MASTERY_RESET_CONFIRM;
        LegacyGui.drawShadow(font, matrices, title, modalX + (modalWidth - font.width(title)) / 2,
                modalY + 10, destructiveTitle ? ParchmentUi.WARNING : ParchmentUi.GOLD);

        int y = modalY + 30;
        boolean confirmEnabled = true;
        if (modal == Modal.MASTERY_PICK_CONFIRM) {
            int sockX = modalX + 14;
            int sockY = y;
            ParchmentUi.fill(matrices, sockX, sockY, sockX + 24, sockY + 24, 0xFF2B2214);
            drawBoxOutline(matrices, sockX, sockY, 24, 24, ParchmentUi.GOLD);
            drawBoxOutline(matrices, sockX + 1, sockY + 1, 22, 22, 0xFF8C6924);
            PixelAtlas.masteryIcon(matrices, PixelAtlas.masteryIconFor(modalMasteryNodeId),
                    sockX + 4, sockY + 4, 16);
            LegacyGui.drawShadow(font, matrices,
                    TextFitter.fit(font, modalMasteryNodeName, modalWidth - 56),
                    sockX + 32, sockY + 1, ParchmentUi.GOLD);
            String brief = MasteryPassiveText.brief(modalMasteryNodeId);
            drawWrappedLines(matrices, brief, sockX + 32, sockY + 13, modalWidth - 56, 3, ParchmentUi.TEXT);
            int warnY = sockY + 52;
            ParchmentUi.fill(matrices, modalX + 12, warnY - 6, modalX + modalWidth - 12, warnY - 5, 0xFF2E3C42);
            LegacyGui.draw(font, matrices, TextFitter.fit(font,
                            tr("gui.solslevelingsystem.modal.mastery_pick.seals", modalMasteryRivalName),
                            modalWidth - 24),
                    modalX + 14, warnY, ParchmentUi.WARNING);
            LegacyGui.draw(font, matrices, TextFitter.fit(font,
                            tr("gui.solslevelingsystem.modal.mastery_pick.note"), modalWidth - 24),
                    modalX + 14, warnY + 13, ParchmentUi.TEXT_DIM);
        } else if (modal == Modal.MASTERY_RESET_CONFIRM) {
            ClientProgressSnapshot snap = currentSnapshot();
            int locked = snap.countMasteryRowChoices(modalMasteryResetId);
            int mLv = snap.getMastery(modalMasteryResetId).getLevel();
            int costLv = RespecRules.masteryResetLevelCost(locked, mLv);
            // With no player, the level counts as 0, so any positive cost disables confirm.
            int haveLv = minecraft != null && minecraft.player != null ? minecraft.player.experienceLevel : 0;
            // A row with no locked choices cannot be reset, whatever the cost.
            confirmEnabled = locked > 0 && haveLv >= costLv;
            drawWrappedLines(matrices,
                    tr("gui.solslevelingsystem.modal.mastery_reset.body", locked),
                    modalX + 14, y, modalWidth - 28, 2, ParchmentUi.TEXT);
            int costY = y + 30;
            LegacyGui.draw(font, matrices, TextFitter.fit(font,
                            tr("gui.solslevelingsystem.modal.mastery_reset.cost_have", costLv, haveLv),
                            modalWidth - 28),
                    modalX + 14, costY, confirmEnabled ? ParchmentUi.GOOD : ParchmentUi.BAD);
            if (!confirmEnabled) {
                LegacyGui.draw(font, matrices, TextFitter.fit(font,
                                tr("gui.solslevelingsystem.modal.mastery_reset.insufficient"), modalWidth - 28),
                        modalX + 14, costY + 14, ParchmentUi.BAD);
            }
        } else if (modal == Modal.WAITING_QUOTE) {
            LegacyGui.draw(font, matrices, TextFitter.fit(font,
                            tr("gui.solslevelingsystem.modal.quote.wait"), modalWidth - 24),
                    modalX + 12, y, ParchmentUi.TEXT);
            LegacyGui.draw(font, matrices, TextFitter.fit(font,
                            tr("gui.solslevelingsystem.modal.quote.unchanged"), modalWidth - 24),
                    modalX + 12, y + 14, ParchmentUi.TEXT_DIM);
        } else {
            // At most four changed branches are listed, in ALLOCATION_IDS order, so the lines fit
            // the fixed 150-pixel modal height.
            int shown = 0;
            for (String id : ALLOCATION_IDS) {
                int before = committed(id);
                int after = value(id);
                if (before == after) {
                    continue;
                }
                String line = tr("gui.solslevelingsystem.modal.rank_change",
                        aptitudeShortName(id), before, after);
                LegacyGui.draw(font, matrices, line, modalX + 12, y,
                        after < before ? ParchmentUi.WARNING : ParchmentUi.TEXT);
                y += 12;
                shown++;
                if (shown >= 4) {
                    break;
                }
            }
            if (modal == Modal.RESPEC_CONFIRM) {
                // The quote must still match the current revision and target to be confirmable
                ClientLevelingState.RespecQuote quote = ClientLevelingState.getRespecQuote();
                // The confirm button is disabled unless the quote is present, unexpired, on the
                // current revision and for the same target as the preview now shows.
                if (quote == null || quote.isExpired(System.currentTimeMillis())
                        || quote.getRevision() != currentSnapshot().getRevision()
                        || !quote.getTarget().equals(allocationTarget())) {
                    confirmEnabled = false;
                    LegacyGui.draw(font, matrices,
                            TextFitter.fit(font, tr("gui.solslevelingsystem.modal.quote.stale"), modalWidth - 24),
                            modalX + 12, y + 3, ParchmentUi.BAD);
                } else {
                    String cost = tr("gui.solslevelingsystem.modal.respec.cost",
                            NUMBER.format(quote.getRawVanillaXpCost()));
                    LegacyGui.draw(font, matrices, cost, modalX + 12, y + 3, ParchmentUi.WARNING);
                }
            } else {
                LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.modal.allocation.free"),
                        modalX + 12, y + 4, ParchmentUi.GOOD);
            }
        }

        int buttonY = modalY + modalHeight - 27;
        int buttonWidth = 74;
        int cancelX = modalX + modalWidth / 2 - buttonWidth - 4;
        int confirmX = modalX + modalWidth / 2 + 4;
        drawModalButton(matrices, cancelX, buttonY, buttonWidth, 18,
                tr("gui.solslevelingsystem.button.cancel"), true, false,
                mouseX, mouseY, new Runnable() {
                    @Override
                    public void run() {
                        modal = Modal.NONE;
                        submitting = false;
                        focusIndex = -1;
                    }
                });
        // While waiting, only cancel is shown. Cancel is always enabled and clears submitting, so
        // the user can back out of a quote that never arrives.
        if (modal != Modal.WAITING_QUOTE) {
            drawModalButton(matrices, confirmX, buttonY, buttonWidth, 18,
                    tr("gui.solslevelingsystem.button.confirm"), confirmEnabled && !submitting,
                    destructiveTitle, mouseX, mouseY, new Runnable() {
                        @Override
                        public void run() {
                            executeConfirmation();
                        }
                    });
        }
    }

    private void drawModalButton(GuiGraphics matrices, int x, int y, int width, int height, String label,
                                 boolean enabled, boolean danger, int mouseX, int mouseY, Runnable action) {
        boolean hovered = enabled && contains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.button(matrices, x, y, width, height, hovered, enabled, danger);
        String fitted = TextFitter.fit(font, label, Math.max(1, width - 4));
        LegacyGui.draw(font, matrices, fitted, x + (width - font.width(fitted)) / 2, y + 5,
                enabled ? ParchmentUi.TEXT : 0xFF596869);
        addRegion(x, y, width, height, enabled, action);
    }

    /**
     * The flag check stops a double click from sending twice. Mastery modals close at once.
     * Allocation and respec modals stay open with submitting set, and here only a failed send
     * closes them.
     */
    private void executeConfirmation() {
        if (submitting) {
            return;
        }
        submitting = true;
        boolean sent;
        if (modal == Modal.MASTERY_PICK_CONFIRM) {
            sent = ClientPacketBridge.changeVitalityPassive(modalMasteryNodeId,
                    VitalityPassiveAction.SELECT, currentSnapshot().getRevision());
            if (sent) {
                ClientUiSounds.passiveChange(VitalityPassiveAction.SELECT);
            }
            modal = Modal.NONE;
        } else if (modal == Modal.MASTERY_RESET_CONFIRM) {
            sent = ClientPacketBridge.changeVitalityPassive(modalMasteryResetId,
                    VitalityPassiveAction.RESET_MASTERY, currentSnapshot().getRevision());
            if (sent) {
                ClientUiSounds.passiveChange(VitalityPassiveAction.RESET_MASTERY);
            }
            modal = Modal.NONE;
        } else if (modal == Modal.ALLOCATION_CONFIRM) {
            sent = ClientPacketBridge.commitAllocation(currentSnapshot().getRevision(), allocationTarget());
        } else {
            ClientLevelingState.RespecQuote quote = ClientLevelingState.getRespecQuote();
            sent = quote != null && !quote.isExpired(System.currentTimeMillis())
                    && ClientPacketBridge.confirmRespec(quote.getNonce(), quote.getRevision());
        }
        if (!sent) {
            submitting = false;
            modal = Modal.NONE;
        }
    }

    private void adjust(String id, int delta) {
        if (isReadOnlyView() || submitting) {
            return;
        }
        int current = value(id);
        // Steps by exactly one rank whatever the size of delta, and only in its sign's direction.
        if (delta < 0 && canDecrease(id)) {
            preview.put(id, current - 1);
        } else if (delta > 0 && canIncrease(id)) {
            preview.put(id, current + 1);
        }
    }

    private boolean canDecrease(String id) {
        return !isReadOnlyView() && !submitting && value(id) > 0;
    }

    private boolean canIncrease(String id) {
        // Stops at zero, so stepping up one rank at a time can never take the projection below
        // zero on its own.
        if (isReadOnlyView() || submitting || projectedAvailable() <= 0) {
            return false;
        }
        // The per-branch cap comes from the snapshot, with the aptitude category cap passed along.
        int cap = branchCap(id);
        return value(id) < cap;
    }

    private int branchCap(String id) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        return snapshot.getAllocationCap(id, snapshot.getAptitudeCategoryCap());
    }

    /**
     * Net spend of the preview against the server's free points. For example, 3 available,
     * committed total 10 and preview total 12 gives 1. Lowering the preview to 8 gives 5. The
     * result goes negative only if the snapshot's available points drop below a pending spend.
     */
    private int projectedAvailable() {
        ClientProgressSnapshot snapshot = currentSnapshot();
        return snapshot.getAvailableAptitudePoints()
                - (previewTotal() - recognizedCommittedTotal());
    }

    private int previewTotal() {
        int total = 0;
        for (String id : ALLOCATION_IDS) {
            total += value(id);
        }
        return total;
    }

    private int recognizedCommittedTotal() {
        int total = 0;
        for (String id : ALLOCATION_IDS) {
            total += committed(id);
        }
        return total;
    }

    private boolean previewChanged() {
        for (String id : ALLOCATION_IDS) {
            if (value(id) != committed(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single lowered branch turns the whole change into a respec, even when other branches rise.
     * This switches the label, the danger styling and the quote path.
     */
    private boolean hasRefunds() {
        for (String id : ALLOCATION_IDS) {
            if (value(id) < committed(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A branch missing from the preview reads as 0, and negative entries are clamped to 0. All
     * totals and comparisons go through this value.
     */
    private int value(String id) {
        Integer value = preview.get(id);
        return value == null ? 0 : Math.max(0, value);
    }

    private int committed(String id) {
        return currentSnapshot().getAllocation(id);
    }
}
