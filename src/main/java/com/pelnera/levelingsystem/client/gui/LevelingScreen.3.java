package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.input.ClientPacketBridge;
import com.pelnera.levelingsystem.client.input.ClientUiSounds;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.state.ClientTurningPointState;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class LevelingScreen extends Screen
{
    /**
     * While true, the upgrade, downgrade and toggle controls are disabled and sendVitalityAction
     * does nothing.
     */
    private boolean submitting;
    private String inlineMessage = "";
    private long inlineMessageUntil;
    /**
     * The passive id, action and time of the first click of a pending double-click confirmation.
     */
    private String pendingPassiveClickId = "";
    private VitalityPassiveAction pendingPassiveClickAction;
    private long pendingPassiveClickAt;

    private int renderAptitudePassiveTree(GuiGraphics matrices, String aptitudeId, int x, int y, int width,
                                          int mouseX, int mouseY)
    {
        LegacyGui.draw(font, matrices, tr(aptitudePassiveTreeTitleKey(aptitudeId)), x + 2, y, ParchmentUi.IRON);
        String hint = tr("gui.solslevelingsystem.tree.hover_hint");
        LegacyGui.draw(font, matrices, hint, x + width - 2 - font.width(hint), y, ParchmentUi.TEXT_DIM);

        final List<String> passiveIds = aptitudePassiveIds(aptitudeId);
        final int count = passiveIds.size();
        final int nodeTop = y + 49;
        final int nodeSize = 36;
        // The passive list must not be empty, or this division by count throws
        // ArithmeticException.
        final int cellWidth = width / count;
        for (int index = 0; index < count; index++)
        {
            final String id = passiveIds.get(index);
            final int level = currentSnapshot().getAptitudePassiveLevel(id);
            final int maximum = aptitudePassiveMaxLevel(aptitudeId, id);
            final boolean enabled = currentSnapshot().isAptitudePassiveEnabled(id);
            final boolean canUpgrade = canUpgradeAptitudePassive(aptitudeId, id, level);
            final boolean canDowngrade = canDowngradeAptitudePassive(level);
            // Once a passive is maxed, this shows the requirements of the maximum level instead of
            // a level that does not exist. Example: at level 3 of 3, the target is 3.
            final int requirementLevel = Math.min(maximum, level + 1);
            final boolean playerRequirementMet = currentSnapshot().getPlayerLevel()
                    >= passiveRequiredPlayerLevel(aptitudeId, id, requirementLevel);
            final boolean aptitudeRequirementMet = committed(aptitudeId)
                    >= passiveRequiredAptitudeRank(aptitudeId, id, requirementLevel);
            final boolean unlockRequirementsMet = playerRequirementMet && aptitudeRequirementMet;
            // This is the centre of cell index. Multiplying by width before dividing by count
            // stops rounding error from growing across cells. Example: width 300, count 3, index 1
            // gives x + 100 + 50.
            final int centerX = x + index * width / count + (index == count - 1 ? width / count / 2 : width / count / 2);
            final int nodeX = centerX - nodeSize / 2;
            final boolean hovered = bodyContains(nodeX, nodeTop, nodeSize, nodeSize, mouseX, mouseY);

            drawAptitudePassiveRequirement(matrices, centerX, y + 14, aptitudeId, id, requirementLevel, level >= maximum,
                    playerRequirementMet, aptitudeRequirementMet);
            if (index > 0)
            {
                final int previousCenter = x + (index - 1) * width / count + width / count / 2;
                // The connector runs from 3 px past the previous node's edge to 3 px before this
                // node's edge, 3 px tall around the node centre line.
                ParchmentUi.fill(matrices, previousCenter + nodeSize / 2 + 3, nodeTop + nodeSize / 2 - 1,
                        centerX - nodeSize / 2 - 3, nodeTop + nodeSize / 2 + 2, ParchmentUi.GOLD_DARK);
                // Painted over the gold link, so a link leading into an unlearned node looks
                // dimmed. The order of the two fills matters.
                if (level <= 0)
                {
                    ParchmentUi.fill(matrices, previousCenter + nodeSize / 2 + 3, nodeTop + nodeSize / 2 - 1,
                            centerX - nodeSize / 2 - 3, nodeTop + nodeSize / 2 + 2, 0xFF3D5355);
                }
            }

            ParchmentUi.panel(matrices, nodeX, nodeTop, nodeSize, nodeSize, hovered, level > 0);
            ParchmentUi.requirementOutline(matrices, nodeX, nodeTop, nodeSize, nodeSize, unlockRequirementsMet);
            PixelAtlas.icon(matrices, aptitudePassiveIcon(aptitudeId, id), nodeX + 6, nodeTop + 6, 24);
            // The dimming overlay is drawn after the icon but before the lock, so the lock stays
            // at full brightness.
            if (level <= 0) ParchmentUi.fill(matrices, nodeX + 4, nodeTop + 4, nodeX + nodeSize - 4,
                    nodeTop + nodeSize - 4, 0x70000000);
            ParchmentUi.requirementLock(matrices, nodeX + 23, nodeTop + 22, unlockRequirementsMet);
            // Upgrade and downgrade both go through the double-click confirmation, and each is
            // only active when its can-check passes.
            addBodyRegion(nodeX, nodeTop, nodeSize, nodeSize, canUpgrade,
                    () -> handleVitalityDoubleClick(aptitudeId, id, VitalityPassiveAction.UPGRADE),
                    canDowngrade, () -> handleVitalityDoubleClick(aptitudeId, id, VitalityPassiveAction.DOWNGRADE));

            final String name = TextFitter.fit(font, aptitudePassiveName(id), Math.max(24, cellWidth - 4));
            LegacyGui.draw(font, matrices, name, centerX - font.width(name) / 2, nodeTop + 42,
                    level > 0 ? ParchmentUi.TEXT : ParchmentUi.TEXT_DIM);
            final String levelText = tr("gui.solslevelingsystem.level.node", level, maximum);
            LegacyGui.draw(font, matrices, levelText, centerX - font.width(levelText) / 2, nodeTop + 54,
                    level > 0 ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);

            // The toggle only appears for toggleable passives that have at least one level. Unlike
            // upgrade and downgrade, it sends at once with no confirmation, and it does not check
            // isPassivesEnabled.
            if (isAptitudePassiveToggleable(aptitudeId, id) && level > 0)
            {
                final boolean currentEnabled = enabled;
                final int toggleWidth = 34;
                final int toggleX = centerX - toggleWidth / 2;
                final int toggleY = nodeTop + 67;
                final boolean canToggle = !isReadOnlyView() && !submitting;
                final boolean toggleHovered = canToggle && bodyContains(toggleX, toggleY, toggleWidth, 13, mouseX, mouseY);
                ParchmentUi.button(matrices, toggleX, toggleY, toggleWidth, 13, toggleHovered, canToggle, false);
                final String toggle = tr(currentEnabled ? "gui.solslevelingsystem.vitality.on"
                        : "gui.solslevelingsystem.vitality.off");
                LegacyGui.draw(font, matrices, toggle, toggleX + (toggleWidth - font.width(toggle)) / 2, toggleY + 3,
                        currentEnabled ? ParchmentUi.GOOD : ParchmentUi.WARNING);
                addBodyRegion(toggleX, toggleY, toggleWidth, 13, canToggle,
                        () -> sendVitalityAction(id, VitalityPassiveAction.TOGGLE));
            }
            if (hovered) appendAptitudePassiveTooltip(aptitudeId, id, level, enabled, canUpgrade, canDowngrade);
        }
        // This is the bottom of the tree, below the toggle row (67 + 13) plus a margin.
        return nodeTop + 84;
    }

    private void drawAptitudePassiveRequirement(GuiGraphics matrices, int centerX, int y, String aptitudeId, String id,
                                                int targetLevel, boolean maxed, boolean playerRequirementMet,
                                                boolean aptitudeRequirementMet)
    {
        final String unlock = tr(maxed ? "gui.solslevelingsystem.passive.requirement.maxed"
                : "gui.solslevelingsystem.passive.requirement.next_level", targetLevel);
        final String player = tr("gui.solslevelingsystem.vitality.unlock_player",
                passiveRequiredPlayerLevel(aptitudeId, id, targetLevel));
        final String aptitude = tr(aptitudePassiveUnlockRankKey(aptitudeId),
                passiveRequiredAptitudeRank(aptitudeId, id, targetLevel));
        LegacyGui.draw(font, matrices, unlock, centerX - font.width(unlock) / 2, y,
                maxed ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);
        LegacyGui.draw(font, matrices, player, centerX - font.width(player) / 2, y + 10,
                playerRequirementMet ? ParchmentUi.GOOD : ParchmentUi.BAD);
        LegacyGui.draw(font, matrices, aptitude, centerX - font.width(aptitude) / 2, y + 20,
                aptitudeRequirementMet ? ParchmentUi.GOOD : ParchmentUi.BAD);
    }

    /**
     * The next level must exist, and both the aptitude rank and the player level must meet that
     * level's requirements.
     */
    private boolean canUpgradeAptitudePassive(String aptitudeId, String id, int level)
    {
        final int next = level + 1;
        return !isReadOnlyView() && !submitting && currentSnapshot().isPassivesEnabled()
                && next <= aptitudePassiveMaxLevel(aptitudeId, id)
                && committed(aptitudeId) >= passiveRequiredAptitudeRank(aptitudeId, id, next)
                && currentSnapshot().getPlayerLevel() >= passiveRequiredPlayerLevel(aptitudeId, id, next);
    }

    private boolean canDowngradeAptitudePassive(int level)
    {
        return !isReadOnlyView() && !submitting && currentSnapshot().isPassivesEnabled() && level > 0;
    }

    /**
     * The submitting flag is set before sending, so a repeated call cannot send twice. It is
     * cleared only when the send fails. After a successful send it stays set, and every upgrade,
     * downgrade and toggle control on this screen stays disabled until something else clears it.
     */
    private void sendVitalityAction(String id, VitalityPassiveAction action)
    {
        if (submitting) return;
        submitting = true;
        // The request carries the revision of the snapshot the screen was drawn from.
        if (!ClientPacketBridge.changeVitalityPassive(id, action, currentSnapshot().getRevision()))
        {
            submitting = false;
        }
        else
        {
            ClientUiSounds.passiveChange(action);
        }
    }

    // The first click only arms the action; a matching second click within 450 ms sends it.
    private void handleVitalityDoubleClick(String aptitudeId, String id, VitalityPassiveAction action)
    {
        final long now = System.currentTimeMillis();
        final boolean confirmed = id.equals(pendingPassiveClickId) && action == pendingPassiveClickAction
                && now - pendingPassiveClickAt <= 450L;
        if (!confirmed)
        {
            pendingPassiveClickId = id;
            pendingPassiveClickAction = action;
            pendingPassiveClickAt = now;
            inlineMessage = tr(action == VitalityPassiveAction.UPGRADE
                    ? "gui.solslevelingsystem.passive.confirm_upgrade"
                    : "gui.solslevelingsystem.passive.confirm_downgrade", aptitudePassiveName(id));
            // The confirmation hint stays up for 1400 ms, longer than the 450 ms confirmation
            // window.
            inlineMessageUntil = now + 1400L;
            return;
        }
        // Clearing the pending click after a send means a third quick click arms again rather than
        // sending twice.
        pendingPassiveClickId = "";
        pendingPassiveClickAction = null;
        pendingPassiveClickAt = 0L;
        sendVitalityAction(id, action);
    }

    private void appendAptitudePassiveTooltip(String aptitudeId, String id, int level, boolean enabled,
                                              boolean canUpgrade, boolean canDowngrade)
    {
        tooltipLine(tr("gui.solslevelingsystem.passive.named", aptitudePassiveName(id)),
                ChatFormatting.GREEN, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.vitality.level", level,
                aptitudePassiveMaxLevel(aptitudeId, id)), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipDivider();
        tooltipWrappedRich(aptitudePassiveShortDescription(id), ChatFormatting.WHITE, ChatFormatting.AQUA);
        if (level > 0)
        {
            tooltipWrappedRich(tr("gui.solslevelingsystem.passive.current_effect",
                    aptitudePassiveEffect(aptitudeId, id, level)), ChatFormatting.WHITE, ChatFormatting.GREEN);
        }
        if (level < aptitudePassiveMaxLevel(aptitudeId, id))
        {
            tooltipWrappedRich(tr("gui.solslevelingsystem.passive.next_effect",
                    aptitudePassiveEffect(aptitudeId, id, level + 1)), ChatFormatting.WHITE, ChatFormatting.AQUA);
        }
        tooltipSpacer();
        if (canUpgrade) tooltipLine(tr("gui.solslevelingsystem.passive.click.upgrade"), ChatFormatting.AQUA);
        else if (level >= aptitudePassiveMaxLevel(aptitudeId, id))
        {
            tooltipLine(tr("gui.solslevelingsystem.vitality.maxed"), ChatFormatting.GOLD);
        }
        else tooltipLine(tr("gui.solslevelingsystem.passive.upgrade.locked"), ChatFormatting.DARK_GRAY);
        if (canDowngrade)
        {
            tooltipLine(tr("gui.solslevelingsystem.passive.click.downgrade"), ChatFormatting.RED);
        }
        else tooltipLine(tr("gui.solslevelingsystem.passive.downgrade.unavailable"), ChatFormatting.DARK_GRAY);
        if (isAptitudePassiveToggleable(aptitudeId, id) && level > 0)
        {
            tooltipLine(tr(enabled ? "gui.solslevelingsystem.passive.state.active"
                    : "gui.solslevelingsystem.passive.state.inactive"),
                    enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
        }
        // The last-reserves status is shown even in a read-only view. The other status lines need
        // a writable snapshot.
        if ("solslevelingsystem:vitality/last_reserves".equals(id) && level > 0) appendLastResortStatus();
        else if ("solslevelingsystem:dex/turning_point".equals(id) && level > 0 && !currentSnapshot().isReadOnly())
        {
            appendTurningPointStatus();
        }
        else if ("solslevelingsystem:luck/limit_breaker".equals(id) && level > 0 && !currentSnapshot().isReadOnly())
        {
            appendLimitBreakerStatus();
        }
        else if (level > 0 && !currentSnapshot().isReadOnly() && hasAptitudeCooldownStatus(id, level))
        {
            appendGenericCooldownStatus(id);
        }

        final int maxLevel = aptitudePassiveMaxLevel(aptitudeId, id);

        if (hasShiftDown())
        {
            tooltipDivider();
            tooltipSection(tr("gui.solslevelingsystem.passive.extra_info"));
            if (level <= 0) tooltipWrappedHighlightedNumbers(aptitudePassiveCurrentInfo(aptitudeId, id, level),
                    ChatFormatting.GRAY, ChatFormatting.DARK_GRAY);
            // The maximum-level info only appears while the passive can still be raised. Empty
            // mechanics lines are skipped.
            if (level < maxLevel)
            {
                tooltipWrappedRich(aptitudePassiveMaximumInfo(aptitudeId, id), ChatFormatting.WHITE, ChatFormatting.GREEN);
            }
            for (String mechanic : aptitudePassiveMechanicsInfo(aptitudeId, id))
            {
                if (!mechanic.isEmpty()) tooltipWrappedRich(mechanic, ChatFormatting.GRAY, ChatFormatting.AQUA);
            }
            tooltipLine(tr("gui.solslevelingsystem.passive.respec.info"), ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
            if (level < maxLevel)
            {
                tooltipDivider();
                final int next = level + 1;
                tooltipWrappedHighlightedNumbers(tr(aptitudePassiveRequirementKey(aptitudeId),
                                passiveRequiredAptitudeRank(aptitudeId, id, next),
                                passiveRequiredPlayerLevel(aptitudeId, id, next), next), ChatFormatting.WHITE,
                        canUpgrade ? ChatFormatting.GREEN : ChatFormatting.AQUA);
            }
        }
        else tooltipLine(tr("gui.solslevelingsystem.passive.hold_shift"), ChatFormatting.YELLOW, ChatFormatting.ITALIC);
    }

    private void appendLastResortStatus()
    {
        final ClientProgressSnapshot snapshot = currentSnapshot();
        // The cooldown is checked before the armed flag, so a passive that is cooling down never
        // reads as rearming.
        final long cooldown = snapshot.getLastReservesCooldownRemainingSeconds();
        if (cooldown > 0L)
        {
            tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"),
                    tr("gui.solslevelingsystem.passive.status.cooldown", formatCooldown(cooldown)),
                    ChatFormatting.RED);
        }
        else if (!snapshot.isLastReservesArmed())
        {
            tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"),
                    tr("gui.solslevelingsystem.passive.status.rearming"), ChatFormatting.GOLD);
        }
        else
        {
            tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"),
                    tr("gui.solslevelingsystem.passive.status.ready"), ChatFormatting.GREEN);
        }
    }

    private void appendTurningPointStatus()
    {
        // An active return mark takes priority over the cooldown. Only when neither is running
        // does the passive read as ready.
        final int mark = ClientTurningPointState.ownerMarkTicks();
        final int cooldown = ClientTurningPointState.ownerCooldownTicks();
        final String value = mark > 0
                ? tr("gui.solslevelingsystem.passive.status.return_mark", formatTicks(mark))
                : cooldown > 0 ? tr("gui.solslevelingsystem.passive.status.cooldown_ticks", formatTicks(cooldown))
                : tr("gui.solslevelingsystem.passive.status.ready");
        tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"), value,
                mark > 0 ? ChatFormatting.LIGHT_PURPLE
                        : cooldown > 0 ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    private void appendLimitBreakerStatus()
    {
        final ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        // The translation key is built from the mode, so every mode needs its own key. The listed
        // modes take the remaining time as an argument; the others take none.
        final String key = "gui.solslevelingsystem.passive.status.limit." + state.mode;
        final String value = "cooldown".equals(state.mode) || "crash".equals(state.mode)
                || "afterglow".equals(state.mode) || "active".equals(state.mode)
                || "offered".equals(state.mode)
                ? tr(key, formatTicks(state.remainingTicks()))
                : tr(key);
        // Ready shows green, cooldown red, and every other mode gold.
        tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"), value,
                "ready".equals(state.mode) ? ChatFormatting.GREEN
                        : "cooldown".equals(state.mode) ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Converts game ticks (20 per second, so 2 per tenth) to tenths of a second, rounding a lone
     * odd tick up, and formats them as mm:ss.t. Example: 1234 ticks gives 617 tenths, shown as
     * "01:01.7". The long arithmetic keeps ticks + 1 from overflowing at Integer.MAX_VALUE, and
     * negative input clamps to "00:00.0".
     */
    private static String formatTicks(int ticks)
    {
        final long tenths = Math.max(0L, (ticks + 1L) / 2L);
        final long minutes = tenths / 600L;
        final long seconds = tenths / 10L % 60L;
        return String.format(Locale.ROOT, "%02d:%02d.%d", minutes, seconds, tenths % 10L);
    }

    private static boolean hasAptitudeCooldownStatus(String id, int level)
    {
        // The && operators bind tighter than ||. Adaptation therefore counts only at its maximum
        // level, and flow_state only from level 5.
        return "solslevelingsystem:def/guarded".equals(id) || "solslevelingsystem:int/memory".equals(id)
                || "solslevelingsystem:luck/lucky_recovery".equals(id)
                || "solslevelingsystem:luck/overconfidence".equals(id)
                || "solslevelingsystem:def/adaptation".equals(id)
                && level >= DefensePassiveRules.maxLevel("solslevelingsystem:def/adaptation")
                || "solslevelingsystem:dex/flow_state".equals(id) && level >= 5;
    }

    private static boolean hasMasteryCooldownStatus(String id)
    {
        return "solslevelingsystem:str/haymaker".equals(id) || "solslevelingsystem:str/adrenaline".equals(id)
                || "solslevelingsystem:str/pummel".equals(id) || "solslevelingsystem:str/counter".equals(id)
                || "solslevelingsystem:str/unbreakable".equals(id)
                || "solslevelingsystem:weap/bloodthirst".equals(id)
                || "solslevelingsystem:range/point_blank_control".equals(id)
                || "solslevelingsystem:range/volley".equals(id)
                || "solslevelingsystem:range/kiting".equals(id)
                || "solslevelingsystem:range/marksman".equals(id);
    }

    private void appendGenericCooldownStatus(String passiveId)
    {
        final long remainingMillis = currentSnapshot().getPassiveCooldownRemainingMillis(passiveId);
        if (remainingMillis > 0L)
        {
            tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"),
                    tr("gui.solslevelingsystem.passive.status.cooldown", formatCooldownMillis(remainingMillis)),
                    ChatFormatting.RED);
        }
        else
        {
            tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"),
                    tr("gui.solslevelingsystem.passive.status.ready"), ChatFormatting.GREEN);
        }
    }

    /**
     * Under ten seconds the value rounds up to the next tenth and never shows below 0.1s, so a
     * nearly expired cooldown still reads as running. Example: 1234 ms gives "1.3s", 0 ms gives
     * "0.1s". From ten seconds on it rounds up to whole seconds, so 10001 ms is passed on as 11.
     */
    private static String formatCooldownMillis(long remainingMillis)
    {
        if (remainingMillis < 10_000L)
        {
            final double seconds = Math.max(0.1D, Math.ceil(remainingMillis / 100.0D) / 10.0D);
            return String.format(Locale.ROOT, "%.1fs", seconds);
        }
        return formatCooldown((remainingMillis + 999L) / 1000L);
    }

}
