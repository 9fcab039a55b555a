package com.pelnera.levelingsystem.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnera.levelingsystem.client.input.ClientPacketBridge;
import com.pelnera.levelingsystem.client.pose.ClientMeditationController;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientPreferences;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Main progress screen. It shows either the local player's own progress or a read-only view of
 * another player's progress, depending on whether an inspection target is set.
 */
public final class LevelingScreen extends Screen {

    private enum Tab {
        OVERVIEW("gui.solslevelingsystem.tab.overview"),
        APTITUDES("gui.solslevelingsystem.tab.aptitudes"),
        MASTERIES("gui.solslevelingsystem.tab.masteries");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    private enum Modal {
        NONE,
        ALLOCATION_CONFIRM,
        WAITING_QUOTE,
        RESPEC_CONFIRM,
        MASTERY_PICK_CONFIRM,
        MASTERY_RESET_CONFIRM
    }

    private enum DetailPage {
        NONE,
        APTITUDE,
        MASTERY
    }

    private static final int MAX_FRAME_WIDTH = 520;
    private static final int MAX_FRAME_HEIGHT = 320;
    private static final int HEADER_HEIGHT = 62;
    private static final int TAB_HEIGHT = 22;
    private static final int FOOTER_HEIGHT = 28;
    private static final int OUTER_MARGIN = 8;
    private static final int BODY_PADDING = 8;
    /**
     * Two clicks on the same passive within this many milliseconds count as a double click.
     */
    private static final long PASSIVE_DOUBLE_CLICK_WINDOW_MILLIS = 450L;
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("#,##0.0");
    /**
     * No grouping and up to four decimals, so 1.5 prints as "1.5" and 2.0 prints as "2".
     */
    private static final DecimalFormat BALANCE_NUMBER = new DecimalFormat("0.####");
    /**
     * Matches a signed number with optional thousands commas, an optional decimal part and an
     * optional % or s suffix, such as "+12.5%", "-3s" or "1,200".
     */
    private static final Pattern IMPORTANT_NUMBER = Pattern.compile("[+-]?\\d[\\d,]*(?:\\.\\d+)?(?:%|s)?");
    /**
     * Alternation order matters when a shorter phrase ends at a word boundary inside a longer one.
     * For example, "hostile" comes after "hostile mobs?" so that the whole phrase is matched.
     */
    private static final Pattern RICH_CONDITION = Pattern.compile("\\b(?:no cooldown|(?:shove |stagger |stack |return )?cooldown|recharge|boss, elite, or player|bosses|boss|elite|hostile mobs?|hostile creatures?|hostile foes?|hostile|marked-target|marked-Limit|marked foes?|1v1|same target|same creature type|hold Sneak|Sneak-use|holding Sneak|Sneak|empty main hand|empty-handed|unarmed|melee weapons?|ranged attacks?|ranged hits?|direct melee(?:-weapon)? hits?|direct hits?|direct attacks?|matching hits?|consecutive hits?|fully-charged|fully-drawn|charged|without sprinting|full bow draw|loaded crossbow|lethal hit|fatal hits?|below full HP|grounded|damage reduction|Max HP|Attack Speed|Movement Speed|Knockback Resistance|Armor Toughness|Vanilla XP|Mastery EXP|guaranteed critical|critical hits?)\\b");
    private static final Pattern RICH_MECHANIC = Pattern.compile("\\b(?:Awakening Core:|Awakening:|Core:|Signature(?: \\([^)]+\\))?:|Second Wind|Undying(?: surge)?|Rally(?: heal)?|Iron Skin|Immunity Surge|Flow stacks?|Evasion|Afterimage|Return Mark|Night Eye|Field Study|Exposed|Expose|Ego|All In|Afterglow|Fortune Favors|Fortunate Criticals?|Earthshaker|Masterstroke|Edge(?: stacks)?|Deadeye|Hunter's Mark|Absorption|Speed I|Haste I|Water Breathing|Regeneration)\\b");
    private static final Pattern RICH_WARNING = Pattern.compile("\\b(?:Limit Crash|Bad Luck|Slowness II|Slowness I|Weakness I|No death save|Luck passives disabled|Mining Fatigue)\\b");
    /**
     * Matches level ranges such as "Lv. 5", "Lv. 10-20" and "Lv. 30+", or standalone numbers with
     * unit suffixes. The lookbehind and the (?!v\d) lookahead keep "1v1" from being split into
     * numbers.
     */
    private static final Pattern RICH_NUMBER = Pattern.compile("\\bLv\\.\\s*\\d+(?:-\\d+|\\+)?|(?<![\\w])[+-]?\\d[\\d,]*(?:\\.\\d+)?(?:%|s|-second|-minute|-block)?(?!v\\d)(?:\\s+blocks?)?");
    /**
     * Fixed order of allocatable aptitudes. The preview map is seeded in this order and keeps it.
     */
    private static final List<String> ALLOCATION_IDS = Collections.unmodifiableList(Arrays.asList(new String[]{
            "solslevelingsystem:hp",
            "solslevelingsystem:def",
            "solslevelingsystem:dex",
            "solslevelingsystem:int/scholar",
            "solslevelingsystem:luck"}));

    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int bodyTop;
    private int bodyBottom;
    private int bodyScroll;
    private int bodyContentHeight;
    private Tab tab = Tab.OVERVIEW;
    /** At most one aptitude or mastery detail page is open at a time. */
    private DetailPage detailPage = DetailPage.NONE;
    private String detailId = "";
    /** Pending allocation values, seeded from the committed snapshot. */
    private final Map<String, Integer> preview = new LinkedHashMap<>();
    /**
     * Rebuilt every frame by the render helpers. Clicks and focus resolve against the regions from
     * the last drawn frame.
     */
    private final List<HitRegion> hitRegions = new ArrayList<>();
    private final List<Component> hoverLines = new ArrayList<>();
    /** Graphics of the frame currently being rendered. */
    private GuiGraphics activeGraphics;
    /**
     * -1 means no region has keyboard focus.
     */
    private int focusIndex = -1;
    private Modal modal = Modal.NONE;
    private boolean submitting;
    /**
     * Changes in the state generation counter signal a new server reply, which may be an error or
     * a respec quote.
     */
    private long observedGeneration;
    private long observedRevision = -1L;
    private UUID observedPlayerId;
    private String inlineMessage = "";
    private long inlineMessageUntil;
    private String pendingPassiveClickId = "";
    private VitalityPassiveAction pendingPassiveClickAction;
    private long pendingPassiveClickAt;
    private String modalMasteryNodeId = "";
    private String modalMasteryNodeName = "";
    private String modalMasteryRivalName = "";
    private int modalMasteryTierLevel;
    private String modalMasteryResetId = "";
    /**
     * Null for the player's own view. Non-null marks an inspection view.
     */
    private final UUID inspectionTargetId;

