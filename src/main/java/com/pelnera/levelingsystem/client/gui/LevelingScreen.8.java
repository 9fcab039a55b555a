package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.text.MasteryPassiveText;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LevelingScreen extends Screen {
    // Important numbers are highlighted consistently across client tooltips.
    private static final Pattern IMPORTANT_NUMBER = Pattern.compile(
            "[+-]?\\d[\\d,]*(?:\\.\\d+)?(?:%|s)?");
    /**
     * The \b at both ends keeps "Slowness I" from matching inside "Slowness II".
     */
    private static final Pattern RICH_WARNING = Pattern.compile(
            "\\b(?:Limit Crash|Bad Luck|Slowness II|Slowness I|Weakness I"
                    + "|No death save|Luck passives disabled|Mining Fatigue)\\b");
    // "Lv."-forms highlight as one token so the level range reads clean.
    private static final Pattern RICH_NUMBER = Pattern.compile(
            "\\bLv\\.\\s*\\d+(?:-\\d+|\\+)?|(?<![\\w])[+-]?\\d[\\d,]*(?:\\.\\d+)?"
                    + "(?:%|s|-second|-minute|-block)?(?!v\\d)(?:\\s+blocks?)?");

    private int frameWidth;
    private final List<Component> hoverLines = new ArrayList<>();

    /**
     * Four 1 px edges drawn inside the box. The corners are filled twice.
     */
    private static void drawBoxOutline(GuiGraphics matrices, int x, int y, int width, int height, int color) {
        ParchmentUi.fill(matrices, x, y, x + width, y + 1, color);
        ParchmentUi.fill(matrices, x, y + height - 1, x + width, y + height, color);
        ParchmentUi.fill(matrices, x, y, x + 1, y + height, color);
        ParchmentUi.fill(matrices, x + width - 1, y, x + width, y + height, color);
    }

    private int renderMasteryPassiveFallback(GuiGraphics matrices,
                                             List<ClientProgressSnapshot.PassiveView> passives,
                                             int x,
                                             int y,
                                             int width,
                                             int mouseX,
                                             int mouseY) {
        // Card width is half the usable width, clamped to 112..148. For example, width 300 gives
        // (300 - 52) / 2 = 124.
        int cardWidth = Math.min(148, Math.max(112, (width - 52) / 2));
        int cardHeight = 24;
        int leftX = x + 14;
        int rightX = x + width - 14 - cardWidth;
        int nodeTop = y + 18;
        for (int index = 0; index < passives.size(); index++) {
            // Even indices go in the left column and odd ones in the right, with 32 px between
            // rows.
            int nodeX = index % 2 == 0 ? leftX : rightX;
            int nodeY = nodeTop + (index / 2) * 32;
            renderMasteryTreeCard(matrices, passives.get(index), nodeX, nodeY, cardWidth, cardHeight, mouseX, mouseY);
        }
        // Returns the y below the last row, which is rows = ceil(n / 2). With 5 passives that is
        // nodeTop + 3 * 32 = nodeTop + 96, and with none it is nodeTop.
        return nodeTop + ((passives.size() + 1) / 2) * 32;
    }

    private void renderMasteryTreeCard(GuiGraphics matrices,
                                       ClientProgressSnapshot.PassiveView passive,
                                       int x,
                                       int y,
                                       int width,
                                       int height,
                                       int mouseX,
                                       int mouseY) {
        boolean hovered = bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, passive.isUnlocked());
        ParchmentUi.requirementOutline(matrices, x, y, width, height, passive.isUnlocked());
        if (passive.isEnabled()) {
            PixelAtlas.masteryIcon(matrices, PixelAtlas.masteryIconFor(passive.getId()), x + 4, y + 4, 16);
            if (passive.isUnlocked()) {
                ParchmentUi.fill(matrices, x + width - 8, y + 4, x + width - 4, y + 8,
                        passive.isActive() ? 0xFF55C878 : 0xFF78484A);
            }
        } else {
            PixelAtlas.icon(matrices, PixelAtlas.Icon.PASSIVE_WARNING, x + 3, y + 3, 18);
        }
        // The name starts at x + 24 after the 16 px icon, and 3 px are kept clear on the right.
        String name = TextFitter.fit(font, passive.getName(), width - 27);
        LegacyGui.draw(font, matrices, name, x + 24, y + 3, passive.isUnlocked() ? ParchmentUi.TEXT : ParchmentUi.TEXT_DIM);
        String required = tr("gui.solslevelingsystem.level.required_short", passive.getRequiredLevel());
        LegacyGui.draw(font, matrices, required, x + 24, y + 13, passive.isUnlocked() ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);
        if (hovered) {
            appendPassiveTooltip(passive);
        }
        // Every card registers a region. This flag carries whether it is unlocked, enabled and the
        // snapshot is not read-only.
        boolean toggleable = passive.isUnlocked() && passive.isEnabled() && !currentSnapshot().isReadOnly();
        addBodyRegion(x, y, width, height, toggleable,
                () -> sendVitalityAction(passive.getId(), VitalityPassiveAction.TOGGLE));
    }

    // Reorders a mastery's passives into display order. Unlisted entries keep
    // list order at the end.
    private static List<ClientProgressSnapshot.PassiveView> masteryDependencyOrder(
            String masteryId, List<ClientProgressSnapshot.PassiveView> passives) {
        // Each mastery uses a fixed permutation of indices 0 to 5. Indices past the list size are
        // skipped, so shorter lists still work.
        int[] order;
        if ("solslevelingsystem:str".equals(masteryId)) {
            order = new int[]{0, 4, 1, 2, 3, 5};
        } else if ("solslevelingsystem:weapon".equals(masteryId)) {
            order = new int[]{0, 3, 1, 4, 2, 5};
        } else {
            order = new int[]{1, 3, 0, 2, 4, 5};
        }
        List<ClientProgressSnapshot.PassiveView> result = new ArrayList<>();
        // This marks the entries already placed so the second pass appends only the remaining
        // ones, in their original order.
        boolean[] used = new boolean[passives.size()];
        for (int index : order) {
            if (index >= 0 && index < passives.size()) {
                result.add(passives.get(index));
                used[index] = true;
            }
        }
        for (int index = 0; index < passives.size(); index++) {
            if (!used[index]) {
                result.add(passives.get(index));
            }
        }
        return result;
    }

    private static void drawHorizontalTreeArrow(GuiGraphics matrices,
                                                int fromX,
                                                int toX,
                                                int centerY,
                                                boolean unlocked) {
        int color = unlocked ? ParchmentUi.GOLD_DARK : 0xFF3D5355;
        // A target at or left of the start draws nothing. The head is an 8 px square ending at
        // toX.
        if (toX <= fromX) {
            return;
        }
        ParchmentUi.fill(matrices, fromX, centerY - 1, toX, centerY + 1, color);
        ParchmentUi.fill(matrices, toX - 4, centerY - 4, toX, centerY + 4, color);
    }

    private static void drawVerticalTreeArrow(GuiGraphics matrices,
                                              int centerX,
                                              int fromY,
                                              int toY,
                                              boolean unlocked) {
        int color = unlocked ? ParchmentUi.GOLD_DARK : 0xFF3D5355;
        // The same rule applies vertically: no arrow unless toY is below fromY.
        if (toY <= fromY) {
            return;
        }
        ParchmentUi.fill(matrices, centerX - 1, fromY, centerX + 1, toY, color);
        ParchmentUi.fill(matrices, centerX - 4, toY - 4, centerX + 4, toY, color);
    }

    private void appendMasteryTooltip(String masteryId, ClientProgressSnapshot.MasteryView mastery) {
        tooltipLine(tr("gui.solslevelingsystem.mastery.named", masteryName(masteryId)),
                ChatFormatting.GOLD, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.level",
                mastery.getLevel(), mastery.getCap()), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.mastery.exp",
                formatTenths(mastery.getExpTenths()), formatTenths(mastery.getRequiredTenths())),
                ChatFormatting.WHITE, ChatFormatting.AQUA, false);
        tooltipDivider();
        tooltipSection(tr("gui.solslevelingsystem.mastery.current_bonuses"));
        // Text from the snapshot takes precedence. An empty string falls back to the local default
        // for this mastery.
        String bonus = mastery.getCurrentBonus().isEmpty()
                ? defaultMasteryBonus(masteryId, mastery.getLevel(), mastery.getCap())
                : mastery.getCurrentBonus();
        tooltipWrappedHighlightedNumbers(bonus, ChatFormatting.WHITE, ChatFormatting.GREEN);
        tooltipSection(tr("gui.solslevelingsystem.mastery.how_to_earn"));
        String earning = mastery.getEarningRule().isEmpty()
                ? defaultEarningRule(masteryId)
                : mastery.getEarningRule();
        tooltipWrapped(earning, ChatFormatting.WHITE);
        ClientProgressSnapshot.RecentGain latest = mastery.getLatestGain();
        if (latest != null) {
            // The recent-gain line appears only when the mastery has a latest gain.
            tooltipHighlightedNumbers(
                    tr("gui.solslevelingsystem.mastery.recent.label")
                            + latest.getSource() + " "
                            + signedTenths(latest.getAmountTenths()) + " EXP",
                    ChatFormatting.WHITE, ChatFormatting.GREEN, false);
        }
        tooltipSection(tr("gui.solslevelingsystem.mastery.next.short"));
        String next = mastery.getNextPassive().isEmpty()
                ? nextDefaultPassive(masteryId, mastery.getLevel(), mastery.getCap())
                : mastery.getNextPassive();
        tooltipWrappedHighlightedNumbers(next, ChatFormatting.LIGHT_PURPLE, ChatFormatting.AQUA);
        tooltipDivider();
        tooltipLine(tr("gui.solslevelingsystem.card.click_tree"), ChatFormatting.YELLOW);
    }

    private void appendPassiveTooltip(ClientProgressSnapshot.PassiveView passive) {
        tooltipLine(tr("gui.solslevelingsystem.passive.named", passive.getName()),
                ChatFormatting.GREEN, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.passive.mastery_level",
                passive.getRequiredLevel()), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipDivider();
        String brief = MasteryPassiveText.brief(passive.getId());
        // The short description is preferred. An empty one falls back to the passive's effect
        // text.
        tooltipWrappedRich(brief.isEmpty() ? passive.getEffect() : brief,
                ChatFormatting.WHITE, ChatFormatting.GREEN);
        PassiveDefinition def = PassiveCatalog.byId(passive.getId());
        ClientProgressSnapshot snapshot = currentSnapshot();
        boolean isChoice = def != null && def.isChoice();
        boolean isCapstone = def != null && def.getSlot() == PassiveDefinition.Slot.CAPSTONE;
        // isChoice is false whenever def is null, so def is never dereferenced when null.
        boolean rowChosen = isChoice && snapshot.hasMasteryRowChoice(def.getMasteryId(), def.getRow());
        boolean isSelected = isChoice && snapshot.isMasteryOptionSelected(passive.getId());
        // -1 means not a choice passive. It is only compared when isChoice holds.
        int nextRow = isChoice ? snapshot.nextSelectableMasteryRow(def.getMasteryId()) : -1;
        // The row is unpicked and is not the next row open for selection, so an earlier tier must
        // be chosen first.
        boolean prevTierMissing = isChoice && !rowChosen && def.getRow() != nextRow;
        boolean capstoneBlocked = isCapstone && !snapshot.allMasteryRowsChosen(def.getMasteryId());
        tooltipSpacer();
        // Branch order sets which state is shown: disabled, then locked, then capstone blocked,
        // then missing tier, then pick, then locked out, then toggle.
        if (!passive.isEnabled()) {
            tooltipLine(tr("gui.solslevelingsystem.passive.state.disabled"), ChatFormatting.RED);
        } else if (!passive.isUnlocked()) {
            tooltipLine(tr("gui.solslevelingsystem.passive.state.locked"), ChatFormatting.RED);
            tooltipWrappedHighlightedNumbers(tr(
                    "gui.solslevelingsystem.passive.requirement.full_mastery",
                    masteryName(passive.getMasteryId()), passive.getRequiredLevel()),
                    ChatFormatting.GRAY, ChatFormatting.AQUA);
        } else if (capstoneBlocked) {
            tooltipLine(tr("gui.solslevelingsystem.mastery.tooltip.awakening_blocked"),
                    ChatFormatting.GOLD);
        } else if (prevTierMissing) {
            // The previous tier is taken as 5 levels lower, with a floor of 5. For example,
            // required 15 shows 10, and required 5 shows 5.
            int prevLv = Math.max(5, passive.getRequiredLevel() - 5);
            tooltipLine(tr("gui.solslevelingsystem.mastery.tooltip.prev_tier_required", prevLv),
                    ChatFormatting.GOLD);
        } else if (isChoice && !rowChosen) {
            tooltipLine(tr("gui.solslevelingsystem.mastery.tooltip.pick_action"), ChatFormatting.AQUA);
            tooltipWrapped(tr("gui.solslevelingsystem.mastery.tooltip.pick_rule"), ChatFormatting.GRAY);
        } else if (isChoice && !isSelected) {
            tooltipLine(tr("gui.solslevelingsystem.mastery.tooltip.locked_out"), ChatFormatting.RED);
            tooltipWrapped(tr("gui.solslevelingsystem.mastery.tooltip.reset_hint"), ChatFormatting.GRAY);
        } else {
            tooltipLine(tr("gui.solslevelingsystem.passive.toggle.mastery"), ChatFormatting.AQUA);
            tooltipLine(tr(passive.isActive() ? "gui.solslevelingsystem.passive.state.active"
                    : "gui.solslevelingsystem.passive.state.inactive"),
                    passive.isActive() ? ChatFormatting.GREEN : ChatFormatting.GOLD);
            // Cooldown status is shown only for an active passive in an editable snapshot.
            if (passive.isActive() && !snapshot.isReadOnly()
                    && hasMasteryCooldownStatus(passive.getId())) {
                appendGenericCooldownStatus(passive.getId());
            }
        }

        if (hasShiftDown()) {
            tooltipDivider();
            tooltipSection(tr("gui.solslevelingsystem.passive.mechanics.mastery"));
            tooltipWrappedRich(MasteryPassiveText.detailOrFallback(passive.getId(), passive.getEffect()),
                    ChatFormatting.GRAY, ChatFormatting.AQUA);
        } else {
            tooltipLine(tr("gui.solslevelingsystem.passive.hold_shift"),
                    ChatFormatting.YELLOW, ChatFormatting.ITALIC);
        }
    }

    private void tooltipLine(String text, ChatFormatting... formatting) {
        // Null text becomes an empty line so the line count stays consistent.
        MutableComponent line = Component.literal(text == null ? "" : text);
        if (formatting != null && formatting.length > 0) {
            line.withStyle(formatting);
        }
        hoverLines.add(line);
    }

    private void tooltipDivider() {
        tooltipLine("-", ChatFormatting.DARK_GRAY);
    }

    private void tooltipSection(String text) {
        tooltipLine(text, ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private void tooltipSpacer() {
        // Adds a blank line unless the last line is already blank, so spacers never stack. An
        // empty tooltip still gets one.
        if (hoverLines.isEmpty() || !hoverLines.get(hoverLines.size() - 1).getString().isEmpty()) {
            tooltipLine("");
        }
    }

    private void tooltipHighlightedNumbers(String text,
                                           ChatFormatting textColor,
                                           ChatFormatting numberColor,
                                           boolean bold) {
        String value = text == null ? "" : text;
        Matcher matcher = IMPORTANT_NUMBER.matcher(value);
        MutableComponent line = Component.literal("");
        int start = 0;
        while (matcher.find()) {
            if (matcher.start() > start) {
                MutableComponent plain = Component.literal(value.substring(start, matcher.start()));
                plain.withStyle(textColor);
                if (bold) {
                    plain.withStyle(ChatFormatting.BOLD);
                }
                line.append(plain);
            }
            MutableComponent number = Component.literal(matcher.group());
            number.withStyle(numberColor);
            if (bold) {
                number.withStyle(ChatFormatting.BOLD);
            }
            line.append(number);
            start = matcher.end();
        }
        // Empty input still appends one styled empty segment, so the tooltip gains a blank line
        // instead of nothing.
        if (start < value.length() || value.isEmpty()) {
            MutableComponent plain = Component.literal(value.substring(start));
            plain.withStyle(textColor);
            if (bold) {
                plain.withStyle(ChatFormatting.BOLD);
            }
            line.append(plain);
        }
        hoverLines.add(line);
    }

    private void tooltipWrappedHighlightedNumbers(String text,
                                                  ChatFormatting textColor,
                                                  ChatFormatting numberColor) {
        // Wrap width is frameWidth - 32, clamped to 150..290. For example, frameWidth 400 gives
        // 290 and frameWidth 160 gives 150.
        for (String line : TextFitter.wrap(font, text,
                Math.min(290, Math.max(150, frameWidth - 32)))) {
            tooltipHighlightedNumbers(line, textColor, numberColor, false);
        }
    }

    // Renders rich text: wrapped at the same width as plain text, character
    // coloring from precomputed spans (conditions yellow, mechanics gold,
    // warnings red, numbers in the number color, the rest in the text color).
    private void tooltipWrappedRich(String text, ChatFormatting textColor,
                                    ChatFormatting numberColor) {
        String value = text == null ? "" : text;
        // Unlike the plain wrappers, empty rich text adds no line at all.
        if (value.isEmpty()) {
            return;
        }
        ChatFormatting[] colors = computeRichColors(value, textColor, numberColor);
        int cursor = 0;
        for (String line : TextFitter.wrap(font, value,
                Math.min(290, Math.max(150, frameWidth - 32)))) {
            if (line.isEmpty()) {
                tooltipLine("", textColor);
                continue;
            }
            // Each wrapped line is located in the original text so it can reuse the per-character
            // colors. Searching from the cursor means a repeated line maps to its next occurrence,
            // not the first one.
            int idx = value.indexOf(line, cursor);
            // If the wrapper changed the text so the line is no longer a verbatim substring, fall
            // back to highlighting numbers only.
            if (idx < 0) {
                tooltipHighlightedNumbers(line, textColor, numberColor, false);
                continue;
            }
            MutableComponent comp = Component.literal("");
            int runStart = 0;
            ChatFormatting runColor = colors[idx];
            // Neighbouring characters of the same color are merged into one component. Index 0
            // seeds the first run, and the check above guarantees the line is not empty.
            for (int i = 1; i < line.length(); i++) {
                ChatFormatting c = colors[idx + i];
                if (c != runColor) {
                    comp.append(Component.literal(line.substring(runStart, i))
                            .withStyle(runColor));
                    runStart = i;
                    runColor = c;
                }
            }
            comp.append(Component.literal(line.substring(runStart)).withStyle(runColor));
            hoverLines.add(comp);
            // Advancing past this line keeps the next search from matching the same region again.
            cursor = idx + line.length();
        }
    }

    private static ChatFormatting[] computeRichColors(String value, ChatFormatting textColor,
                                                      ChatFormatting numberColor) {
        ChatFormatting[] colors = new ChatFormatting[value.length()];
        java.util.Arrays.fill(colors, textColor);
        // Order matters because each pattern overwrites the ones before it. Numbers win over
        // warnings, warnings over mechanics, and mechanics over conditions.
        applyColorPattern(value, RICH_CONDITION, ChatFormatting.YELLOW, colors);
        applyColorPattern(value, RICH_MECHANIC, ChatFormatting.GOLD, colors);
        applyColorPattern(value, RICH_WARNING, ChatFormatting.RED, colors);
        applyColorPattern(value, RICH_NUMBER, numberColor, colors);
        return colors;
    }

    private static void applyColorPattern(String value, Pattern pattern,
                                          ChatFormatting color, ChatFormatting[] colors) {
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            java.util.Arrays.fill(colors, matcher.start(), matcher.end(), color);
        }
    }

    private void tooltipWrapped(String text, ChatFormatting... formatting) {
        for (String line : TextFitter.wrap(font, text,
                Math.min(290, Math.max(150, frameWidth - 32)))) {
            tooltipLine(line, formatting);
        }
    }

    private void tooltipEntry(String label, String value, ChatFormatting valueColor) {
        MutableComponent line = Component.literal(label);
        line.withStyle(ChatFormatting.GRAY);
        String safeValue = value == null ? "" : value;
        Matcher matcher = IMPORTANT_NUMBER.matcher(safeValue);
        // With no number present, the whole value takes valueColor. Otherwise only the numbers do
        // and the text between them is white.
        if (!matcher.find()) {
            MutableComponent valueText = Component.literal(safeValue);
            valueText.withStyle(valueColor);
            line.append(valueText);
            hoverLines.add(line);
            return;
        }

        int start = 0;
        // do/while because the first match was already consumed by the check above.
        do {
            if (matcher.start() > start) {
                MutableComponent plain = Component.literal(
                        safeValue.substring(start, matcher.start()));
                plain.withStyle(ChatFormatting.WHITE);
                line.append(plain);
            }
            MutableComponent number = Component.literal(matcher.group());
            number.withStyle(valueColor);
            line.append(number);
            start = matcher.end();
        } while (matcher.find());

        if (start < safeValue.length()) {
            MutableComponent plain = Component.literal(
                    safeValue.substring(start));
            plain.withStyle(ChatFormatting.WHITE);
            line.append(plain);
        }
        hoverLines.add(line);
    }

    // Draws up to maxLines wrapped lines, ending the last one with "..." when text is cut off.
    private void drawWrappedLines(GuiGraphics matrices,
                                  String text,
                                  int x,
                                  int y,
                                  int width,
                                  int maxLines,
                                  int color) {
        if (maxLines <= 0) {
            return;
        }
        List<String> lines = TextFitter.wrap(font, text, width);
        int shown = Math.min(maxLines, lines.size());
        for (int index = 0; index < shown; index++) {
            String line = lines.get(index);
            // Only the last visible line is ellipsized, and only when more lines were cut off. fit
            // trims it back to the width.
            if (index == shown - 1 && lines.size() > shown) {
                line = TextFitter.fit(font, line + "...", width);
            }
            // Lines are spaced 11 px apart.
            LegacyGui.draw(font, matrices, line, x, y + index * 11, color);
        }
    }

}