    public LevelingScreen() {
        this(null);
    }

    private LevelingScreen(UUID inspectionTargetId) {
        super(Component.translatable("gui.solslevelingsystem.title"));
        this.inspectionTargetId = inspectionTargetId;
    }

    /** Opens a read-only view of another player's progress. */
    public static LevelingScreen forInspection(UUID targetPlayerId) {
        // Null is rejected because a null target would silently open the player's own view
        // instead.
        if (targetPlayerId == null) throw new IllegalArgumentException("targetPlayerId");
        return new LevelingScreen(targetPlayerId);
    }

    @Override
    protected void init() {
        super.init();
        GuiTheme.reload();
        // Paired with maintain() in tick and exit() in removed for the whole time the screen is
        // open.
        ClientMeditationController.enter();
        // The frame is capped at 520x320, keeps an 8px margin and is never smaller than 1px. On a
        // 400-wide screen: min(520, 384) = 384 wide, frameX = (400 - 384) / 2 = 8.
        frameWidth = Math.max(1, Math.min(MAX_FRAME_WIDTH, width - OUTER_MARGIN * 2));
        frameHeight = Math.max(1, Math.min(MAX_FRAME_HEIGHT, height - OUTER_MARGIN * 2));
        frameX = (width - frameWidth) / 2;
        frameY = (height - frameHeight) / 2;
        // The body lies between the tab row and the footer. At full height that is 320 - 62 - 22 -
        // 28 = 208px.
        bodyTop = frameY + HEADER_HEIGHT + TAB_HEIGHT;
        bodyBottom = frameY + frameHeight - FOOTER_HEIGHT;
        bodyScroll = 0;
        // Record the current generation first, so a reply that arrived before opening is not
        // treated as new.
        observedGeneration = currentGeneration();
        // Forced sync reseeds the preview and clears any modal left from a previous opening.
        syncSnapshot(true);
        // Only the own view requests fresh data. An inspection view relies on the inspection
        // snapshot.
        if (!isInspectionView()) ClientPacketBridge.requestOwnData();
    }

    /** The game keeps running while the screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Overridden to draw nothing; the parchment frame drawn in render is the backdrop.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        /* intentionally empty */
    }

    @Override
    public void tick() {
        ClientMeditationController.maintain();
        super.tick();
    }

    @Override
    public void removed() {
        ClientMeditationController.exit();
        super.removed();
    }

    @Override
    public void render(GuiGraphics matrices, int mouseX, int mouseY, float partialTicks) {
        activeGraphics = matrices;
        // Sync before drawing so a new snapshot resets the preview before this frame reads it.
        syncSnapshot(false);
        hitRegions.clear();
        hoverLines.clear();
        ParchmentUi.frame(matrices, frameX, frameY, frameWidth, frameHeight,
                ClientPreferences.highContrast());
        renderHeader(matrices);
        if (detailPage == DetailPage.NONE) renderTabs(matrices, mouseX, mouseY);
        else renderDetailNavigation(matrices, mouseX, mouseY);
        // Body content is clipped to the body area and shifted up by the scroll offset. Helpers
        // lay out in unscrolled coordinates.
        enableBodyScissor();
        matrices.pose().pushPose();
        matrices.pose().translate(0.0, -bodyScroll, 0.0);
        int contentBottom;
        // The loading placeholder takes precedence over detail pages and tabs.
        if (isEmptySnapshot(currentSnapshot())) contentBottom = renderLoading(matrices);
        else if (detailPage == DetailPage.APTITUDE) {
            contentBottom = renderAptitudeDetail(matrices, mouseX, mouseY);
        } else if (detailPage == DetailPage.MASTERY) {
            contentBottom = renderMasteryDetail(matrices, mouseX, mouseY);
        } else if (tab == Tab.OVERVIEW) contentBottom = renderOverview(matrices, mouseX, mouseY);
        else if (tab == Tab.APTITUDES) contentBottom = renderAptitudes(matrices, mouseX, mouseY);
        else contentBottom = renderMasteries(matrices, mouseX, mouseY);
        matrices.pose().popPose();
        disableBodyScissor();
        // Content height is measured from this frame's output before the scroll is clamped.
        // Example: contentBottom = bodyTop + 300 gives 308.
        bodyContentHeight = Math.max(0, contentBottom - bodyTop + BODY_PADDING);
        clampScroll();
        // The footer, scroll bar, message and modal are drawn after the pop, so they are neither
        // scrolled nor clipped. The modal is drawn last so it sits on top.
        renderFooter(matrices, mouseX, mouseY);
        renderScrollBar(matrices);
        renderInlineMessage(matrices);
        if (modal != Modal.NONE) renderModal(matrices, mouseX, mouseY);
        // Clamp after every region of this frame, including modal buttons, has been added.
        focusIndex = clampFocus(focusIndex);
        renderFocusedRegion(matrices);
        // Hover tooltips are suppressed while a modal is open.
        if (!hoverLines.isEmpty() && modal == Modal.NONE) {
            matrices.renderComponentTooltip(font, new ArrayList<>(hoverLines), mouseX, mouseY);
        }
        super.render(matrices, mouseX, mouseY, partialTicks);
    }

    /** Placeholder shown until the first snapshot arrives. */
    private int renderLoading(GuiGraphics matrices) {
        int x = frameX + BODY_PADDING;
        int y = bodyTop + BODY_PADDING;
        int width = frameWidth - BODY_PADDING * 2;
        ParchmentUi.panel(matrices, x, y, width, 58, false, false);
        PixelAtlas.icon(matrices, PixelAtlas.Icon.CREST, x + 10, y + 12, 24);
        LegacyGui.draw(font, matrices,
                tr("gui.solslevelingsystem.loading"), x + 43, y + 14, ParchmentUi.GOLD);
        LegacyGui.draw(font, matrices,
                tr("gui.solslevelingsystem.loading.detail"), x + 43, y + 30,
                ParchmentUi.TEXT_DIM);
        return y + 58;
    }

    private boolean isInspectionView() {
        return inspectionTargetId != null;
    }

    private boolean isReadOnlyView() {
        // Editing is disabled for inspections and for snapshots the server marks read-only.
        return isInspectionView() || currentSnapshot().isReadOnly();
    }

    private ClientProgressSnapshot currentSnapshot() {
        return isInspectionView()
                ? ClientLevelingState.getInspectionSnapshot(inspectionTargetId)
                : ClientLevelingState.getOwnSnapshot();
    }

    private long currentGeneration() {
        return isInspectionView()
                ? ClientLevelingState.getInspectionGeneration()
                : ClientLevelingState.getOwnGeneration();
    }

    /**
     * Two independent triggers. A new revision or player reseeds the preview and drops any pending
     * submit or modal. A new generation either shows the pending error for 5 seconds or, while
     * waiting for a quote, opens the respec confirmation.
     */
    private void syncSnapshot(boolean force) {
        long generation = currentGeneration();
        ClientProgressSnapshot snapshot = currentSnapshot();
        // observedPlayerId is null before the first sync, so the first snapshot always counts as
        // changed.
        if (force || snapshot.getRevision() != observedRevision
                || !snapshot.getPlayerId().equals(observedPlayerId)) {
            observedRevision = snapshot.getRevision();
            observedPlayerId = snapshot.getPlayerId();
            copyCommittedToPreview();
            submitting = false;
            modal = Modal.NONE;
        }
        if (generation != observedGeneration) {
            observedGeneration = generation;
            String error = ClientLevelingState.consumeError();
            if (!error.isEmpty()) {
                inlineMessage = error;
                inlineMessageUntil = System.currentTimeMillis() + 5000L;
                submitting = false;
                modal = Modal.NONE;
            } else if (!isInspectionView() && modal == Modal.WAITING_QUOTE) {
                ClientLevelingState.RespecQuote quote = ClientLevelingState.getRespecQuote();
                // A quote is accepted only if it matches the current snapshot revision and the
                // allocation now being previewed. Otherwise it keeps waiting.
                if (quote != null
                        && quote.getRevision() == snapshot.getRevision()
                        && quote.getTarget().equals(allocationTarget())) {
                    modal = Modal.RESPEC_CONFIRM;
                    submitting = false;
                    focusIndex = 0;
                }
            }
        }
    }

    private void copyCommittedToPreview() {
        preview.clear();
        ClientProgressSnapshot snapshot = currentSnapshot();
        for (String id : ALLOCATION_IDS) preview.put(id, snapshot.getAllocation(id));
    }

    private void renderHeader(GuiGraphics matrices) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        boolean loading = isEmptySnapshot(snapshot);
        int left = frameX + 10;
        int top = frameY + 7;
        int right = frameX + frameWidth - 10;
        renderPlayerHead(matrices, left, top, 28, snapshot);
        int nameX = left + 34;
        // Names get about half the frame minus the head area, and never less than 30px. At 520
        // wide that is 212px.
        int nameMax = Math.max(30, frameWidth / 2 - 48);
        String name = snapshot.getPlayerName();
        // Falls back to the local player's name while the snapshot has none.
        if (name.isEmpty() && minecraft.player != null) name = minecraft.player.getName().getString();
        LegacyGui.drawShadow(font, matrices, TextFitter.fit(font, name, nameMax),
                nameX, top + 1, ParchmentUi.TEXT);
        if (!snapshot.getTitle().isEmpty()) {
            LegacyGui.draw(font, matrices, TextFitter.fit(font, snapshot.getTitle(), nameMax),
                    nameX, top + 13, ParchmentUi.GOLD);
        }

        String level = loading
                ? tr("gui.solslevelingsystem.header.level", "--", "--")
                : tr("gui.solslevelingsystem.header.level",
                snapshot.getPlayerLevel(), snapshot.getPlayerLevelCap());
        LegacyGui.drawShadow(font, matrices, level, right - font.width(level),
                top + 1, ParchmentUi.TEXT);

        int expX = nameX;
        int expY = top + 29;
        // Reserves room for the widest expected EXP text, "999,999 / 999,999" plus 6px, and at
        // least 82px.
        int expTextWidth = Math.max(82, font.width("999,999 / 999,999") + 6);
        int expRight = right - expTextWidth;
        int barWidth = Math.max(34, expRight - expX - 5);
        ParchmentUi.progress(matrices, expX, expY, barWidth, 8,
                loading ? 0L : snapshot.getExpIntoLevel(),
                loading ? 1L : snapshot.getExpRequired(), ParchmentUi.PROGRESS_LEVEL);
        String expText = loading ? "-- / --"
                : NUMBER.format(snapshot.getExpIntoLevel()) + " / "
                + NUMBER.format(snapshot.getExpRequired());
        LegacyGui.draw(font, matrices, expText, right - font.width(expText), expY - 1,
                ParchmentUi.TEXT_DIM);

        int statusY = top + 44;
        String streak = loading
                ? tr("gui.solslevelingsystem.loading")
                : tr("gui.solslevelingsystem.header.survival",
                formatDuration(snapshot.getSurvivalSeconds()),
                tr(snapshot.isSurvivalActive() ? "gui.solslevelingsystem.state.active"
                        : "gui.solslevelingsystem.state.paused"));
        // Differs from the available points while preview allocations are pending. A negative
        // value is drawn in the warning colour.
        int projected = loading ? 0 : projectedAvailable();
        String points = loading ? tr("gui.solslevelingsystem.header.points", "--")
                : tr("gui.solslevelingsystem.header.points", snapshot.getAvailableAptitudePoints());
        if (!loading && projected != snapshot.getAvailableAptitudePoints()) {
            points = tr("gui.solslevelingsystem.header.points_projected",
                    snapshot.getAvailableAptitudePoints(), projected);
        }
        int pointWidth = font.width(points);
        LegacyGui.draw(font, matrices, TextFitter.fit(font, streak, Math.max(20, right - left - pointWidth - 12)),
                left, statusY, !loading && snapshot.isSurvivalActive()
                        ? ParchmentUi.GOOD : ParchmentUi.TEXT_DIM);
        LegacyGui.draw(font, matrices, points, right - pointWidth, statusY,
                projected < 0 ? ParchmentUi.BAD : ParchmentUi.GOLD);
        ParchmentUi.separator(matrices, left, right, frameY + HEADER_HEIGHT - 2);
    }

    private void renderPlayerHead(GuiGraphics matrices,
                                  int x, int y, int size, ClientProgressSnapshot snapshot) {
        // With neither a player nor a connection there is no skin source, so an empty panel stands
        // in.
        if (minecraft.player == null && minecraft.getConnection() == null) {
            ParchmentUi.panel(matrices, x, y, size, size, false, false);
            return;
        }
        // Skin lookup order: the tab-list entry, then the local player if the UUID matches, then
        // the default skin for that UUID.
        PlayerInfo info = minecraft.getConnection() == null ? null
                : minecraft.getConnection().getPlayerInfo(snapshot.getPlayerId());
        ResourceLocation skin = info != null
                ? info.getSkin().texture()
                : minecraft.player != null && minecraft.player.getUUID().equals(snapshot.getPlayerId())
                ? minecraft.player.getSkin().texture()
                : DefaultPlayerSkin.get(snapshot.getPlayerId()).texture();
        RenderSystem.enableBlend();
        LegacyGui.bind(skin);
        // The face region of the 64x64 skin is drawn first, then the hat overlay. Blending lets
        // the overlay's transparent pixels show the face.
        LegacyGui.blit(matrices, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        LegacyGui.blit(matrices, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
        RenderSystem.disableBlend();
    }

    private void renderTabs(GuiGraphics matrices, int mouseX, int mouseY) {
        int y = frameY + HEADER_HEIGHT;
        // Integer division leaves a remainder, which the last tab absorbs. At 520 wide: 173, 173,
        // 174.
        int tabWidth = frameWidth / Tab.values().length;
        for (int i = 0; i < Tab.values().length; i++) {
            Tab value = Tab.values()[i];
            int x = frameX + i * tabWidth;
            int width = i == Tab.values().length - 1 ? frameX + frameWidth - x : tabWidth;
            boolean hovered = contains(x, y, width, TAB_HEIGHT, mouseX, mouseY);
            int background = tab == value ? 0xFF17464B : hovered ? 0xFF12373B : 0xFF0B2529;
            ParchmentUi.fill(matrices, x + 1, y, x + width - 1, y + TAB_HEIGHT - 1, background);
            if (tab == value) {
                ParchmentUi.fill(matrices, x + 2, y + TAB_HEIGHT - 3,
                        x + width - 2, y + TAB_HEIGHT - 1, ParchmentUi.GOLD);
            } else {
                ParchmentUi.fill(matrices, x + 2, y + 1, x + width - 2, y + 2, 0x304DA1A6);
            }
            String label = I18n.get(value.translationKey);
            label = TextFitter.fit(font, label, width - 8);
            LegacyGui.draw(font, matrices, label, x + (width - font.width(label)) / 2, y + 7,
                    tab == value ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);
            // Clicking a tab leaves any detail page and resets scroll and focus. The regions built
            // for the old tab are cleared until the next frame rebuilds them.
            addRegion(x, y, width, TAB_HEIGHT, true, new Runnable() {
                @Override
                public void run() {
                    tab = value;
                    detailPage = DetailPage.NONE;
                    detailId = "";
                    bodyScroll = 0;
                    focusIndex = -1;
                    hitRegions.clear();
                }
            });
        }
    }

    private void renderDetailNavigation(GuiGraphics matrices,
                                        int mouseX, int mouseY) {
        int y = frameY + HEADER_HEIGHT;
        ParchmentUi.fill(matrices, frameX + 1, y, frameX + frameWidth - 1,
                y + TAB_HEIGHT - 1, 0xFF12373B);
        ParchmentUi.fill(matrices, frameX + 2, y + TAB_HEIGHT - 3,
                frameX + frameWidth - 2, y + TAB_HEIGHT - 1, ParchmentUi.GOLD);
        int backX = frameX + 6;
        boolean hovered = contains(backX, y + 2, 22, 17, mouseX, mouseY);
        ParchmentUi.button(matrices, backX, y + 2, 22, 17, hovered, true, false);
        LegacyGui.draw(font, matrices, "<", backX + 8, y + 7, ParchmentUi.TEXT);
        addRegion(backX, y + 2, 22, 17, true, new Runnable() {
            @Override
            public void run() {
                closeDetailPage();
            }
        });
        String title = detailPage == DetailPage.APTITUDE
                ? tr("gui.solslevelingsystem.detail.aptitude", aptitudeTitle(detailId))
                : tr("gui.solslevelingsystem.detail.mastery", masteryName(detailId));
        // Leaves room for the back button on the left and an equal margin on the right.
        title = TextFitter.fit(font, title, frameWidth - 76);
        LegacyGui.draw(font, matrices, title, frameX + (frameWidth - font.width(title)) / 2,
                y + 7, ParchmentUi.GOLD);
    }

    private void openDetailPage(DetailPage page, String id) {
        detailPage = page;
        // A null id is stored as an empty string.
        detailId = id == null ? "" : id;
        bodyScroll = 0;
        invalidateInputGeometry();
    }
}
