/*
 * Draws the leveling progress screen as one framed panel with a header, a tab strip or detail bar,
 * a scrolling body and a footer. It shows either the local player's snapshot or an inspected
 * player's snapshot, both read from ClientLevelingState. Each render call first runs syncSnapshot,
 * then clears and rebuilds the clickable HitRegion list and the tooltip lines while drawing, so
 * mouseClicked and keyPressed act on the regions that frame registered. Aptitude rank edits stay
 * in the preview map until a confirm or respec dialog sends them through ClientPacketBridge, while
 * passive upgrades, toggles, mastery picks and resets are sent one action at a time. The
 * submitting flag and the modal state lock input while a request is pending, and a new snapshot
 * revision or an error clears them.
 */
package com.pelnera.levelingsystem.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.pelnera.levelingsystem.client.input.ClientPacketBridge;
import com.pelnera.levelingsystem.client.input.ClientUiSounds;
import com.pelnera.levelingsystem.client.input.LevelingKeyBindings;
import com.pelnera.levelingsystem.client.pose.ClientMeditationController;
import com.pelnera.levelingsystem.client.state.ClientDefenseRules;
import com.pelnera.levelingsystem.client.state.ClientDexterityRules;
import com.pelnera.levelingsystem.client.state.ClientIntellectRules;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.ClientLuckRules;
import com.pelnera.levelingsystem.client.state.ClientPreferences;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.state.ClientServerFeatureFlags;
import com.pelnera.levelingsystem.client.state.ClientTurningPointState;
import com.pelnera.levelingsystem.client.state.ClientVitalityRules;
import com.pelnera.levelingsystem.client.text.MasteryPassiveText;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.core.stats.FortuneLootScaling;
import com.pelnera.levelingsystem.core.transaction.RespecRules;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Main progress screen. It shows either the local player's own progress or a read-only view of
 * another player's progress, depending on whether an inspection target is set.
 * Client screen for the leveling system. frameX, frameWidth, bodyTop and bodyBottom bound the area
 * the mastery view lays out into, and clickable controls are registered as body regions while
 * drawing.
 * Screen showing leveling progress. Clicks on tree nodes and buttons open one of the Modal states,
 * and the mastery pick and reset dialogs read their subject from the modalMastery fields.
 */
public final class LevelingScreen extends Screen {
    /**
     * Tab.values() drives both the tab strip, which splits the frame width in declaration order,
     * and the number-key shortcuts in keyPressed, where the first number key selects index 0.
     * Adding or reordering constants changes both.
     */
    private enum Tab {
        OVERVIEW("gui.solslevelingsystem.tab.overview"),
        APTITUDES("gui.solslevelingsystem.tab.aptitudes"),
        MASTERIES("gui.solslevelingsystem.tab.masteries");

        /**
         * renderTabs resolves this key with I18n.get on every frame, so the label follows the
         * current language without reopening the screen.
         */
        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Allocations without refunds go from NONE to ALLOCATION_CONFIRM. Allocations that lower any
     * branch go from NONE to WAITING_QUOTE, then to RESPEC_CONFIRM once syncSnapshot finds a
     * matching quote. Clicks in the mastery tree open the two mastery dialogs. While the state is
     * not NONE, render cuts the hit regions down to the dialog's buttons, and mouseScrolled and
     * the scroll and tab-number keys do nothing.
     */
    private enum Modal {
        NONE,
        ALLOCATION_CONFIRM,
        WAITING_QUOTE,
        RESPEC_CONFIRM,
        MASTERY_PICK_CONFIRM,
        MASTERY_RESET_CONFIRM
    }

    /**
     * NONE means the tab's list view is shown instead of a detail page.
     * Selects which detail page openDetailPage shows; clicking a mastery card opens MASTERY.
     */
    private enum DetailPage {
        NONE,
        APTITUDE,
        MASTERY
    }

    /**
     * Upper bounds for the frame. init uses the smaller of these and the screen size minus twice
     * OUTER_MARGIN, so a screen 400 wide gets a frame 384 wide.
     */
    private static final int MAX_FRAME_WIDTH = 520;
    private static final int MAX_FRAME_HEIGHT = 320;
    /**
     * With these heights the body runs from frameY + 84 to frameY + frameHeight - 28, so a full
     * 320-pixel frame leaves 208 pixels of visible, scrollable body.
     */
    private static final int HEADER_HEIGHT = 62;
    private static final int TAB_HEIGHT = 22;
    private static final int FOOTER_HEIGHT = 28;
    /**
     * Keeps this many pixels between the frame and each screen edge when the screen is smaller
     * than the largest frame plus margins.
     */
    private static final int OUTER_MARGIN = 8;
    /**
     * Inset around body content. render also adds it to the measured content height, so the last
     * card keeps the same space below it when scrolled to the end.
     */
    private static final int BODY_PADDING = 8;
    /**
     * handleVitalityDoubleClick compares the second click against the armed first click's time. A
     * click 450 ms after the first still counts; one at 451 ms arms again instead.
     */
    private static final long PASSIVE_DOUBLE_CLICK_WINDOW_MILLIS = 450L;
    /**
     * Shared DecimalFormat instances are not thread-safe, so keep their use on one thread. "#,##0"
     * groups thousands, turning 12345 into 12,345 with the default locale's separators.
     * Whole numbers with grouped thousands, used for the respec XP cost.
     */
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");
    /**
     * Always prints one fraction digit, so 2 becomes "2.0" and 1234.56 becomes "1,234.6" with the
     * default locale's separators. signed and the build panel values go through it.
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("#,##0.0");
    /**
     * Prints up to four fraction digits, with no trailing zeros and no grouping. For example, 12.5
     * gives "12.5", 3.0 gives "3" and 0.333333 gives "0.3333". Only balanceNumber uses it, inside
     * a synchronized block.
     */
    private static final DecimalFormat BALANCE_NUMBER = new DecimalFormat("0.####");
    // Important numbers are highlighted consistently across client tooltips.
    private static final Pattern IMPORTANT_NUMBER = Pattern.compile("[+-]?\\d[\\d,]*(?:\\.\\d+)?(?:%|s)?");
    /**
     * computeRichColors tints whole-phrase matches from this list yellow. Numbers are painted
     * last, so a digit inside one of these phrases takes the number color. The exception is "1v1",
     * which RICH_NUMBER cannot match.
     */
    private static final Pattern RICH_CONDITION = Pattern.compile("\\b(?:no cooldown|(?:shove |stagger |stack |return )?cooldown|recharge|boss, elite, or player|bosses|boss|elite|hostile mobs?|hostile creatures?|hostile foes?|hostile|marked-target|marked-Limit|marked foes?|1v1|same target|same creature type|hold Sneak|Sneak-use|holding Sneak|Sneak|empty main hand|empty-handed|unarmed|melee weapons?|ranged attacks?|ranged hits?|direct melee(?:-weapon)? hits?|direct hits?|direct attacks?|matching hits?|consecutive hits?|fully-charged|fully-drawn|charged|without sprinting|full bow draw|loaded crossbow|lethal hit|fatal hits?|below full HP|grounded|damage reduction|Max HP|Attack Speed|Movement Speed|Knockback Resistance|Armor Toughness|Vanilla XP|Mastery EXP|guaranteed critical|critical hits?)\\b");
    /**
     * Mechanic names are tinted gold. "Signature" may carry any parenthesised suffix before its
     * colon, so "Signature (Bow):" matches as one token. This pattern is painted after
     * RICH_CONDITION, so gold wins where both match the same characters.
     */
    private static final Pattern RICH_MECHANIC = Pattern.compile("\\b(?:Awakening Core:|Awakening:|Core:|Signature(?: \\([^)]+\\))?:|Second Wind|Undying(?: surge)?|Rally(?: heal)?|Iron Skin|Immunity Surge|Flow stacks?|Evasion|Afterimage|Return Mark|Night Eye|Field Study|Exposed|Expose|Ego|All In|Afterglow|Fortune Favors|Fortunate Criticals?|Earthshaker|Masterstroke|Edge(?: stacks)?|Deadeye|Hunter's Mark|Absorption|Speed I|Haste I|Water Breathing|Regeneration)\\b");
    /**
     * Warning phrases are tinted red. They are painted after conditions and mechanics, so an
     * overlapping warning covers both, and only RICH_NUMBER is painted later.
     */
    private static final Pattern RICH_WARNING = Pattern.compile("\\b(?:Limit Crash|Bad Luck|Slowness II|Slowness I|Weakness I|No death save|Luck passives disabled|Mining Fatigue)\\b");
    // "Lv."-forms highlight as one token so the level range reads clean.
    private static final Pattern RICH_NUMBER = Pattern.compile("\\bLv\\.\\s*\\d+(?:-\\d+|\\+)?|(?<![\\w])[+-]?\\d[\\d,]*(?:\\.\\d+)?(?:%|s|-second|-minute|-block)?(?!v\\d)(?:\\s+blocks?)?");
    /**
     * Fixed order of allocatable aptitudes. The preview map is seeded in this order and keeps it.
     * This order sets the card order on the Aptitudes grid, filled row by row.
     * Fixed branch order. Totals, change detection and the order of modal lines all iterate this
     * list.
     */
    private static final List<String> ALLOCATION_IDS = Collections.unmodifiableList(Arrays.asList(new String[]{
            "solslevelingsystem:hp",
            "solslevelingsystem:def",
            "solslevelingsystem:dex",
            "solslevelingsystem:int/scholar",
            "solslevelingsystem:luck"}));

    /**
     * Frame rectangle in GUI coordinates, set by init from the screen size. Every panel, the
     * scissor box, the tab widths and the body bounds derive from these values.
     */
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Screen-space top and bottom of the scrollable body. Body content is drawn in logical
     * coordinates from bodyTop, shifted up by bodyScroll. ScrollViewport uses these bounds to clip
     * hit regions and hover tests.
     */
    private int bodyTop;
    private int bodyBottom;
    /**
     * Pixels the body content is shifted up. clampScroll keeps it between 0 and bodyContentHeight
     * minus the visible body height, so it stays 0 when everything fits.
     */
    private int bodyScroll;
    /**
     * Measured after the body is drawn, as the renderer's bottom edge minus bodyTop plus padding.
     * Scroll input between frames uses the value from the last render.
     */
    private int bodyContentHeight;
    /**
     * Selected list tab. It is only read while no detail page is open, and it is kept while one is
     * open, so closing the page returns to the same tab.
     */
    private Tab tab = Tab.OVERVIEW;
    /** At most one aptitude or mastery detail page is open at a time. */
    private DetailPage detailPage = DetailPage.NONE;
    /**
     * Aptitude or mastery id shown by the open detail page, "" when none. The title, icon and
     * dispatch helpers map unknown ids to their last branch.
     */
    private String detailId = "";
    /**
     * Pending allocation values, seeded from the committed snapshot.
     * Pending rank per branch id, compared against the snapshot's committed allocation.
     */
    private final Map<String, Integer> preview = new LinkedHashMap<>();
    /**
     * Rebuilt every frame by the drawing code, in draw order. mouseClicked searches it from the
     * end, so a region registered later wins over one beneath it, such as a rank button over its
     * card. focusIndex indexes into this list.
     */
    private final List<HitRegion> hitRegions = new ArrayList<>();
    /**
     * Tooltip lines added by whichever element the mouse is over while drawing. render shows them
     * after everything else, so they appear above the frame.
     */
    private final List<Component> hoverLines = new ArrayList<>();
    /** Graphics of the frame currently being rendered. */
    private GuiGraphics activeGraphics;
    /**
     * -1 means no region has keyboard focus.
     * -1 means no focused control. Opening a modal sets it to 0.
     * -1 means nothing is focused.
     */
    private int focusIndex = -1;
    /**
     * The open dialog. syncSnapshot sets it back to NONE when a new revision, another player's
     * snapshot or an error arrives.
     */
    private Modal modal = Modal.NONE;
    /**
     * While true, the upgrade, downgrade and toggle controls are disabled and sendVitalityAction
     * does nothing.
     * True while a request is pending. It locks editing and the confirm actions.
     */
    private boolean submitting;
    /**
     * Last value of the state generation counter that syncSnapshot acted on. When
     * currentGeneration differs, the screen takes a pending error or checks for an arrived respec
     * quote, then records the new value.
     */
    private long observedGeneration;
    /**
     * Starts at -1 so the first sync treats any real revision as new and seeds the preview from
     * it.
     */
    private long observedRevision = -1L;
    /**
     * Player id of the snapshot last copied into the preview. It starts null, so the first
     * comparison reports a change, and a later switch to another player's snapshot also discards
     * the preview.
     */
    private UUID observedPlayerId;
    /**
     * Short status text drawn at the top of the frame until inlineMessageUntil, a
     * System.currentTimeMillis deadline. Errors stay 5 seconds and passive click prompts stay 1.4
     * seconds.
     */
    private String inlineMessage = "";
    private long inlineMessageUntil;
    /**
     * First click of an aptitude passive upgrade or downgrade, waiting for its confirming second
     * click. "" with a null action means nothing is armed, and closeDetailPage clears all three
     * fields.
     */
    private String pendingPassiveClickId = "";
    private VitalityPassiveAction pendingPassiveClickAction;
    private long pendingPassiveClickAt;
    /**
     * Copied from the clicked socket when the mastery pick dialog opens. renderModal and
     * executeConfirmation read these copies, not the tree, so the dialog keeps naming and sending
     * that passive.
     */
    private String modalMasteryNodeId = "";
    private String modalMasteryNodeName = "";
    private String modalMasteryRivalName = "";
    /**
     * The pick dialog's title shows this number. It is the chosen passive's required mastery
     * level.
     */
    private int modalMasteryTierLevel;
    /**
     * Mastery whose row choices the reset dialog clears. The reset button in that mastery's
     * passive tree sets it.
     */
    private String modalMasteryResetId = "";
    /**
     * null selects the local player's snapshot, generation and data request. Any other id selects
     * the inspection data for that player and makes every editing check fail.
     */
    private final UUID inspectionTargetId;

    /**
     * Opens the local player's own editable progress.
     */
    public LevelingScreen() {
        this(null);
    }

    private LevelingScreen(UUID inspectionTargetId) {
        super(Component.translatable("gui.solslevelingsystem.title"));
        this.inspectionTargetId = inspectionTargetId;
    }

    /** Opens a read-only view of another player's progress. */
    public static LevelingScreen forInspection(UUID targetPlayerId) {
        // A null target is rejected because a null inspectionTargetId would turn the view into the
        // caller's own editable progress.
        if (targetPlayerId == null) throw new IllegalArgumentException("targetPlayerId");
        return new LevelingScreen(targetPlayerId);
    }

    /**
     * init recomputes the centred frame and body bounds from the current screen size, resets
     * scroll, seeds the preview from the snapshot and, for the own view, asks the server for fresh
     * data.
     */
    @Override
    protected void init() {
        super.init();
        GuiTheme.reload();
        // enter is paired with maintain in tick and exit in removed, so the meditation controller
        // runs for as long as the screen is shown.
        ClientMeditationController.enter();
        // For example, a 400x240 scaled screen gives frameWidth min(520, 384) = 384 and
        // frameHeight min(320, 224) = 224, centred at (8, 8). Math.max(1, ...) keeps both positive
        // on very small windows.
        frameWidth = Math.max(1, Math.min(MAX_FRAME_WIDTH, width - OUTER_MARGIN * 2));
        frameHeight = Math.max(1, Math.min(MAX_FRAME_HEIGHT, height - OUTER_MARGIN * 2));
        frameX = (width - frameWidth) / 2;
        frameY = (height - frameHeight) / 2;
        // The body sits under the header and tab strip and above the footer. With frameY 8 and
        // height 224 it spans y 92 to 204.
        bodyTop = frameY + HEADER_HEIGHT + TAB_HEIGHT;
        bodyBottom = frameY + frameHeight - FOOTER_HEIGHT;
        bodyScroll = 0;
        // The current generation is recorded before the forced sync. This keeps syncSnapshot from
        // acting on an error or quote event that was already pending when the screen opened.
        observedGeneration = currentGeneration();
        // Forced so the preview is seeded even when the snapshot's revision and player match the
        // observed values.
        syncSnapshot(true);
        // Only the own view asks for a refresh; inspection data is left as ClientLevelingState
        // holds it.
        if (!isInspectionView()) ClientPacketBridge.requestOwnData();
    }

    /** The game keeps running while the screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * This override is empty, so no default screen background is drawn behind the frame.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        /* intentionally empty */
    }

    @Override
    public void tick() {
        // Keeps the meditation controller running on each client tick while the screen is open.
        ClientMeditationController.maintain();
        super.tick();
    }

    @Override
    public void removed() {
        // Matches the enter call in init, so closing the screen also ends the controller's
        // session.
        ClientMeditationController.exit();
        super.removed();
    }

    /**
     * render works in a fixed order: sync state, draw header and navigation, draw the clipped and
     * scrolled body, measure it, then draw footer, scroll bar, message, dialog, focus outline and
     * tooltip. Each draw step registers its own hit regions and tooltip lines, so input handled
     * before the next frame acts on what this frame drew.
     */
    @Override
    public void render(GuiGraphics matrices, int mouseX, int mouseY, float partialTicks) {
        // Stored so renderBodyItem can draw item stacks without receiving the graphics object as a
        // parameter.
        activeGraphics = matrices;
        // Runs first so a new revision or error resets the preview and the dialog before anything
        // is drawn from them.
        syncSnapshot(false);
        // Both lists are refilled by the drawing calls below, so a region or tooltip line exists
        // only if this frame drew its element.
        hitRegions.clear();
        hoverLines.clear();
        ParchmentUi.frame(matrices, frameX, frameY, frameWidth, frameHeight,
                ClientPreferences.highContrast());
        renderHeader(matrices);
        // While a detail page is open, its back bar replaces the tab strip, so no tab regions are
        // registered.
        if (detailPage == DetailPage.NONE) renderTabs(matrices, mouseX, mouseY);
        else renderDetailNavigation(matrices, mouseX, mouseY);
        // The scissor box limits body drawing to the body area. The pose translate shifts content
        // up by bodyScroll, so body code draws at unscrolled logical coordinates.
        enableBodyScissor();
        matrices.pose().pushPose();
        matrices.pose().translate(0.0, -bodyScroll, 0.0);
        int contentBottom;
        // Until the snapshot has a player id, the loading panel replaces every tab and detail
        // page.
        if (isEmptySnapshot(currentSnapshot())) contentBottom = renderLoading(matrices);
        else if (detailPage == DetailPage.APTITUDE) {
            contentBottom = renderAptitudeDetail(matrices, mouseX, mouseY);
        } else if (detailPage == DetailPage.MASTERY) {
            contentBottom = renderMasteryDetail(matrices, mouseX, mouseY);
        } else if (tab == Tab.OVERVIEW) contentBottom = renderOverview(matrices, mouseX, mouseY);
        else if (tab == Tab.APTITUDES) contentBottom = renderAptitudes(matrices, mouseX, mouseY);
        else contentBottom = renderMasteries(matrices, mouseX, mouseY);
        // popPose and disableBodyScissor must follow the body renderer, so the footer, scroll bar
        // and dialog are drawn unshifted and unclipped.
        matrices.pose().popPose();
        disableBodyScissor();
        // Body renderers return their logical bottom edge. For example, content ending at bodyTop
        // + 300 gives a height of 300 + 8 = 308. With a 208-pixel body, clampScroll then allows up
        // to 100 pixels of scroll.
        bodyContentHeight = Math.max(0, contentBottom - bodyTop + BODY_PADDING);
        // Clamped right after measuring, so a shorter page, such as after a tab switch, pulls the
        // scroll back into range.
        clampScroll();
        renderFooter(matrices, mouseX, mouseY);
        renderScrollBar(matrices);
        renderInlineMessage(matrices);
        // renderModal clears the regions collected so far, so while a dialog is open only its own
        // buttons take clicks and focus.
        if (modal != Modal.NONE) renderModal(matrices, mouseX, mouseY);
        // The dialog may have replaced a longer region list, so a focus index past the new end
        // becomes -1.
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
        // Returns the logical bottom of the 58-pixel placeholder, which render uses as the content
        // bottom while loading.
        return y + 58;
    }

    /**
     * True when this screen was created for another player. The snapshot source, the generation
     * counter, the data request, quote handling and the held-item source all branch on it.
     */
    private boolean isInspectionView() {
        return inspectionTargetId != null;
    }

    /**
     * Editing is blocked both for inspections and when the snapshot itself carries the read-only
     * flag.
     */
    private boolean isReadOnlyView() {
        return isInspectionView() || currentSnapshot().isReadOnly();
    }

    /**
     * Nothing is cached here. Every helper that calls this sees the snapshot ClientLevelingState
     * holds at that moment.
     */
    private ClientProgressSnapshot currentSnapshot() {
        return isInspectionView()
                ? ClientLevelingState.getInspectionSnapshot(inspectionTargetId)
                : ClientLevelingState.getOwnSnapshot();
    }

    /**
     * Generation counter of the state that matches the view. syncSnapshot compares it with
     * observedGeneration to detect new errors or quotes.
     */
    private long currentGeneration() {
        return isInspectionView()
                ? ClientLevelingState.getInspectionGeneration()
                : ClientLevelingState.getOwnGeneration();
    }

    /**
     * Runs two separate checks. A new revision or player means the committed data changed, so
     * pending edits, the submitting lock and any dialog are dropped. A new generation means an
     * event arrived: an error is shown for 5 seconds and closes the dialog, and otherwise a
     * waiting respec moves on to its confirm dialog once the stored quote matches.
     */
    private void syncSnapshot(boolean force) {
        long generation = currentGeneration();
        ClientProgressSnapshot snapshot = currentSnapshot();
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
            // The error text is taken here. An empty result means the generation change was not an
            // error, and quote handling is tried next.
            String error = ClientLevelingState.consumeError();
            if (!error.isEmpty()) {
                inlineMessage = error;
                inlineMessageUntil = System.currentTimeMillis() + 5000L;
                submitting = false;
                modal = Modal.NONE;
            } else if (!isInspectionView() && modal == Modal.WAITING_QUOTE) {
                ClientLevelingState.RespecQuote quote = ClientLevelingState.getRespecQuote();
                if (quote != null
                        && quote.getRevision() == snapshot.getRevision()
                        && quote.getTarget().equals(allocationTarget())) {
                    modal = Modal.RESPEC_CONFIRM;
                    submitting = false;
                    // Focus goes to region 0, which the next render fills with the dialog's Cancel
                    // button, so the keyboard can act on the dialog at once.
                    focusIndex = 0;
                }
            }
        }
    }

    /**
     * Discards pending edits by setting every branch's preview rank to its committed rank,
     * inserted in ALLOCATION_IDS order.
     */
    private void copyCommittedToPreview() {
        preview.clear();
        ClientProgressSnapshot snapshot = currentSnapshot();
        for (String id : ALLOCATION_IDS) preview.put(id, snapshot.getAllocation(id));
    }

    /**
     * The header shows the head, name and title on the left and the level on the right, then the
     * experience bar with its numbers, then a row with the survival streak and aptitude points.
     * While the snapshot is empty, dashes and a zero-of-one bar stand in for the values.
     */
    private void renderHeader(GuiGraphics matrices) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        boolean loading = isEmptySnapshot(snapshot);
        int left = frameX + 10;
        int top = frameY + 7;
        int right = frameX + frameWidth - 10;
        renderPlayerHead(matrices, left, top, 28, snapshot);
        int nameX = left + 34;
        // Names are cut to about half the frame. At the 520 maximum that is 520 / 2 - 48 = 212
        // pixels, and it never drops below 30.
        int nameMax = Math.max(30, frameWidth / 2 - 48);
        String name = snapshot.getPlayerName();
        // If the snapshot has no name, the local player's name is shown instead, which also covers
        // a snapshot that has not loaded yet.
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
        // Room for the number text is reserved from the width of a six-digit sample pair plus 6,
        // at least 82 pixels. The bar then keeps its length as numbers grow up to that size.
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
        // Projected points include unconfirmed preview edits. When they differ from the committed
        // count, the label shows both, and a negative projection is drawn in the bad color.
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

    /**
     * Draws the snapshot player's face at the given size, or an empty panel when there is neither
     * a player nor a connection.
     */
    private void renderPlayerHead(GuiGraphics matrices,
                                  int x, int y, int size, ClientProgressSnapshot snapshot) {
        if (minecraft.player == null && minecraft.getConnection() == null) {
            ParchmentUi.panel(matrices, x, y, size, size, false, false);
            return;
        }
        PlayerInfo info = minecraft.getConnection() == null ? null
                : minecraft.getConnection().getPlayerInfo(snapshot.getPlayerId());
        // Skin lookup order: first the connection's player-list entry for the snapshot id, then
        // the local player's own skin when the ids match, then the default skin derived from the
        // id.
        ResourceLocation skin = info != null
                ? info.getSkin().texture()
                : minecraft.player != null && minecraft.player.getUUID().equals(snapshot.getPlayerId())
                ? minecraft.player.getSkin().texture()
                : DefaultPlayerSkin.get(snapshot.getPlayerId()).texture();
        RenderSystem.enableBlend();
        LegacyGui.bind(skin);
        // Two blits from the 64x64 skin texture: the 8x8 face at (8, 8), then the hat layer at
        // (40, 8) drawn over it, both scaled to size. Blending is on so the hat layer's
        // transparent pixels show the face.
        LegacyGui.blit(matrices, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        LegacyGui.blit(matrices, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
        RenderSystem.disableBlend();
    }

    /**
     * Tabs split the frame width evenly. The remainder from integer division goes to the last tab,
     * so a 520 frame gives two tabs of 173 and a last one of 174.
     */
    private void renderTabs(GuiGraphics matrices, int mouseX, int mouseY) {
        int y = frameY + HEADER_HEIGHT;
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
            // A tab click switches tab, closes any detail page, resets scroll and focus, and
            // clears the regions, since this frame's regions describe the old layout.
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

    /**
     * Detail bar with a back button on the left and a centred title. Any page other than APTITUDE
     * is titled as a mastery.
     */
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
        // The title is fitted so it stays clear of the back button on the left and keeps matching
        // space on the right.
        title = TextFitter.fit(font, title, frameWidth - 76);
        LegacyGui.draw(font, matrices, title, frameX + (frameWidth - font.width(title)) / 2,
                y + 7, ParchmentUi.GOLD);
    }

    /**
     * Switches the body to a detail page and invalidates input geometry, because every region and
     * tooltip line from this frame belongs to the list view.
     */
    private void openDetailPage(DetailPage page, String id) {
        detailPage = page;
        detailId = id == null ? "" : id;
        bodyScroll = 0;
        invalidateInputGeometry();
    }

    /**
     * Returns to the current tab's list view. It also disarms any pending passive click, so a
     * first click made on the page cannot be completed after leaving it.
     */
    private void closeDetailPage() {
        detailPage = DetailPage.NONE;
        detailId = "";
        pendingPassiveClickId = "";
        pendingPassiveClickAction = null;
        pendingPassiveClickAt = 0L;
        bodyScroll = 0;
        invalidateInputGeometry();
    }

    /**
     * Puts the experience panel and build panel side by side when the frame is at least 440 wide,
     * and stacks them otherwise. Three mastery summary cards follow. Returns the lowest bottom
     * edge so the body can scroll to the last card.
     */
    private int renderOverview(GuiGraphics matrices, int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        int x = this.frameX + 8;
        int y = this.bodyTop + 8;
        int width = this.frameWidth - 16;
        boolean twoColumns = this.frameWidth >= 440;
        int gap = 8;
        // For example, a 520 frame gives width 504, a left panel of (504 - 8) * 55 / 100 = 272 and
        // a right panel of 504 - 8 - 272 = 224.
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
            // When stacked, the build panel gets a fixed height of 116, and the mastery section
            // starts 124 below it, leaving an 8-pixel gap.
            this.renderBuildPanel(matrices, x, buildY, width, 116, mouseX, mouseY);
            masteryY = buildY + 124;
            buildBottom = masteryY;
        }

        LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.overview.mastery_summary"), x, masteryY, ParchmentUi.GOLD);
        int cardY = masteryY + 13;
        for (String masteryId : List.of("solslevelingsystem:str", "solslevelingsystem:weapon", "solslevelingsystem:range")) {
            final String target = masteryId;
            ClientProgressSnapshot.MasteryView mastery = snapshot.getMastery(masteryId);
            // Each summary card is 39 high with 5 pixels between cards, so the three cards take 3
            // * 44 = 132 pixels below the heading.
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
            int barWidth = Math.max(0, expX - 7 - barX);
            // When the space left of the EXP text is under 24 pixels, the progress bar is left out
            // rather than squeezed.
            if (barWidth >= 24) {
                ParchmentUi.progress(matrices, barX, barY, barWidth, 7, mastery.getExpTenths(), mastery.getRequiredTenths(), ParchmentUi.PROGRESS_STEEL);
            }
            LegacyGui.draw(this.font, matrices, exp, expX, cardY + 20, ParchmentUi.TEXT_DIM);
            // The click switches to the Masteries tab before opening the detail page, so going
            // back lands on the mastery list rather than the overview.
            this.addBodyRegion(x, cardY, width, cardHeight, true, () -> {
                this.tab = Tab.MASTERIES;
                this.openDetailPage(DetailPage.MASTERY, target);
            });
            if (hovered) {
                this.appendMasteryTooltip(masteryId, mastery);
            }
            cardY += cardHeight + 5;
        }
        return Math.max(buildBottom, cardY);
    }

    /**
     * Shows player level, experience progress and the two newest recent gains. The hover tooltip
     * repeats the numbers, highlighted, and lists every recent gain.
     */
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
            String line = TextFitter.fit(this.font, gain.getSource(), width - 68);
            LegacyGui.draw(this.font, matrices, line, x + 8, recentY, ParchmentUi.TEXT_DIM);
            String amount = tr("gui.solslevelingsystem.exp.amount", signedTenths(gain.getAmountTenths()));
            LegacyGui.draw(this.font, matrices, amount, x + width - 8 - this.font.width(amount), recentY, ParchmentUi.GOOD);
            recentY += 10;
            count++;
        }
        // With no recent gains, a placeholder line takes their place.
        if (count == 0) {
            LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.recent.none"), x + 8, recentY, -9402492);
        }
        if (hovered) {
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

    /**
     * Values come from the snapshot's build stats, each with its leveling share as the breakdown.
     * Luck is computed here instead, as the committed luck rank times the balance parameter, and
     * the same value serves as both total and breakdown.
     */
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
        double luck = currentSnapshot().getAllocation("solslevelingsystem:luck") * BalanceParameters.get().aptitude("luck_attribute_per_rank");
        this.statLine(matrices, x, lineY, width, tr("gui.solslevelingsystem.stat.luck"), signed(luck),
                tr("gui.solslevelingsystem.breakdown.from_leveling", signed(luck)));
        if (hovered) {
            this.appendBuildTooltip(stats, luck);
        }
    }

    /**
     * The tooltip repeats each stat with its leveling share in parentheses and ends with a line
     * explaining that notation.
     */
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

    /**
     * Draws one stat row: name on the left, value aligned right, and the breakdown between them on
     * wide panels. Returns the next row's y, 13 pixels lower.
     */
    private int statLine(GuiGraphics matrices, int x, int y, int width, String name, String value, String breakdown) {
        LegacyGui.draw(this.font, matrices, name, x + 8, y, ParchmentUi.TEXT_DIM);
        LegacyGui.draw(this.font, matrices, value, x + width - 8 - this.font.width(value), y, ParchmentUi.TEXT);
        // The breakdown only fits between name and value on wide panels
        if (width >= 210) {
            // The breakdown gets the panel width minus both 8-pixel margins, the name and value
            // widths, and 14 pixels of spacing. It is drawn 4 pixels right of the name.
            String fitted = TextFitter.fit(this.font, breakdown, width - 16 - this.font.width(name) - this.font.width(value) - 14);
            LegacyGui.draw(this.font, matrices, fitted, x + 12 + this.font.width(name), y, -8869471);
        }
        return y + 13;
    }

    /**
     * Fills a grid row by row in ALLOCATION_IDS order, with three columns from a width of 430 and
     * two below it. Card height stretches to fill the body, down to a minimum of 52. Returns the
     * grid's bottom edge.
     */
    private int renderAptitudes(GuiGraphics matrices, int mouseX, int mouseY) {
        int x = this.frameX + 8;
        int y = this.bodyTop + 8;
        int width = this.frameWidth - 16;
        int columns = width >= 430 ? 3 : 2;
        // Ceiling division: five ids in three columns make (5 + 2) / 3 = 2 rows, and in two
        // columns they make 3 rows.
        int rows = (ALLOCATION_IDS.size() + columns - 1) / columns;
        int gap = 7;
        int availableHeight = Math.max(1, this.bodyBottom - y - 8);
        // For example, 200 pixels of height in 2 rows gives (200 - 7) / 2 = 96 per card.
        int cardHeight = Math.max(52, (availableHeight - gap * (rows - 1)) / rows);
        for (int index = 0; index < ALLOCATION_IDS.size(); index++) {
            String id = ALLOCATION_IDS.get(index);
            int row = index / columns;
            int column = index % columns;
            // Columns are placed by scaling width plus gap, and the gap is subtracted from the
            // next column's start. With width 504, columns start at offsets 0, 170 and 340 and are
            // 163, 163 and 164 wide, the last taking the rounding.
            int cardX = x + column * (width + gap) / columns;
            int nextX = x + (column + 1) * (width + gap) / columns - gap;
            int cardWidth = nextX - cardX;
            int cardY = y + row * (cardHeight + gap);
            this.renderAptitudeCard(matrices, id, cardX, cardY, cardWidth, cardHeight, mouseX, mouseY);
        }
        return y + rows * cardHeight + (rows - 1) * gap;
    }

    /**
     * The rank shown is the preview value, so plus and minus clicks appear at once; the cap comes
     * from the snapshot. The card-wide region is registered before the rank buttons, so
     * mouseClicked's reverse search gives clicks on a button to that button, while the rest of the
     * card opens the detail page.
     */
    private void renderAptitudeCard(GuiGraphics matrices, String id, int x, int y, int width, int height, int mouseX, int mouseY) {
        int rank = this.value(id);
        int cap = currentSnapshot().getAllocationCap(id, currentSnapshot().getAptitudeCategoryCap());
        boolean hovered = this.bodyContains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, height, hovered, false);
        this.addBodyRegion(x, y, width, height, true, () -> this.openDetailPage(DetailPage.APTITUDE, id));
        PixelAtlas.icon(matrices, aptitudeIcon(id), x + 6, y + 6);
        String title = TextFitter.fit(this.font, aptitudeTitle(id), Math.max(20, width - 38));
        LegacyGui.draw(this.font, matrices, title, x + 28, y + 9, ParchmentUi.GOLD);
        this.drawRankControls(matrices, x, y + 25, width, id, rank, cap, mouseX, mouseY);
        List<String> effects = aptitudeCardEffectLines(id, rank, height);
        int effectY = y + 49;
        // Cards 75 or more high show up to two effect lines, and shorter cards show only the
        // first. aptitudeEffectLines gives every branch at least one line.
        int shown = height >= 75 ? Math.min(2, effects.size()) : 1;
        for (int i = 0; i < shown; i++) {
            String effect = TextFitter.fit(this.font, effects.get(i), Math.max(1, width - 16));
            LegacyGui.draw(this.font, matrices, effect, x + 8, effectY + i * 12, ParchmentUi.TEXT);
        }
        // The "open tree" hint only fits on cards at least 88 high.
        if (height >= 88) {
            String open = tr("gui.solslevelingsystem.card.open_tree");
            LegacyGui.draw(this.font, matrices, open, x + width - 8 - this.font.width(open), y + height - 13, ParchmentUi.TEXT_DIM);
        }
        if (hovered) {
            this.appendAptitudeTooltip(id, rank, cap);
        }
    }

    /**
     * The header panel shows the preview rank and cap, the tree description and the current
     * effects joined with bar separators. The passive tree for the branch follows 57 pixels below
     * the header's top.
     */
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
        String effect = String.join("  |  ", effects);
        LegacyGui.draw(this.font, matrices, TextFitter.fit(this.font, effect, width - 50), x + 40, y + 35, ParchmentUi.TEXT);
        int treeY = y + 57;
        // Aptitudes without a passive tree get a placeholder panel
        if (!("solslevelingsystem:hp".equals(this.detailId)
                || "solslevelingsystem:def".equals(this.detailId)
                || "solslevelingsystem:dex".equals(this.detailId)
                || "solslevelingsystem:int/scholar".equals(this.detailId)
                || "solslevelingsystem:luck".equals(this.detailId))) {
            ParchmentUi.panel(matrices, x, treeY, width, 84, false, false);
            PixelAtlas.icon(matrices, PixelAtlas.Icon.PASSIVE_PATH, x + 14, treeY + 20, 32);
            LegacyGui.draw(this.font, matrices, tr("gui.solslevelingsystem.aptitude.tree.reserved"), x + 57, treeY + 23, ParchmentUi.GOLD);
            LegacyGui.draw(this.font, matrices, TextFitter.fit(this.font, tr("gui.solslevelingsystem.aptitude.tree.reserved.detail"), width - 72), x + 57, treeY + 40, ParchmentUi.TEXT_DIM);
            return treeY + 84;
        }
        return this.renderAptitudePassiveTree(matrices, this.detailId, x, treeY, width, mouseX, mouseY);
    }

    /**
     * Lays the passives out in one row of equal cells. Each cell has requirement text above its
     * node, a connector to the previous node, the name and level below, and an on/off button under
     * learned toggleable passives. Returns nodeTop + 84.
     */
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
        // Each passive gets width / count pixels, so 504 pixels and five passives give cells 100
        // wide.
        final int cellWidth = width / count;
        for (int index = 0; index < count; index++)
        {
            final String id = passiveIds.get(index);
            final int level = currentSnapshot().getAptitudePassiveLevel(id);
            final int maximum = aptitudePassiveMaxLevel(aptitudeId, id);
            final boolean enabled = currentSnapshot().isAptitudePassiveEnabled(id);
            final boolean canUpgrade = canUpgradeAptitudePassive(aptitudeId, id, level);
            final boolean canDowngrade = canDowngradeAptitudePassive(level);
            // Requirements are shown for the next level, or for the maximum once the passive is
            // maxed, so a maxed node still has a level to report.
            final int requirementLevel = Math.min(maximum, level + 1);
            final boolean playerRequirementMet = currentSnapshot().getPlayerLevel()
                    >= passiveRequiredPlayerLevel(aptitudeId, id, requirementLevel);
            // Rank requirements are checked against the committed rank, so ranks still pending in
            // the preview do not unlock a passive.
            final boolean aptitudeRequirementMet = committed(aptitudeId)
                    >= passiveRequiredAptitudeRank(aptitudeId, id, requirementLevel);
            final boolean unlockRequirementsMet = playerRequirementMet && aptitudeRequirementMet;
            // A node's centre is its cell's left edge plus half a cell. With 504 pixels and five
            // passives, index 2 centres at x + 2 * 504 / 5 + 50 = x + 251.
            final int centerX = x + index * width / count + (index == count - 1 ? width / count / 2 : width / count / 2);
            final int nodeX = centerX - nodeSize / 2;
            final boolean hovered = bodyContains(nodeX, nodeTop, nodeSize, nodeSize, mouseX, mouseY);

            drawAptitudePassiveRequirement(matrices, centerX, y + 14, aptitudeId, id, requirementLevel, level >= maximum,
                    playerRequirementMet, aptitudeRequirementMet);
            if (index > 0)
            {
                final int previousCenter = x + (index - 1) * width / count + width / count / 2;
                ParchmentUi.fill(matrices, previousCenter + nodeSize / 2 + 3, nodeTop + nodeSize / 2 - 1,
                        centerX - nodeSize / 2 - 3, nodeTop + nodeSize / 2 + 2, ParchmentUi.GOLD_DARK);
                // The connector into a node is drawn gold, then covered in gray while that node
                // has no levels, so only links into learned nodes stay gold.
                if (level <= 0)
                {
                    ParchmentUi.fill(matrices, previousCenter + nodeSize / 2 + 3, nodeTop + nodeSize / 2 - 1,
                            centerX - nodeSize / 2 - 3, nodeTop + nodeSize / 2 + 2, 0xFF3D5355);
                }
            }

            ParchmentUi.panel(matrices, nodeX, nodeTop, nodeSize, nodeSize, hovered, level > 0);
            ParchmentUi.requirementOutline(matrices, nodeX, nodeTop, nodeSize, nodeSize, unlockRequirementsMet);
            PixelAtlas.icon(matrices, aptitudePassiveIcon(aptitudeId, id), nodeX + 6, nodeTop + 6, 24);
            if (level <= 0) ParchmentUi.fill(matrices, nodeX + 4, nodeTop + 4, nodeX + nodeSize - 4,
                    nodeTop + nodeSize - 4, 0x70000000);
            ParchmentUi.requirementLock(matrices, nodeX + 23, nodeTop + 22, unlockRequirementsMet);
            // On a node, button 0 arms or sends an upgrade and button 1 a downgrade, each through
            // handleVitalityDoubleClick. Each button is enabled only when its can-check passes.
            addBodyRegion(nodeX, nodeTop, nodeSize, nodeSize, canUpgrade,
                    () -> handleVitalityDoubleClick(aptitudeId, id, VitalityPassiveAction.UPGRADE),
                    canDowngrade, () -> handleVitalityDoubleClick(aptitudeId, id, VitalityPassiveAction.DOWNGRADE));

            final String name = TextFitter.fit(font, aptitudePassiveName(id), Math.max(24, cellWidth - 4));
            LegacyGui.draw(font, matrices, name, centerX - font.width(name) / 2, nodeTop + 42,
                    level > 0 ? ParchmentUi.TEXT : ParchmentUi.TEXT_DIM);
            final String levelText = tr("gui.solslevelingsystem.level.node", level, maximum);
            LegacyGui.draw(font, matrices, levelText, centerX - font.width(levelText) / 2, nodeTop + 54,
                    level > 0 ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);

            // Only learned passives that their rules mark toggleable get the on/off button. It
            // sends TOGGLE directly, without the double-click step.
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
     * Every condition must hold: an editable view, no pending request, passives enabled in the
     * snapshot, a next level within the maximum, and both the committed aptitude rank and the
     * player level meeting that level's requirements.
     */
    private boolean canUpgradeAptitudePassive(String aptitudeId, String id, int level)
    {
        final int next = level + 1;
        return !isReadOnlyView() && !submitting && currentSnapshot().isPassivesEnabled()
                && next <= aptitudePassiveMaxLevel(aptitudeId, id)
                && committed(aptitudeId) >= passiveRequiredAptitudeRank(aptitudeId, id, next)
                && currentSnapshot().getPlayerLevel() >= passiveRequiredPlayerLevel(aptitudeId, id, next);
    }

    /**
     * A downgrade needs only an editable view, no pending request, passives enabled and at least
     * one learned level.
     */
    private boolean canDowngradeAptitudePassive(int level)
    {
        return !isReadOnlyView() && !submitting && currentSnapshot().isPassivesEnabled() && level > 0;
    }

    /**
     * Sends one passive change tagged with the snapshot revision. submitting is set before sending
     * and stays set after a successful send until syncSnapshot sees the next revision or an error.
     * If the bridge reports the send failed, the flag is cleared at once so the player can retry.
     */
    private void sendVitalityAction(String id, VitalityPassiveAction action)
    {
        if (submitting) return;
        submitting = true;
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
        // A click confirms only with the same passive, the same action and a time inside the
        // window. A click with a different action or on another passive arms that one instead.
        final boolean confirmed = id.equals(pendingPassiveClickId) && action == pendingPassiveClickAction
                && now - pendingPassiveClickAt <= PASSIVE_DOUBLE_CLICK_WINDOW_MILLIS;
        if (!confirmed)
        {
            pendingPassiveClickId = id;
            pendingPassiveClickAction = action;
            pendingPassiveClickAt = now;
            // The prompt naming the passive stays up for 1.4 seconds, longer than the 450 ms the
            // second click has.
            inlineMessage = tr(action == VitalityPassiveAction.UPGRADE
                    ? "gui.solslevelingsystem.passive.confirm_upgrade"
                    : "gui.solslevelingsystem.passive.confirm_downgrade", aptitudePassiveName(id));
            inlineMessageUntil = now + 1400L;
            return;
        }
        // The arm is cleared before sending, so a third quick click starts a new arm instead of
        // sending again.
        pendingPassiveClickId = "";
        pendingPassiveClickAction = null;
        pendingPassiveClickAt = 0L;
        sendVitalityAction(id, action);
    }

    /**
     * Builds the tooltip in this order: name and level, description, current and next effect,
     * upgrade and downgrade hints, toggle state, a live status line for passives that have one,
     * then either the shift-only extra info or a hint to hold shift.
     */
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
        // At most one status line is added, checked in this order. Except for last_reserves,
        // statuses are skipped on read-only snapshots.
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
            tooltipWrappedHighlightedNumbers(aptitudePassiveCurrentInfo(aptitudeId, id, level),
                    ChatFormatting.GRAY, ChatFormatting.DARK_GRAY);
            if (level < maxLevel)
            {
                tooltipWrappedRich(aptitudePassiveMaximumInfo(aptitudeId, id), ChatFormatting.WHITE, ChatFormatting.GREEN);
            }
            for (String mechanic : aptitudePassiveMechanicsInfo(aptitudeId, id))
            {
                if (!mechanic.isEmpty()) tooltipWrappedRich(mechanic, ChatFormatting.GRAY, ChatFormatting.AQUA);
            }
            tooltipLine(tr("gui.solslevelingsystem.passive.respec.info"), ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
            // The extra info ends with the next level's requirement line, highlighted green when
            // the upgrade is possible right now.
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

    /**
     * A running cooldown comes first, then the not-yet-rearmed state, and otherwise the passive
     * reads as ready.
     */
    private void appendLastResortStatus()
    {
        final ClientProgressSnapshot snapshot = currentSnapshot();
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
        // Reads the owner's mark and cooldown ticks from ClientTurningPointState. An active mark
        // takes precedence over a cooldown in both the text and the color.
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

    /**
     * The status key is built from the mode name, so mode "cooldown" gives
     * "gui.solslevelingsystem.passive.status.limit.cooldown". The five timed modes also pass the
     * remaining time. Ready is shown green, cooldown red and any other mode gold.
     */
    private void appendLimitBreakerStatus()
    {
        final ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        final String key = "gui.solslevelingsystem.passive.status.limit." + state.mode;
        final String value = "cooldown".equals(state.mode) || "crash".equals(state.mode)
                || "afterglow".equals(state.mode) || "active".equals(state.mode)
                || "offered".equals(state.mode)
                ? tr(key, formatTicks(state.remainingTicks()))
                : tr(key);
        tooltipEntry(tr("gui.solslevelingsystem.passive.status.label"), value,
                "ready".equals(state.mode) ? ChatFormatting.GREEN
                        : "cooldown".equals(state.mode) ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /**
     * Converts ticks to mm:ss.t, counting two ticks per tenth and rounding up. For example, 1205
     * ticks gives (1205 + 1) / 2 = 603 tenths: 603 / 600 = 1 minute, 60 % 60 = 0 seconds and 3
     * tenths, printed "01:00.3". Negative input prints zero.
     */
    private static String formatTicks(int ticks)
    {
        final long tenths = Math.max(0L, (ticks + 1L) / 2L);
        final long minutes = tenths / 600L;
        final long seconds = tenths / 10L % 60L;
        return String.format(Locale.ROOT, "%02d:%02d.%d", minutes, seconds, tenths % 10L);
    }

    /**
     * Because && binds tighter than ||, the adaptation id needs its maximum level and flow_state
     * needs level 5 or more, while the other four ids qualify at any level.
     */
    private static boolean hasAptitudeCooldownStatus(String id, int level)
    {
        return "solslevelingsystem:def/guarded".equals(id) || "solslevelingsystem:int/memory".equals(id)
                || "solslevelingsystem:luck/lucky_recovery".equals(id)
                || "solslevelingsystem:luck/overconfidence".equals(id)
                || "solslevelingsystem:def/adaptation".equals(id)
                && level >= DefensePassiveRules.maxLevel("solslevelingsystem:def/adaptation")
                || "solslevelingsystem:dex/flow_state".equals(id) && level >= 5;
    }

    /**
     * Mastery passives that get a live cooldown line in appendPassiveTooltip, shown only while the
     * passive is active and the snapshot is editable.
     */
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

    /**
     * Reads the remaining milliseconds for any passive id; zero or less reads as ready.
     */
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
     * Under ten seconds, tenths are shown rounded up, with 0.1 as the floor: 2350 ms gives
     * ceil(23.5) / 10 = 2.4, printed "2.4s", and 0 ms gives "0.1s". From ten seconds on, whole
     * seconds rounded up go to formatCooldown, so 61500 ms becomes 62 seconds, shown as 1 minute 2
     * seconds.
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

    /**
     * Card tooltip: the title, the preview rank, the description and the effects at that rank,
     * ending with the hint to open the tree.
     */
    private void appendAptitudeTooltip(String id, int rank, int cap) {
        tooltipLine(aptitudeTitle(id), ChatFormatting.GOLD, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.rank", rank, cap), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipDivider();
        tooltipWrapped(aptitudeDescription(id), ChatFormatting.WHITE);
        tooltipSection(tr("gui.solslevelingsystem.tooltip.current_effects"));
        for (String effect : aptitudeEffectLines(id, rank)) {
            tooltipHighlightedNumbers(effect, ChatFormatting.WHITE, ChatFormatting.GREEN, false);
        }
        tooltipDivider();
        tooltipLine(tr("gui.solslevelingsystem.card.click_tree"), ChatFormatting.YELLOW);
    }

    /**
     * Builds one or two effect lines for a branch at a rank by scaling per-rank balance values,
     * and multiplies fractions by 100 for display. Any id other than hp, def, dex or int/scholar
     * gets the luck lines. Luck's first line converts its loot luck through
     * FortuneLootScaling.bonusRollPercent instead.
     */
    private static List<String> aptitudeEffectLines(String id, int rank) {
        List<String> result = new ArrayList<>();
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        if ("solslevelingsystem:hp".equals(id)) {
            result.add(tr("gui.solslevelingsystem.aptitude.hp.current", balanceNumber(hpBonus(rank))));
        } else if ("solslevelingsystem:def".equals(id)) {
            result.add(tr("gui.solslevelingsystem.aptitude.def.armor", balanceNumber(rank * balance.aptitude("def_armor_per_rank"))));
            result.add(tr("gui.solslevelingsystem.aptitude.def.toughness", balanceNumber(rank * balance.aptitude("def_toughness_per_rank"))));
        } else if ("solslevelingsystem:dex".equals(id)) {
            result.add(tr("gui.solslevelingsystem.effect.movement", balanceNumber(rank * aptitudePercentPerRank(id))));
            result.add(tr("gui.solslevelingsystem.effect.attack_speed", balanceNumber(rank * balance.aptitude("dex_attack_speed_per_rank") * 100.0)));
        } else if ("solslevelingsystem:int/scholar".equals(id)) {
            result.add(tr("gui.solslevelingsystem.effect.scholar_xp", balanceNumber(rank * aptitudePercentPerRank(id))));
        } else {
            double lootLuck = rank * balance.aptitude("luck_attribute_per_rank");
            result.add(tr("gui.solslevelingsystem.effect.fortune_bonus_roll", balanceNumber(FortuneLootScaling.bonusRollPercent(lootLuck))));
            result.add(tr("gui.solslevelingsystem.effect.state_chance",
                    balanceNumber(rank * balance.aptitude("luck_state_chance_per_rank") * 100.0)));
        }
        return result;
    }

    /**
     * Dex cards under 75 high combine attack speed and movement speed into one compact line, since
     * such cards show only one effect line.
     */
    private static List<String> aptitudeCardEffectLines(String id, int rank, int cardHeight) {
        if ("solslevelingsystem:dex".equals(id) && cardHeight < 75) {
            BalanceParameters.Snapshot balance = BalanceParameters.get();
            return Collections.singletonList(tr("gui.solslevelingsystem.effect.dexterity_compact",
                    balanceNumber(rank * balance.aptitude("dex_attack_speed_per_rank") * 100.0),
                    balanceNumber(rank * balance.aptitude("dex_movement_speed_per_rank") * 100.0)));
        }
        return aptitudeEffectLines(id, rank);
    }

    /**
     * Unmatched ids fall through to the luck icon, as they do in the title, description and
     * tree-key helpers below.
     */
    private static PixelAtlas.Icon aptitudeIcon(String id) {
        if ("solslevelingsystem:hp".equals(id)) return PixelAtlas.Icon.APTITUDE_HP;
        if ("solslevelingsystem:def".equals(id)) return PixelAtlas.Icon.APTITUDE_DEF;
        if ("solslevelingsystem:dex".equals(id)) return PixelAtlas.Icon.APTITUDE_DEX;
        if ("solslevelingsystem:int/scholar".equals(id)) return PixelAtlas.Icon.APTITUDE_INT;
        return PixelAtlas.Icon.APTITUDE_LUCK;
    }

    private static String aptitudeTitle(String id) {
        if ("solslevelingsystem:hp".equals(id)) return tr("gui.solslevelingsystem.aptitude.hp.name");
        if ("solslevelingsystem:def".equals(id)) return tr("gui.solslevelingsystem.aptitude.def.name");
        if ("solslevelingsystem:dex".equals(id)) return tr("gui.solslevelingsystem.aptitude.dex.name");
        if ("solslevelingsystem:int/scholar".equals(id)) return tr("gui.solslevelingsystem.aptitude.int.name");
        return tr("gui.solslevelingsystem.aptitude.luck.name");
    }

    private static String aptitudeDescription(String id) {
        if ("solslevelingsystem:hp".equals(id)) return tr("gui.solslevelingsystem.aptitude.hp.description");
        if ("solslevelingsystem:def".equals(id)) return tr("gui.solslevelingsystem.aptitude.def.description");
        if ("solslevelingsystem:dex".equals(id)) return tr("gui.solslevelingsystem.aptitude.dex.description");
        if ("solslevelingsystem:int/scholar".equals(id)) return tr("gui.solslevelingsystem.aptitude.int.description");
        return tr("gui.solslevelingsystem.aptitude.luck.description");
    }

    /**
     * Key example: "solslevelingsystem:int/scholar" maps to
     * "gui.solslevelingsystem.aptitude.tree.int.description".
     */
    private static String aptitudeTreeDescription(String id) {
        return tr("gui.solslevelingsystem.aptitude.tree." + aptitudeTreeKey(id) + ".description");
    }

    private static String aptitudeTreeKey(String id) {
        if ("solslevelingsystem:hp".equals(id)) return "hp";
        if ("solslevelingsystem:def".equals(id)) return "def";
        if ("solslevelingsystem:dex".equals(id)) return "dex";
        if ("solslevelingsystem:int/scholar".equals(id)) return "int";
        return "luck";
    }

    /**
     * The hp id has no branch here and falls through to the vitality rules, so the hp tree shows
     * the vitality passives. The same fallback holds in each of the dispatch helpers below.
     */
    private static List<String> aptitudePassiveIds(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.ALL;
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.ALL;
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.ALL;
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.ALL;
        return VitalityPassiveRules.ALL;
    }

    private static int aptitudePassiveMaxLevel(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.maxLevel(id);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.maxLevel(id);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.maxLevel(id);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.maxLevel(id);
        return VitalityPassiveRules.maxLevel(id);
    }

    private static int passiveRequiredAptitudeRank(String aptitudeId, String id, int level) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.requiredAptitudeRank(id, level);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.requiredAptitudeRank(id, level);
        return VitalityPassiveRules.requiredAptitudeRank(id, level);
    }

    /**
     * Player-level requirements come from the client-side rule classes, while maximum levels and
     * rank requirements come from the core passive rules.
     */
    private static int passiveRequiredPlayerLevel(String aptitudeId, String id, int level) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return ClientDefenseRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return ClientDexterityRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return ClientIntellectRules.requiredPlayerLevel(id, level);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return ClientLuckRules.requiredPlayerLevel(id, level);
        return ClientVitalityRules.requiredPlayerLevel(id, level);
    }

    private static boolean isAptitudePassiveToggleable(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return DefensePassiveRules.isToggleable(id);
        if ("solslevelingsystem:dex".equals(aptitudeId)) return DexterityPassiveRules.isToggleable(id);
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return IntellectPassiveRules.isToggleable(id);
        if ("solslevelingsystem:luck".equals(aptitudeId)) return LuckPassiveRules.isToggleable(id);
        return VitalityPassiveRules.isToggleable(id);
    }

    private static String aptitudePassiveTreeTitleKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.passives";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.passives";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.passives";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.passives";
        return "gui.solslevelingsystem.vitality.passives";
    }

    private static String aptitudePassiveUnlockRankKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.unlock_fortitude";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.unlock_dexterity";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.unlock_intellect";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.unlock_fortune";
        return "gui.solslevelingsystem.vitality.unlock_vitality";
    }

    private static String aptitudePassiveRequirementKey(String aptitudeId) {
        if ("solslevelingsystem:def".equals(aptitudeId)) return "gui.solslevelingsystem.defense.requirement.full";
        if ("solslevelingsystem:dex".equals(aptitudeId)) return "gui.solslevelingsystem.dexterity.requirement.full";
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) return "gui.solslevelingsystem.intellect.requirement.full";
        if ("solslevelingsystem:luck".equals(aptitudeId)) return "gui.solslevelingsystem.fortune.requirement.full";
        return "gui.solslevelingsystem.vitality.requirement.full";
    }

    /**
     * Key example: "solslevelingsystem:def/guarded" becomes
     * "passive.solslevelingsystem.def.guarded.description".
     */
    private static String aptitudePassiveShortDescription(String id) {
        return tr("passive." + id.replace(':', '.').replace('/', '.') + ".description");
    }

    /**
     * Extra info for the current level, where level 0 gets the none text. Vitality passives are
     * told apart by id here, and any unmatched id is treated as last_reserves.
     */
    private static String aptitudePassiveCurrentInfo(String aptitudeId, String id, int level) {
        if (level <= 0) return tr("gui.solslevelingsystem.passive.current.none");
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseCurrentInfo(id, level);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityCurrentInfo(id, level);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectCurrentInfo(id, level);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckCurrentInfo(id, level);
        }
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) return tr("passive.solslevelingsystem.vitality.vital_overflow.current",
                balancePercent(VitalityPassiveRules.overflowConversion(level)),
                balancePercent(VitalityPassiveRules.overflowAbsorptionCap(level)), VitalityPassiveRules.overflowDurationSeconds());
        if ("solslevelingsystem:vitality/recuperation".equals(id)) return tr("passive.solslevelingsystem.vitality.recuperation.current",
                balancePercent(VitalityPassiveRules.recuperationBonus(level)));
        if ("solslevelingsystem:vitality/enduring_breath".equals(id)) return tr("passive.solslevelingsystem.vitality.enduring_breath.current",
                balancePercent(VitalityPassiveRules.breathCapacityBonus(level)));
        if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) return tr("passive.solslevelingsystem.vitality.adaptive_physique.current",
                balancePercent(VitalityPassiveRules.adaptiveReduction(level)));
        // last_reserves has two texts; once its level grants damage reduction, the resistant form
        // adds that percentage.
        if (VitalityPassiveRules.lastResortDamageReduction(level) > 0.0) {
            return tr("passive.solslevelingsystem.vitality.last_reserves.current.resistant",
                    balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                    balancePercent(VitalityPassiveRules.lastResortDamageReduction(level)),
                    VitalityPassiveRules.lastResortDurationSeconds(level),
                    VitalityPassiveRules.lastResortCooldownSeconds(level));
        }
        return tr("passive.solslevelingsystem.vitality.last_reserves.current", balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                VitalityPassiveRules.lastResortDurationSeconds(level), VitalityPassiveRules.lastResortCooldownSeconds(level));
    }

    /**
     * The same dispatch, evaluated at each passive's maximum level. The tooltip shows it only
     * while the passive is below that level.
     */
    private static String aptitudePassiveMaximumInfo(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseMaximumInfo(id);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityMaximumInfo(id);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectMaximumInfo(id);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckMaximumInfo(id);
        }
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) return tr("passive.solslevelingsystem.vitality.vital_overflow.maximum",
                balancePercent(VitalityPassiveRules.overflowConversion(VitalityPassiveRules.maxLevel(id))),
                balancePercent(VitalityPassiveRules.overflowAbsorptionCap(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/recuperation".equals(id)) return tr("passive.solslevelingsystem.vitality.recuperation.maximum",
                balancePercent(VitalityPassiveRules.recuperationBonus(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/enduring_breath".equals(id)) return tr("passive.solslevelingsystem.vitality.enduring_breath.maximum",
                balancePercent(VitalityPassiveRules.breathCapacityBonus(VitalityPassiveRules.maxLevel(id))));
        if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) return tr("passive.solslevelingsystem.vitality.adaptive_physique.maximum",
                balancePercent(VitalityPassiveRules.adaptiveReduction(VitalityPassiveRules.maxLevel(id))));
        return tr("passive.solslevelingsystem.vitality.last_reserves.maximum", balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(VitalityPassiveRules.maxLevel(id))),
                balancePercent(VitalityPassiveRules.lastResortDamageReduction(VitalityPassiveRules.maxLevel(id))),
                VitalityPassiveRules.lastResortDurationSeconds(VitalityPassiveRules.maxLevel(id)),
                VitalityPassiveRules.lastResortCooldownSeconds(VitalityPassiveRules.maxLevel(id)));
    }

    // Helpers that pick the mechanics text, icon, effect and balance info for each aptitude passive.

    private static List<String> aptitudePassiveMechanicsInfo(String aptitudeId, String id) {
        // Returns extra mechanics lines for a passive. In the luck, intellect and dexterity trees
        // an unmatched id gets that tree's last entry, while in the defense and vitality groups it
        // gets an empty list. The caller skips empty strings.
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.lucky_recovery.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            } else if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.lucky_drop.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            } else if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
                List<String> lines = new ArrayList<>();
                lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.mechanics"));
                lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.outcomes"));
                // The relic outcome only exists when the relic mod is installed
                if (ModList.get().isLoaded("solsrelicsystem")) {
                    lines.add(tr("passive.solslevelingsystem.luck.fateful_strike.relic"));
                }
                return lines;
            } else if ("solslevelingsystem:luck/limit_breaker".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.limit_breaker.mechanics"), tr("passive.solslevelingsystem.luck.limit_breaker.success"), tr("passive.solslevelingsystem.luck.limit_breaker.failure"));
            } else {
                return Arrays.asList(tr("passive.solslevelingsystem.luck.overconfidence.mechanics"), tr("passive.solslevelingsystem.luck.kill_filters"));
            }
        } else if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            if ("solslevelingsystem:int/potion_proficient".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.potion_proficient.mechanics"));
            } else if ("solslevelingsystem:int/night_eye".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.int.night_eye.mechanics"), tr("passive.solslevelingsystem.int.night_eye.potions"));
            } else if ("solslevelingsystem:int/merchants_wit".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.merchants_wit.mechanics"));
            } else if ("solslevelingsystem:int/field_study".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.int.field_study.mechanics"), tr("passive.solslevelingsystem.int.field_study.stacks"));
            } else {
                return Collections.singletonList(tr("passive.solslevelingsystem.int.memory.mechanics"));
            }
        } else if ("solslevelingsystem:dex".equals(aptitudeId)) {
            if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.efficient_stride.mechanics"));
            } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.agile_climber.mechanics"));
            } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.dex.mobile_handling.mechanics"));
            } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.dex.turning_point.mechanics"), tr("passive.solslevelingsystem.dex.turning_point.cost"));
            }
            return Arrays.asList(tr("passive.solslevelingsystem.dex.flow_state.mechanics"), tr("passive.solslevelingsystem.dex.flow_state.disruption"), tr("passive.solslevelingsystem.dex.flow_state.tiers"));
        } else if ("solslevelingsystem:def".equals(aptitudeId)) {
            if ("solslevelingsystem:def/steadfast".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.steadfast.mechanics"));
            } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.tempered_armor.mechanics"));
            } else if ("solslevelingsystem:def/guarded".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.guarded.mechanics"));
            } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
                return Collections.singletonList(tr("passive.solslevelingsystem.def.last_bastion.mechanics"));
            } else if ("solslevelingsystem:def/adaptation".equals(id)) {
                return Arrays.asList(tr("passive.solslevelingsystem.def.adaptation.mechanics"), tr("passive.solslevelingsystem.def.adaptation.categories"));
            } else {
                return Collections.emptyList();
            }
        } else if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.vital_overflow.mechanics"));
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.recuperation.mechanics"));
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.enduring_breath.mechanics"));
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.adaptive_physique.mechanics"));
        } else if ("solslevelingsystem:vitality/last_reserves".equals(id)) {
            return Collections.singletonList(tr("passive.solslevelingsystem.vitality.last_reserves.mechanics"));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each tree's last icon also covers any id not named before it.
     */
    private static PixelAtlas.Icon aptitudePassiveIcon(String aptitudeId, String id) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            if ("solslevelingsystem:def/steadfast".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_STEADFAST;
            } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_TEMPERED_ARMOR;
            } else if ("solslevelingsystem:def/guarded".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_GUARDED;
            } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
                return PixelAtlas.Icon.DEFENSE_LAST_BASTION;
            }
            return PixelAtlas.Icon.DEFENSE_ADAPTATION;
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_EFFICIENT_STRIDE;
            } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_AGILE_CLIMBER;
            } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_MOBILE_HANDLING;
            } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
                return PixelAtlas.Icon.DEXTERITY_TURNING_POINT;
            }
            return PixelAtlas.Icon.DEXTERITY_FLOW_STATE;
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            if ("solslevelingsystem:int/potion_proficient".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_POTION_PROFICIENT;
            } else if ("solslevelingsystem:int/night_eye".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_NIGHT_EYE;
            } else if ("solslevelingsystem:int/merchants_wit".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_MERCHANTS_WIT;
            } else if ("solslevelingsystem:int/field_study".equals(id)) {
                return PixelAtlas.Icon.INTELLECT_FIELD_STUDY;
            }
            return PixelAtlas.Icon.INTELLECT_MEMORY;
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            if ("solslevelingsystem:luck/lucky_recovery".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_LUCKY_RECOVERY;
            } else if ("solslevelingsystem:luck/lucky_drop".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_LUCKY_DROP;
            } else if ("solslevelingsystem:luck/fateful_strike".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_FATEFUL_STRIKE;
            } else if ("solslevelingsystem:luck/overconfidence".equals(id)) {
                return PixelAtlas.Icon.FORTUNE_OVERCONFIDENCE;
            }
            return PixelAtlas.Icon.FORTUNE_LIMIT_BREAKER;
        }
        // Vitality
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return PixelAtlas.Icon.VITALITY_OVERFLOW;
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return PixelAtlas.Icon.VITALITY_RECUPERATION;
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return PixelAtlas.Icon.VITALITY_BREATH;
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return PixelAtlas.Icon.VITALITY_ADAPTIVE;
        }
        return PixelAtlas.Icon.VITALITY_RESERVES;
    }

    /**
     * Builds the name key from the id, so "solslevelingsystem:luck/lucky_drop" gives
     * "passive.solslevelingsystem.luck.lucky_drop".
     */
    private static String aptitudePassiveName(String id) {
        return tr("passive." + id.replace(':', '.').replace('/', '.'));
    }

    /**
     * Short effect text for a given level, used as the current and next effect lines in the
     * tooltip. The dispatch mirrors aptitudePassiveCurrentInfo.
     */
    private static String aptitudePassiveEffect(String aptitudeId, String id, int level) {
        if ("solslevelingsystem:def".equals(aptitudeId)) {
            return defenseEffect(id, level);
        }
        if ("solslevelingsystem:dex".equals(aptitudeId)) {
            return dexterityEffect(id, level);
        }
        if ("solslevelingsystem:int/scholar".equals(aptitudeId)) {
            return intellectEffect(id, level);
        }
        if ("solslevelingsystem:luck".equals(aptitudeId)) {
            return luckEffect(id, level);
        }
        if ("solslevelingsystem:vitality/vital_overflow".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.vital_overflow.effect",
                    balancePercent(VitalityPassiveRules.overflowConversion(level)),
                    balancePercent(VitalityPassiveRules.overflowAbsorptionCap(level)),
                    VitalityPassiveRules.overflowDurationSeconds());
        } else if ("solslevelingsystem:vitality/recuperation".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.recuperation.effect",
                    balancePercent(VitalityPassiveRules.recuperationBonus(level)));
        } else if ("solslevelingsystem:vitality/enduring_breath".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.enduring_breath.effect",
                    balancePercent(VitalityPassiveRules.breathCapacityBonus(level)));
        } else if ("solslevelingsystem:vitality/adaptive_physique".equals(id)) {
            return tr("passive.solslevelingsystem.vitality.adaptive_physique.effect",
                    balancePercent(VitalityPassiveRules.adaptiveReduction(level)));
        } else if (VitalityPassiveRules.lastResortDamageReduction(level) > 0) {
            return tr("passive.solslevelingsystem.vitality.last_reserves.effect.resistant",
                    balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                    balancePercent(VitalityPassiveRules.lastResortDamageReduction(level)),
                    VitalityPassiveRules.lastResortDurationSeconds(level),
                    VitalityPassiveRules.lastResortCooldownSeconds(level));
        }
        return tr("passive.solslevelingsystem.vitality.last_reserves.effect",
                balancePercent(VitalityPassiveRules.lastResortAbsorptionFraction(level)),
                VitalityPassiveRules.lastResortDurationSeconds(level),
                VitalityPassiveRules.lastResortCooldownSeconds(level));
    }

    /**
     * Fractions from DefensePassiveRules become percentages through balancePercent, so 0.15 shows
     * as "15%". guarded's recharge time is passed as a raw number.
     */
    private static String defenseCurrentInfo(String id, int level) {
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.current",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.current",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.current",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            return tr("passive.solslevelingsystem.def.last_bastion.current",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.current",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    /**
     * Maximum-level text. The level comes from maxLevel, so the numbers show each passive at its
     * cap.
     */
    private static String defenseMaximumInfo(String id) {
        int level = DefensePassiveRules.maxLevel(id);
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.maximum",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.maximum",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.maximum",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            return tr("passive.solslevelingsystem.def.last_bastion.maximum",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.maximum",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    private static String defenseEffect(String id, int level) {
        if ("solslevelingsystem:def/steadfast".equals(id)) {
            return tr("passive.solslevelingsystem.def.steadfast.effect",
                    balancePercent(DefensePassiveRules.steadfastResistance(level)));
        } else if ("solslevelingsystem:def/tempered_armor".equals(id)) {
            return tr("passive.solslevelingsystem.def.tempered_armor.effect",
                    balancePercent(DefensePassiveRules.temperedDurabilityReduction(level)));
        } else if ("solslevelingsystem:def/guarded".equals(id)) {
            return tr("passive.solslevelingsystem.def.guarded.effect",
                    balancePercent(DefensePassiveRules.guardedReduction(level)),
                    DefensePassiveRules.guardedRechargeSeconds(level));
        } else if ("solslevelingsystem:def/last_bastion".equals(id)) {
            return tr("passive.solslevelingsystem.def.last_bastion.effect",
                    balancePercent(DefensePassiveRules.lastBastionReduction(level)),
                    balancePercent(DefensePassiveRules.lastBastionHealthThreshold()));
        }
        return tr("passive.solslevelingsystem.def.adaptation.effect",
                balancePercent(DefensePassiveRules.adaptationPerStack(level)),
                balancePercent(DefensePassiveRules.adaptationMaximum(level)));
    }

    /**
     * Ticks are divided by 20 and milliseconds by 1000 to give seconds. The flow stack time
     * divides by 20.0, so a value like 1.5 seconds keeps its fraction in balanceNumber.
     */
    private static String dexterityCurrentInfo(String id, int level) {
        if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
            return tr("passive.solslevelingsystem.dex.efficient_stride.current",
                    balancePercent(DexterityPassiveRules.efficientStrideReduction(level)));
        } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
            // Once the level prevents sliding, agile climber switches to its stable text.
            return tr(DexterityPassiveRules.agileClimberPreventsSliding(level)
                            ? "passive.solslevelingsystem.dex.agile_climber.current.stable"
                            : "passive.solslevelingsystem.dex.agile_climber.current",
                    balancePercent(DexterityPassiveRules.agileClimberBonus(level)));
        } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
            return tr("passive.solslevelingsystem.dex.mobile_handling.current",
                    balancePercent(DexterityPassiveRules.mobileHandlingPenaltyReduction(level)));
        } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
            return tr("passive.solslevelingsystem.dex.turning_point.current",
                    balancePercent(DexterityPassiveRules.turningPointChance(level)),
                    DexterityPassiveRules.turningPointDurationTicks(level) / 20,
                    DexterityPassiveRules.turningPointCooldownMillis(level) / 1000L);
        }
        return tr("passive.solslevelingsystem.dex.flow_state.current",
                balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)),
                balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)),
                balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0D));
    }

    private static String dexterityMaximumInfo(String id) {
        int level = DexterityPassiveRules.maxLevel(id);
        if ("solslevelingsystem:dex/efficient_stride".equals(id)) {
            return tr("passive.solslevelingsystem.dex.efficient_stride.maximum",
                    balancePercent(DexterityPassiveRules.efficientStrideReduction(level)));
        } else if ("solslevelingsystem:dex/agile_climber".equals(id)) {
            return tr("passive.solslevelingsystem.dex.agile_climber.maximum",
                    balancePercent(DexterityPassiveRules.agileClimberBonus(level)));
        } else if ("solslevelingsystem:dex/mobile_handling".equals(id)) {
            return tr("passive.solslevelingsystem.dex.mobile_handling.maximum",
                    balancePercent(DexterityPassiveRules.mobileHandlingPenaltyReduction(level)));
        } else if ("solslevelingsystem:dex/turning_point".equals(id)) {
            return tr("passive.solslevelingsystem.dex.turning_point.maximum",
                    balancePercent(DexterityPassiveRules.turningPointChance(level)),
                    DexterityPassiveRules.turningPointDurationTicks(level) / 20,
                    DexterityPassiveRules.turningPointCooldownMillis(level) / 1000L);
        }
        return tr("passive.solslevelingsystem.dex.flow_state.maximum",
                balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)),
                balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)),
                balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0D));
    }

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
        return tr("passive.solslevelingsystem.dex.flow_state.effect", balancePercent(DexterityPassiveRules.flowSpeedPerStack(level)), balancePercent(DexterityPassiveRules.flowMaximumSpeed(level)), balanceNumber(DexterityPassiveRules.flowStackTicks(level) / 20.0));
    }

    /**
     * The limit breaker text passes its cooldown in minutes (milliseconds / 60000) and its active
     * and crash times in seconds (ticks / 20).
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
        return tr("passive.solslevelingsystem.luck.limit_breaker.current", balancePercent(LimitBreakerRules.damageBonus(level)), balancePercent(LimitBreakerRules.movementBonus(level)), balancePercent(LimitBreakerRules.finalReduction(level)), balancePercent(LimitBreakerRules.ailmentReduction(level)), balancePercent(LimitBreakerRules.shieldFraction(level)), LimitBreakerRules.baseTicks(level) / 20, LimitBreakerRules.cooldownMillis(level) / 60000L, LimitBreakerRules.crashTicks(level) / 20);
    }

    private static String luckMaximumInfo(String id) {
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
        // The short effect form for limit breaker shows only the damage bonus, the movement bonus
        // and the duration.
        return tr("passive.solslevelingsystem.luck.limit_breaker.effect", balancePercent(LimitBreakerRules.damageBonus(level)), balancePercent(LimitBreakerRules.movementBonus(level)), LimitBreakerRules.baseTicks(level) / 20);
    }

    /**
     * Once the level qualifies, night eye switches to its continuous text. Otherwise its
     * adaptation time is shown in seconds and its vision time goes through formatCooldown.
     */
    private static String intellectCurrentInfo(String id, int level) {
        if ("solslevelingsystem:int/potion_proficient".equals(id)) {
            return tr("passive.solslevelingsystem.int.potion_proficient.current", balancePercent(IntellectPassiveRules.potionDurationBonus(level)));
        }
        if ("solslevelingsystem:int/night_eye".equals(id)) {
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                return tr("passive.solslevelingsystem.int.night_eye.current.infinite");
            }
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
            // The night eye maximum text takes no numbers.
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

    /**
     * Draws the rank text on the left, then minus and plus buttons at width - 48 and width - 25.
     * Each button moves the rank by one through adjust and is enabled by canDecrease or
     * canIncrease.
     */
    private void drawRankControls(GuiGraphics matrices, int x, int y, int width, String id, int rank, int cap, int mouseX, int mouseY) {
        String level = tr("gui.solslevelingsystem.rank", rank, cap);
        LegacyGui.draw(font, matrices, level, x + 8, y + 4, ParchmentUi.TEXT);
        int minusX = x + width - 48;
        int plusX = x + width - 25;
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

    /**
     * Fixed 18-pixel button. Hover only counts when enabled, and a disabled button still registers
     * a disabled region, which cycleFocus skips.
     */
    private void smallControl(GuiGraphics matrices, int x, int y, String label, boolean enabled, int mouseX, int mouseY, Runnable action) {
        boolean hovered = enabled && bodyContains(x, y, 18, 18, mouseX, mouseY);
        ParchmentUi.button(matrices, x, y, 18, 18, hovered, enabled, false);
        int color = enabled ? ParchmentUi.TEXT : 0xFF596869;
        LegacyGui.draw(font, matrices, label, x + (18 - font.width(label)) / 2, y + 5, color);
        addBodyRegion(x, y, 18, 18, enabled, action);
    }

    /**
     * Masteries tab: a held-item strip, then three mastery cards side by side that fill the rest
     * of the body, at least 112 high.
     */
    private int renderMasteries(GuiGraphics matrices, int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        int x = frameX + 8;
        int y = bodyTop + 8;
        int width = frameWidth - 16;
        boolean heldHovered = bodyContains(x, y, width, 34, mouseX, mouseY);
        ParchmentUi.panel(matrices, x, y, width, 34, heldHovered, true);
        // An inspection shows the item the inspected player's snapshot names. With no player the
        // hand is treated as empty.
        ItemStack held = isInspectionView()
                ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(snapshot.getHeldItemId())))
                : minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        // An empty hand still shows a stick as a placeholder icon, while the text reports the hand
        // as empty.
        renderBodyItem(held.isEmpty() ? new ItemStack(Items.STICK) : held, x + 6, y + 9);
        String heldName = held.isEmpty() ? tr("gui.solslevelingsystem.held.empty") : held.getHoverName().getString();
        String classification = snapshot.getHeldClassification().isEmpty()
                ? tr("gui.solslevelingsystem.classification.unclassified") : snapshot.getHeldClassification();
        LegacyGui.draw(font, matrices, TextFitter.fit(font, tr("gui.solslevelingsystem.held", heldName), width - 36), x + 29, y + 5, ParchmentUi.TEXT);
        LegacyGui.draw(font, matrices, TextFitter.fit(font, tr("gui.solslevelingsystem.classification", classification), width - 36), x + 29, y + 18, ParchmentUi.IRON);
        if (heldHovered) {
            tooltipLine(tr("gui.solslevelingsystem.held", heldName), ChatFormatting.GOLD, ChatFormatting.BOLD);
            tooltipDivider();
            tooltipWrapped(tr("gui.solslevelingsystem.classification", classification), ChatFormatting.AQUA);
        }
        y += 41;
        List<String> masteryIds = Arrays.asList("solslevelingsystem:str", "solslevelingsystem:weapon", "solslevelingsystem:range");
        int gap = 7;
        int cardHeight = Math.max(112, bodyBottom - y - 8);
        // Split the row evenly between the cards, leaving a gap between neighbours.
        for (int index = 0; index < masteryIds.size(); index++) {
            String masteryId = masteryIds.get(index);
            // Uses the same even split as the aptitude grid. With width 504 and gap 7, the three
            // cards start at offsets 0, 170 and 340 and are 163, 163 and 164 wide.
            int cardX = x + index * (width + gap) / masteryIds.size();
            int nextX = x + (index + 1) * (width + gap) / masteryIds.size() - gap;
            renderMasteryCard(matrices, masteryId, cardX, y, nextX - cardX, cardHeight, mouseX, mouseY);
        }
        return y + cardHeight;
    }

    /**
     * Places content at fixed offsets: title, level, EXP bar and text, the current bonus in two
     * lines, then the next passive in the lines that remain. Empty bonus and next-passive strings
     * from the snapshot are replaced by defaults computed here.
     */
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
        String bonus = mastery.getCurrentBonus().isEmpty()
                ? defaultMasteryBonus(masteryId, mastery.getLevel(), mastery.getCap()) : mastery.getCurrentBonus();
        LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.mastery.bonus.short"), x + 8, y + 67, ParchmentUi.GOLD);
        drawWrappedLines(matrices, bonus, x + 8, y + 79, width - 16, 2, ParchmentUi.TEXT);
        String next = mastery.getNextPassive().isEmpty()
                ? nextDefaultPassive(masteryId, mastery.getLevel(), mastery.getCap()) : mastery.getNextPassive();
        LegacyGui.draw(font, matrices, tr("gui.solslevelingsystem.mastery.next.short"), x + 8, y + 105, ParchmentUi.GOLD);
        // Lines for the next passive scale with card height: a 150-high card gets (150 - 120) / 11
        // = 2 lines, and cards under 142 high get one.
        drawWrappedLines(matrices, next, x + 8, y + 117, width - 16, Math.max(1, (height - 120) / 11), ParchmentUi.GOOD);
        addBodyRegion(x, y, width, height, true, new Runnable() {
            @Override
            public void run() {
                LevelingScreen.this.openDetailPage(DetailPage.MASTERY, masteryId);
            }
        });
        if (hovered) {
            appendMasteryTooltip(masteryId, mastery);
        }
    }

    /**
     * The header shows level, current bonus, EXP bar and text. The passive tree starts 64 pixels
     * below the header's top, and its bottom becomes the page's content bottom.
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
     * Draws a mastery's tree: a heading with the reset button, then a framed canvas with the
     * capstone card on top and up to five two-option rows below, joined by a vertical spine, then
     * an optional track row. In a row that has a choice, the option not chosen is drawn as sealed.
     */
    private int renderMasteryPassiveTree(GuiGraphics matrices, String masteryId, int x, int y, int width,
                                         int mouseX, int mouseY) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        List<ClientProgressSnapshot.PassiveView> passives = filterPassives(displayPassives(snapshot), masteryId);

        LegacyGui.draw(font, matrices,
                tr("gui.solslevelingsystem.mastery.passive_tree", masteryName(masteryId)), x + 2, y + 3, ParchmentUi.IRON);

        // RespecRules prices the reset from the number of chosen rows and the mastery level. With
        // no choices, the button is disabled and says so.
        int lockedChoices = snapshot.countMasteryRowChoices(masteryId);
        int masteryLevel = snapshot.getMastery(masteryId).getLevel();
        int resetLevels = RespecRules.masteryResetLevelCost(lockedChoices, masteryLevel);
        // Reset checks only the snapshot's own read-only flag.
        boolean canReset = lockedChoices > 0 && !snapshot.isReadOnly();
        String resetLabel = lockedChoices > 0
                ? tr("gui.solslevelingsystem.mastery.reset_button_levels", resetLevels)
                : tr("gui.solslevelingsystem.mastery.reset_none");
        // The button is as wide as the label plus 12, kept between 76 and 138 pixels.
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
        // Opens the reset dialog for this mastery with nothing focused.
        addBodyRegion(btnX, btnY, btnW, btnH, canReset, () -> {
            modalMasteryResetId = masteryId;
            modal = Modal.MASTERY_RESET_CONFIRM;
            focusIndex = -1;
        });

        String briefRule =
                TextFitter.fit(font, tr("gui.solslevelingsystem.mastery.tree_rule_brief"), width - 4);
        LegacyGui.draw(font, matrices, briefRule, x + 2, y + 15, ParchmentUi.TEXT_DIM);

        // Without passives for this mastery, only the heading and the rule line are drawn.
        if (passives.isEmpty()) {
            return y + 26;
        }

        Map<String, ClientProgressSnapshot.PassiveView> byId = new LinkedHashMap<>();
        for (ClientProgressSnapshot.PassiveView view : passives) {
            byId.put(view.getId(), view);
        }

        int treeTop = y + 26;
        int centerX = x + width / 2;
        int socketSize = 24;
        int branchOffset = 34;
        // For example, with width 504 the centre is x + 252, the left socket spans x + 194 to x +
        // 218 and the right socket starts at x + 286. That leaves 34 pixels on each side of centre
        // for the medallion and links, and names get up to 180 pixels.
        int leftSocketX = centerX - branchOffset - socketSize;
        int rightSocketX = centerX + branchOffset;
        int nameMaxW = Math.max(54, leftSocketX - x - 14);

        int capWidth = Math.min(width - 28, 224);
        int capX = centerX - capWidth / 2;
        int capHeight = 34;
        int rowPitch = 34;
        // The canvas height is fixed for five rows: 10 + 34 + 14 + 5 * 34 + 6 = 234 pixels,
        // whether or not every row is drawn.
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
        // The capstone counts as ready only when its level is reached and every row has a choice.
        // Readiness also lights the spine segment below the capstone.
        boolean capReady = capView != null && capView.isUnlocked() && allChosen;
        if (capView != null) {
            renderMasteryCapstoneCard(matrices, capView, capX, cursorY, capWidth, capHeight, mouseX, mouseY, allChosen);
        }
        int spineStartY = cursorY + capHeight;
        cursorY += capHeight + 14;

        int topRowMidY = cursorY + socketSize / 2;
        // The spine from the capstone stops 8 pixels above the top row's middle, leaving the
        // medallion clear.
        drawAscendingSpineSegment(matrices, centerX, spineStartY, topRowMidY - 8, capReady);

        // Rows are laid out from the highest tier at the top down to the first tier.
        for (int row = 4; row >= 0; row--) {
            List<PassiveDefinition> opts = PassiveCatalog.options(masteryId, row);
            // A row without two options, or whose options have no views, is skipped without
            // advancing cursorY, so the rows below move up.
            if (opts.size() < 2) {
                continue;
            }
            ClientProgressSnapshot.PassiveView optA = byId.get(opts.get(0).getId());
            ClientProgressSnapshot.PassiveView optB = byId.get(opts.get(1).getId());
            if (optA == null || optB == null) {
                continue;
            }

            // The row's level requirement is read from option A only. The medallion likewise shows
            // option A's level.
            boolean rowLevelMet = optA.isUnlocked();
            boolean rowChosen = snapshot.hasMasteryRowChoice(masteryId, row);
            // The frontier is the row the snapshot names as next selectable, provided it has no
            // choice yet and its level is reached. Only frontier and chosen sockets can be
            // clicked.
            boolean isFrontier = !rowChosen && row == nextRow && rowLevelMet;
            boolean pickedA = snapshot.isMasteryOptionSelected(optA.getId());
            boolean pickedB = snapshot.isMasteryOptionSelected(optB.getId());

            int midY = cursorY + socketSize / 2;
            // Each row above the lowest draws the spine down to the row below, lit once that lower
            // row has a choice.
            if (row > 0) {
                int lowerMidY = cursorY + rowPitch + socketSize / 2;
                boolean spineLit = snapshot.hasMasteryRowChoice(masteryId, row - 1);
                drawAscendingSpineSegment(matrices, centerX, midY + 8, lowerMidY - 8, spineLit);
            }

            // Hit areas extend over the name labels. The left one runs from 6 pixels inside the
            // canvas to the left socket's right edge; the right one runs from the right socket to
            // 6 pixels before the canvas edge.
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
            String lvLabel = "Lv " + optA.getRequiredLevel();
            int lvColor = rowChosen ? ParchmentUi.GOLD : (isFrontier ? 0xFFA6ECE4 : ParchmentUi.TEXT_DIM);
            LegacyGui.draw(font, matrices, lvLabel,
                    centerX - font.width(lvLabel) / 2, medY + 3, lvColor);

            // Each socket gets its rival's name, so the pick dialog can say which option the pick
            // will seal.
            renderMasterySocketNode(matrices, optA, optB.getName(), leftSocketX, cursorY, socketSize,
                    true, nameMaxW, leftHitX, leftHitW, hovA, pickedA, rowChosen && !pickedA, isFrontier);
            renderMasterySocketNode(matrices, optB, optA.getName(), rightSocketX, cursorY, socketSize,
                    false, nameMaxW, rightSocketX, rightHitW, hovB, pickedB, rowChosen && !pickedB, isFrontier);

            cursorY += rowPitch;
        }

        // The track section starts 6 pixels below the fixed canvas, however many rows were drawn.
        cursorY = treeTop + canvasHeight + 6;

        List<PassiveDefinition> track = PassiveCatalog.track(masteryId);
        if (!track.isEmpty()) {
            LegacyGui.draw(font, matrices,
                    tr("gui.solslevelingsystem.mastery.hand_mining_track"), x + 2, cursorY, ParchmentUi.IRON);
            cursorY += 12;

            int arrowGap = 10;
            // Track cards share the width minus 10-pixel arrow gaps, at least 70 each. Four cards
            // in 504 pixels get (500 - 30) / 4 = 117 each.
            int trackCardWidth = Math.max(70, (width - 4 - arrowGap * (track.size() - 1)) / track.size());
            int trackHeight = 24;
            for (int i = 0; i < track.size(); i++) {
                ClientProgressSnapshot.PassiveView tv = byId.get(track.get(i).getId());
                if (tv == null) {
                    continue;
                }
                int tx = x + 2 + i * (trackCardWidth + arrowGap);
                renderMasteryTreeCard(matrices, tv, tx, cursorY, trackCardWidth, trackHeight, mouseX, mouseY);
                if (i + 1 < track.size()) {
                    // The arrow after a card is lit when that card's passive is unlocked.
                    drawHorizontalTreeArrow(matrices, tx + trackCardWidth + 1, tx + trackCardWidth + arrowGap - 1,
                            cursorY + trackHeight / 2, tv.isUnlocked());
                }
            }
            cursorY += trackHeight + 4;
        }

        return cursorY;
    }

    /**
     * Draws the horizontal link between a socket and the row medallion, and nothing when the span
     * is empty. A sealed link is a thin line with a 6-pixel break in the middle; a chosen or
     * frontier link is 2 pixels thick, and any other link is 1 pixel.
     */
    private static void drawSkillBranch(GuiGraphics matrices, int x1, int x2, int midY,
                                        boolean chosen, boolean sealed, boolean frontier, boolean hovered) {
        if (x2 <= x1) {
            return;
        }
        if (sealed) {
            int mid = (x1 + x2) / 2;
            ParchmentUi.fill(matrices, x1, midY, mid - 3, midY + 1, 0xFF273236);
            ParchmentUi.fill(matrices, mid + 3, midY, x2, midY + 1, 0xFF273236);
            return;
        }
        if (chosen) {
            ParchmentUi.fill(matrices, x1, midY - 1, x2, midY + 1, ParchmentUi.GOLD);
        } else if (frontier) {
            int col = hovered ? 0xFF90F4E8 : 0xFF4BA29A;
            ParchmentUi.fill(matrices, x1, midY - 1, x2, midY + 1, col);
        } else {
            ParchmentUi.fill(matrices, x1, midY, x2, midY + 1, 0xFF28353B);
        }
    }

    /**
     * Draws a vertical spine piece 2 pixels wide. Pieces at least 7 pixels tall also get a small
     * chevron at their middle.
     */
    private static void drawAscendingSpineSegment(GuiGraphics matrices, int centerX, int topY, int bottomY, boolean lit) {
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
     * Draws one option socket, styled by whether it is chosen, sealed, on the frontier or none of
     * these, with its name beside it and a status dot when chosen. Clicking a chosen socket
     * toggles the passive; clicking a frontier socket opens the pick dialog.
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

        // Sealed sockets and sockets that are neither chosen nor on the frontier each get their
        // own overlay drawn over the icon.
        if (sealed) {
            ParchmentUi.fill(matrices, socketX + 2, socketY + 2,
                    socketX + size - 2, socketY + size - 2, 0xA80D1215);
        } else if (!chosen && !frontier) {
            ParchmentUi.fill(matrices, socketX + 2, socketY + 2,
                    socketX + size - 2, socketY + size - 2, 0x8810161A);
        }

        // The dot in the lower-right corner of a chosen socket takes one color when the passive is
        // active and another when it is not.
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
        // Names on the left side end 7 pixels before the socket; names on the right side start 7
        // pixels after it.
        int nameX = leftSide ? socketX - 7 - font.width(fittedName) : socketX + size + 7;
        int nameY = socketY + (size - 8) / 2;
        LegacyGui.draw(font, matrices, fittedName, nameX, nameY, nameColor);

        if (hovered) {
            appendPassiveTooltip(passive);
        }
        // Only chosen or frontier sockets take clicks, and only while the passive is enabled and
        // the snapshot is editable.
        boolean clickable = (chosen || frontier)
                && passive.isEnabled() && !currentSnapshot().isReadOnly();
        // The dialog fields are filled here, at click time, from this socket's passive and its
        // rival.
        addBodyRegion(hitX, socketY - 1, hitW, size + 2, clickable, () -> {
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
     * The capstone card counts as unlocked only when its level is reached and every tier has a
     * choice. Only then does it get the status dot and accept toggle clicks.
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

    /**
     * Draws a one-pixel rectangle border as four fills: top, bottom, left and right edges.
     */
    private static void drawBoxOutline(GuiGraphics matrices, int x, int y, int width, int height, int color) {
        ParchmentUi.fill(matrices, x, y, x + width, y + 1, color);
        ParchmentUi.fill(matrices, x, y + height - 1, x + width, y + height, color);
        ParchmentUi.fill(matrices, x, y, x + 1, y + height, color);
        ParchmentUi.fill(matrices, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Places cards in two columns, even indexes on the left and odd on the right, with rows 32
     * apart. Returns the bottom edge, so five passives give three rows and nodeTop + 96.
     */
    private int renderMasteryPassiveFallback(GuiGraphics matrices,
                                             List<ClientProgressSnapshot.PassiveView> passives,
                                             int x,
                                             int y,
                                             int width,
                                             int mouseX,
                                             int mouseY) {
        int cardWidth = Math.min(148, Math.max(112, (width - 52) / 2));
        int cardHeight = 24;
        int leftX = x + 14;
        int rightX = x + width - 14 - cardWidth;
        int nodeTop = y + 18;
        for (int index = 0; index < passives.size(); index++) {
            int nodeX = index % 2 == 0 ? leftX : rightX;
            int nodeY = nodeTop + (index / 2) * 32;
            renderMasteryTreeCard(matrices, passives.get(index), nodeX, nodeY, cardWidth, cardHeight, mouseX, mouseY);
        }
        return nodeTop + ((passives.size() + 1) / 2) * 32;
    }

    /**
     * Generic passive card, used for the track row. A disabled passive shows a warning icon
     * instead of its own, and a learned enabled one shows its active-state dot. Clicks toggle it
     * when it is learned, enabled and editable.
     */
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
        String name = TextFitter.fit(font, passive.getName(), width - 27);
        LegacyGui.draw(font, matrices, name, x + 24, y + 3, passive.isUnlocked() ? ParchmentUi.TEXT : ParchmentUi.TEXT_DIM);
        String required = tr("gui.solslevelingsystem.level.required_short", passive.getRequiredLevel());
        LegacyGui.draw(font, matrices, required, x + 24, y + 13, passive.isUnlocked() ? ParchmentUi.GOLD : ParchmentUi.TEXT_DIM);
        if (hovered) {
            appendPassiveTooltip(passive);
        }
        boolean toggleable = passive.isUnlocked() && passive.isEnabled() && !currentSnapshot().isReadOnly();
        addBodyRegion(x, y, width, height, toggleable,
                () -> sendVitalityAction(passive.getId(), VitalityPassiveAction.TOGGLE));
    }

    // Reorders a mastery's passives into display order. Unlisted entries keep
    // list order at the end.
    private static List<ClientProgressSnapshot.PassiveView> masteryDependencyOrder(
            String masteryId, List<ClientProgressSnapshot.PassiveView> passives) {
        // For example, "solslevelingsystem:weapon" with only four passives uses the order {0, 3,
        // 1, 4, 2, 5} and yields indexes 0, 3, 1, 2, because 4 and 5 are out of range and skipped.
        int[] order;
        if ("solslevelingsystem:str".equals(masteryId)) {
            order = new int[]{0, 4, 1, 2, 3, 5};
        } else if ("solslevelingsystem:weapon".equals(masteryId)) {
            order = new int[]{0, 3, 1, 4, 2, 5};
        } else {
            order = new int[]{1, 3, 0, 2, 4, 5};
        }
        List<ClientProgressSnapshot.PassiveView> result = new ArrayList<>();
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

    /**
     * Draws a 2-pixel shaft from fromX to toX with an 8-pixel-tall block at its end as the head.
     * Nothing is drawn unless toX is right of fromX.
     */
    private static void drawHorizontalTreeArrow(GuiGraphics matrices,
                                                int fromX,
                                                int toX,
                                                int centerY,
                                                boolean unlocked) {
        int color = unlocked ? ParchmentUi.GOLD_DARK : 0xFF3D5355;
        if (toX <= fromX) {
            return;
        }
        ParchmentUi.fill(matrices, fromX, centerY - 1, toX, centerY + 1, color);
        ParchmentUi.fill(matrices, toX - 4, centerY - 4, toX, centerY + 4, color);
    }

    /**
     * Vertical counterpart: a shaft from fromY to toY with an 8-pixel-wide head block at the
     * bottom.
     */
    private static void drawVerticalTreeArrow(GuiGraphics matrices,
                                              int centerX,
                                              int fromY,
                                              int toY,
                                              boolean unlocked) {
        int color = unlocked ? ParchmentUi.GOLD_DARK : 0xFF3D5355;
        if (toY <= fromY) {
            return;
        }
        ParchmentUi.fill(matrices, centerX - 1, fromY, centerX + 1, toY, color);
        ParchmentUi.fill(matrices, centerX - 4, toY - 4, centerX + 4, toY, color);
    }

    /**
     * Summary tooltip for a mastery card. Empty bonus, earning and next-passive texts from the
     * snapshot are replaced by defaults, and the latest-gain line appears only when the mastery
     * has one.
     */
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

    /**
     * The state section takes the first case that matches: disabled, locked by level, capstone
     * blocked, previous tier missing, pickable, locked out by the rival choice, and otherwise the
     * toggle hint with the active state plus a live cooldown for listed passives.
     */
    private void appendPassiveTooltip(ClientProgressSnapshot.PassiveView passive) {
        tooltipLine(tr("gui.solslevelingsystem.passive.named", passive.getName()),
                ChatFormatting.GREEN, ChatFormatting.BOLD);
        tooltipHighlightedNumbers(tr("gui.solslevelingsystem.passive.mastery_level",
                passive.getRequiredLevel()), ChatFormatting.GRAY, ChatFormatting.AQUA, false);
        tooltipDivider();
        String brief = MasteryPassiveText.brief(passive.getId());
        tooltipWrappedRich(brief.isEmpty() ? passive.getEffect() : brief,
                ChatFormatting.WHITE, ChatFormatting.GREEN);
        PassiveDefinition def = PassiveCatalog.byId(passive.getId());
        ClientProgressSnapshot snapshot = currentSnapshot();
        boolean isChoice = def != null && def.isChoice();
        boolean isCapstone = def != null && def.getSlot() == PassiveDefinition.Slot.CAPSTONE;
        boolean rowChosen = isChoice && snapshot.hasMasteryRowChoice(def.getMasteryId(), def.getRow());
        boolean isSelected = isChoice && snapshot.isMasteryOptionSelected(passive.getId());
        int nextRow = isChoice ? snapshot.nextSelectableMasteryRow(def.getMasteryId()) : -1;
        // A choice row counts as waiting on an earlier tier when it has no choice and is not the
        // next selectable row.
        boolean prevTierMissing = isChoice && !rowChosen && def.getRow() != nextRow;
        boolean capstoneBlocked = isCapstone && !snapshot.allMasteryRowsChosen(def.getMasteryId());
        tooltipSpacer();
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
            // The prompt names the level five below this one, at least 5. A level 20 option asks
            // for level 15, and a level 5 option asks for level 5.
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

    /**
     * Adds one literal line. Null text becomes an empty line, and an empty formatting list leaves
     * the line unstyled.
     */
    private void tooltipLine(String text, ChatFormatting... formatting) {
        MutableComponent line = Component.literal(text == null ? "" : text);
        if (formatting != null && formatting.length > 0) {
            line.withStyle(formatting);
        }
        hoverLines.add(line);
    }

    /**
     * A divider is a single gray dash on its own line.
     */
    private void tooltipDivider() {
        tooltipLine("-", ChatFormatting.DARK_GRAY);
    }

    private void tooltipSection(String text) {
        tooltipLine(text, ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    /**
     * Adds a blank line only when the tooltip is empty or its last line is not already blank, so
     * consecutive spacers collapse into one.
     */
    private void tooltipSpacer() {
        if (hoverLines.isEmpty() || !hoverLines.get(hoverLines.size() - 1).getString().isEmpty()) {
            tooltipLine("");
        }
    }

    /**
     * Splits the text around IMPORTANT_NUMBER matches. "Level 12 / 50" becomes "Level " and " / "
     * in the text color with "12" and "50" in the number color, all bold when bold is set.
     */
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
        // Text after the last number is appended in the text color; an empty input appends one
        // empty segment.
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

    /**
     * Wraps to a tooltip width between 150 and 290 pixels and highlights each wrapped line on its
     * own. A 520 frame uses 290; a 160 frame uses max(150, 128) = 150.
     */
    private void tooltipWrappedHighlightedNumbers(String text,
                                                  ChatFormatting textColor,
                                                  ChatFormatting numberColor) {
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
        // Null or empty text adds no lines.
        String value = text == null ? "" : text;
        if (value.isEmpty()) {
            return;
        }
        // Colors are computed once for the whole text, so a phrase split across a wrap keeps its
        // color on both lines.
        ChatFormatting[] colors = computeRichColors(value, textColor, numberColor);
        int cursor = 0;
        for (String line : TextFitter.wrap(font, value,
                Math.min(290, Math.max(150, frameWidth - 32)))) {
            if (line.isEmpty()) {
                tooltipLine("", textColor);
                continue;
            }
            // Each wrapped line is found again in the original text, searching from where the
            // previous line ended, rather than assuming the lines add up to the original. A line
            // that cannot be found falls back to number-only highlighting.
            int idx = value.indexOf(line, cursor);
            if (idx < 0) {
                tooltipHighlightedNumbers(line, textColor, numberColor, false);
                continue;
            }
            MutableComponent comp = Component.literal("");
            int runStart = 0;
            ChatFormatting runColor = colors[idx];
            // Runs of characters with the same color become one component. "Evasion 5%" yields a
            // gold "Evasion", a space in the text color and "5%" in the number color.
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
            cursor = idx + line.length();
        }
    }

    /**
     * Paint order sets priority, with later colors covering earlier ones: text color, then
     * conditions, mechanics, warnings and numbers. A number inside a warning phrase therefore
     * shows in the number color.
     */
    private static ChatFormatting[] computeRichColors(String value, ChatFormatting textColor,
                                                      ChatFormatting numberColor) {
        ChatFormatting[] colors = new ChatFormatting[value.length()];
        java.util.Arrays.fill(colors, textColor);
        applyColorPattern(value, RICH_CONDITION, ChatFormatting.YELLOW, colors);
        applyColorPattern(value, RICH_MECHANIC, ChatFormatting.GOLD, colors);
        applyColorPattern(value, RICH_WARNING, ChatFormatting.RED, colors);
        applyColorPattern(value, RICH_NUMBER, numberColor, colors);
        return colors;
    }

    /**
     * Paints each match's character range in the given color, covering any earlier color there.
     */
    private static void applyColorPattern(String value, Pattern pattern,
                                          ChatFormatting color, ChatFormatting[] colors) {
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            java.util.Arrays.fill(colors, matcher.start(), matcher.end(), color);
        }
    }

    /**
     * Wraps plain text at the tooltip width and gives every line the same formatting.
     */
    private void tooltipWrapped(String text, ChatFormatting... formatting) {
        for (String line : TextFitter.wrap(font, text,
                Math.min(290, Math.max(150, frameWidth - 32)))) {
            tooltipLine(line, formatting);
        }
    }

    /**
     * The label is gray. If the value has no number, it is drawn entirely in valueColor; otherwise
     * only the numbers are, with the text between them white. For example, "Cooldown 12s" gives a
     * white "Cooldown " and "12s" in valueColor.
     */
    private void tooltipEntry(String label, String value, ChatFormatting valueColor) {
        MutableComponent line = Component.literal(label);
        line.withStyle(ChatFormatting.GRAY);
        String safeValue = value == null ? "" : value;
        Matcher matcher = IMPORTANT_NUMBER.matcher(safeValue);
        if (!matcher.find()) {
            MutableComponent valueText = Component.literal(safeValue);
            valueText.withStyle(valueColor);
            line.append(valueText);
            hoverLines.add(line);
            return;
        }

        int start = 0;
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
        // With maxLines of 0 or less, nothing is drawn.
        if (maxLines <= 0) {
            return;
        }
        List<String> lines = TextFitter.wrap(font, text, width);
        int shown = Math.min(maxLines, lines.size());
        for (int index = 0; index < shown; index++) {
            String line = lines.get(index);
            if (index == shown - 1 && lines.size() > shown) {
                // The last shown line gets "..." appended and is fitted again, which trims it back
                // to the width.
                line = TextFitter.fit(font, line + "...", width);
            }
            LegacyGui.draw(font, matrices, line, x, y + index * 11, color);
        }
    }

    /**
     * The footer depends on the view. Detail pages show a hint. The Aptitudes tab shows the points
     * status with Clear and Confirm or Respec buttons, or a read-only note. The other tabs show a
     * hint.
     */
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
            // If any branch is below its committed rank, the preview counts as a respec, and the
            // mode text, the button label and the button's danger style all switch.
            String mode = tr(hasRefunds()
                    ? "gui.solslevelingsystem.footer.respec_preview"
                    : "gui.solslevelingsystem.footer.allocation_preview");
            String status = tr("gui.solslevelingsystem.footer.available", mode, projected);
            LegacyGui.draw(font, matrices, TextFitter.fit(font, status, Math.max(40, frameWidth - 160)),
                    frameX + 10, footerTop + 10, projected < 0 ? ParchmentUi.BAD : ParchmentUi.TEXT);

            int buttonHeight = 18;
            int confirmWidth = 68;
            int clearWidth = 54;
            int confirmX = frameX + frameWidth - confirmWidth - 9;
            int clearX = confirmX - clearWidth - 5;
            boolean changed = previewChanged();
            // Clear is enabled whenever the preview differs and nothing is pending. It reseeds the
            // preview from the committed snapshot and closes any dialog.
            drawFooterButton(matrices, clearX, footerTop + 5, clearWidth, buttonHeight,
                    tr("gui.solslevelingsystem.button.clear"), changed && !submitting, false,
                    mouseX, mouseY, new Runnable() {
                        @Override
                        public void run() {
                            copyCommittedToPreview();
                            modal = Modal.NONE;
                        }
                    });
            // Confirm also needs non-negative projected points, so an overspent preview cannot be
            // sent.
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

    /**
     * Footer buttons sit outside the scrolled body, so addRegion stores their rectangles in screen
     * coordinates without clipping.
     */
    private void drawFooterButton(GuiGraphics matrices, int x, int y, int width, int height, String label,
                                  boolean enabled, boolean danger, int mouseX, int mouseY, Runnable action) {
        boolean hovered = enabled && contains(x, y, width, height, mouseX, mouseY);
        ParchmentUi.button(matrices, x, y, width, height, hovered, enabled, danger);
        String fitted = TextFitter.fit(font, label, Math.max(1, width - 4));
        LegacyGui.draw(font, matrices, fitted, x + (width - font.width(fitted)) / 2, y + 5,
                enabled ? ParchmentUi.TEXT : 0xFF596869);
        addRegion(x, y, width, height, enabled, action);
    }

    /**
     * Drawn only when content is taller than the body. For example, 200 visible and 400 content
     * give a 194-pixel track and a 97-pixel thumb; at scroll 100 of a 200 range, the thumb sits 48
     * pixels down.
     */
    private void renderScrollBar(GuiGraphics matrices) {
        int visible = Math.max(1, bodyBottom - bodyTop);
        if (bodyContentHeight <= visible) {
            return;
        }
        int barX = frameX + frameWidth - 6;
        int barTop = bodyTop + 3;
        int barHeight = visible - 6;
        ParchmentUi.fill(matrices, barX, barTop, barX + 2, barTop + barHeight, 0x80617778);
        int thumbHeight = Math.max(12, barHeight * visible / bodyContentHeight);
        int range = Math.max(1, bodyContentHeight - visible);
        int thumbY = barTop + (barHeight - thumbHeight) * bodyScroll / range;
        ParchmentUi.fill(matrices, barX - 1, thumbY, barX + 3, thumbY + thumbHeight, ParchmentUi.GOLD_DARK);
    }

    /**
     * Hidden once the message is empty or its deadline has passed; otherwise drawn centred at the
     * top edge of the frame.
     */
    private void renderInlineMessage(GuiGraphics matrices) {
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
     * Opens the dialog that matches the current preview. Does nothing when nothing changed, points
     * would go negative, or a request is pending.
     */
    private void beginConfirmation() {
        if (!previewChanged() || projectedAvailable() < 0 || submitting) {
            return;
        }
        // Old regions are dropped and focus is set to 0, so on the next frame the keyboard lands
        // on the dialog's first button, Cancel.
        hitRegions.clear();
        focusIndex = 0;
        if (hasRefunds()) {
            // Refunds need a server quote before the respec can be confirmed
            modal = Modal.WAITING_QUOTE;
            // submitting stays set while waiting, which keeps editing locked. If the quote request
            // could not be sent, the dialog closes again.
            submitting = true;
            if (!ClientPacketBridge.requestRespecQuote(currentSnapshot().getRevision(), allocationTarget())) {
                submitting = false;
                modal = Modal.NONE;
            }
        } else {
            modal = Modal.ALLOCATION_CONFIRM;
        }
    }

    /**
     * Renders the active dialog over a darkened screen. Only Cancel and, except while waiting for
     * a quote, Confirm are registered as regions, because the list is cleared first.
     */
    private void renderModal(GuiGraphics matrices, int mouseX, int mouseY) {
        ParchmentUi.fill(matrices, 0, 0, width, height, 0xB0000000);
        hitRegions.clear();

        // Dialog width is at most 314 and shrinks with smaller frames; height is fixed per dialog
        // kind.
        int modalWidth = Math.min(314, frameWidth - 24);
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
            // The player's current experience level is compared with the reset cost. Without a
            // player it counts as 0, which disables Confirm whenever the cost is above 0.
            int haveLv = minecraft != null && minecraft.player != null ? minecraft.player.experienceLevel : 0;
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
            // Lists each changed branch as a before-to-after line, with reductions in the warning
            // color, at most four lines.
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
                // The quote is checked again here because it may expire, or the snapshot may
                // change, while the dialog is open. In that case Confirm is disabled and a stale
                // notice replaces the cost.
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

        // The buttons sit 27 pixels above the dialog bottom, 74 wide, on either side of its centre
        // with 8 pixels between them.
        int buttonY = modalY + modalHeight - 27;
        int buttonWidth = 74;
        int cancelX = modalX + modalWidth / 2 - buttonWidth - 4;
        int confirmX = modalX + modalWidth / 2 + 4;
        drawModalButton(matrices, cancelX, buttonY, buttonWidth, 18,
                tr("gui.solslevelingsystem.button.cancel"), true, false,
                mouseX, mouseY, new Runnable() {
                    @Override
                    public void run() {
                        // Cancel also releases the submitting lock, so a wait for a quote can be
                        // abandoned.
                        modal = Modal.NONE;
                        submitting = false;
                        focusIndex = -1;
                    }
                });
        // While waiting for a quote, only Cancel is offered.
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
     * Sends the request behind the open dialog. Mastery pick and reset close their dialog at once.
     * Allocation and respec keep it open with submitting set until syncSnapshot reacts. A failed
     * send clears the lock and closes the dialog.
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
            // The remaining case is respec: the stored quote must exist and not be expired, and
            // its nonce and revision are sent back.
            ClientLevelingState.RespecQuote quote = ClientLevelingState.getRespecQuote();
            sent = quote != null && !quote.isExpired(System.currentTimeMillis())
                    && ClientPacketBridge.confirmRespec(quote.getNonce(), quote.getRevision());
        }
        if (!sent) {
            submitting = false;
            modal = Modal.NONE;
        }
    }

    /**
     * Moves a preview rank one step in the delta's direction, and only when the matching can-check
     * allows it. Larger deltas still move one rank.
     */
    private void adjust(String id, int delta) {
        if (isReadOnlyView() || submitting) {
            return;
        }
        int current = value(id);
        if (delta < 0 && canDecrease(id)) {
            preview.put(id, current - 1);
        } else if (delta > 0 && canIncrease(id)) {
            preview.put(id, current + 1);
        }
    }

    /**
     * Lowering is allowed down to 0, even below the committed rank, which turns the preview into a
     * respec.
     */
    private boolean canDecrease(String id) {
        return !isReadOnlyView() && !submitting && value(id) > 0;
    }

    /**
     * Raising needs at least one projected point left and a rank below the branch cap.
     */
    private boolean canIncrease(String id) {
        if (isReadOnlyView() || submitting || projectedAvailable() <= 0) {
            return false;
        }
        int cap = branchCap(id);
        return value(id) < cap;
    }

    /**
     * Passes the snapshot's aptitude category cap along with the id to get the branch's cap.
     */
    private int branchCap(String id) {
        ClientProgressSnapshot snapshot = currentSnapshot();
        return snapshot.getAllocationCap(id, snapshot.getAptitudeCategoryCap());
    }

    /**
     * Available points after pending edits. With 3 available, a committed total of 10 and a
     * preview total of 12, 3 - (12 - 10) = 1 remains; refunding down to 8 gives 5.
     */
    private int projectedAvailable() {
        ClientProgressSnapshot snapshot = currentSnapshot();
        return snapshot.getAvailableAptitudePoints()
                - (previewTotal() - recognizedCommittedTotal());
    }

    /**
     * Sums preview ranks over ALLOCATION_IDS only.
     */
    private int previewTotal() {
        int total = 0;
        for (String id : ALLOCATION_IDS) {
            total += value(id);
        }
        return total;
    }

    /**
     * Sums committed ranks over the same ids, so the difference from previewTotal is the net
     * change in points.
     */
    private int recognizedCommittedTotal() {
        int total = 0;
        for (String id : ALLOCATION_IDS) {
            total += committed(id);
        }
        return total;
    }

    /**
     * True as soon as any branch's preview rank differs from its committed rank.
     */
    private boolean previewChanged() {
        for (String id : ALLOCATION_IDS) {
            if (value(id) != committed(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any branch's preview rank is below its committed rank.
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
     * Missing entries read as 0, and negative values are clamped to 0.
     */
    private int value(String id) {
        Integer value = preview.get(id);
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Committed ranks are read from the snapshot at call time.
     */
    private int committed(String id) {
        return currentSnapshot().getAllocation(id);
    }

    /**
     * Clickable rectangle in screen coordinates, with an action for mouse button 0 and an optional
     * one for button 1.
     */
    private static final class HitRegion {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean primaryEnabled;
        private final Runnable primaryAction;
        private final boolean secondaryEnabled;
        private final Runnable secondaryAction;

        /**
         * The enabled flags are fixed when the region is drawn, so a click acts on the state the
         * frame showed.
         */
        private HitRegion(
            int x,
            int y,
            int width,
            int height,
            boolean primaryEnabled,
            Runnable primaryAction,
            boolean secondaryEnabled,
            Runnable secondaryAction) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.primaryEnabled = primaryEnabled;
            this.primaryAction = primaryAction;
            this.secondaryEnabled = secondaryEnabled;
            this.secondaryAction = secondaryAction;
        }

        /**
         * Buttons other than 0 and 1 are never enabled.
         */
        private boolean isEnabled(int button) {
            return button == 0 ? primaryEnabled
                : button == 1 && secondaryEnabled;
        }

        /**
         * Any button other than 0 runs the secondary action; callers check isEnabled first.
         */
        private void run(int button) {
            Runnable action = button == 0 ? primaryAction
                : secondaryAction;
            if (action != null) {
                action.run();
            }
        }

        /**
         * Half-open bounds: the right and bottom edges lie outside the region.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Returns the preview ranks as a new ordered map. The same map shape is sent with commit and
     * quote requests and compared with the quote's target.
     */
    private Map<String, Integer> allocationTarget() {
        LinkedHashMap<String, Integer> target = new LinkedHashMap<>();
        for (String id : ALLOCATION_IDS) {
            target.put(id, value(id));
        }
        return target;
    }

    /**
     * Searches regions newest first, so the top-most control wins. A hit moves focus to that
     * region, plays a click and runs its action. While a dialog is open, clicks that hit nothing
     * are swallowed so the view behind stays inert.
     */
    @Override
    public boolean mouseClicked(
        double mouseX,
        double mouseY,
        int button) {
        if (button == 0 || button == 1) {
            for (int i = hitRegions.size() - 1; i >= 0; i--) {
                HitRegion region = hitRegions.get(i);
                if (region.isEnabled(button) && region.contains(mouseX, mouseY)) {
                    focusIndex = i;
                    ClientUiSounds.click();
                    region.run(button);
                    return true;
                }
            }
            if (modal != Modal.NONE) {
                return true;
            }
        }
        return super.mouseClicked(
            mouseX,
            mouseY,
            button);
    }

    /**
     * Ignored while a dialog is open, and handled only with the pointer over the body. Each notch
     * moves 24 pixels regardless of its size, and positive deltas scroll up.
     */
    @Override
    public boolean mouseScrolled(
        double mouseX,
        double mouseY,
        double deltaX,
        double deltaY) {
        if (modal != Modal.NONE) {
            return true;
        }

        if (mouseY >= bodyTop && mouseY < bodyBottom) {
            bodyScroll -= (int) Math.signum(deltaY) * 24;
            clampScroll();
            // Regions from the last frame now point at old positions, so they are dropped until
            // the next render.
            invalidateInputGeometry();
            return true;
        }

        return super.mouseScrolled(
            mouseX,
            mouseY,
            deltaX,
            deltaY);
    }

    /**
     * Branch order matters: the screen's own key closes it, then one key code closes a dialog or,
     * with none open, a detail page. Later branches handle focus, activation, tab numbers and
     * scrolling.
     */
    @Override
    public boolean keyPressed(
        int keyCode,
        int scanCode,
        int modifiers) {
        // The key bound to OPEN_SCREEN closes the screen. It is checked before everything else, so
        // it works even with a dialog open.
        if (LevelingKeyBindings.OPEN_SCREEN.matches(
            keyCode,
            scanCode)) {
            minecraft.setScreen(null);
            return true;
        }

        // This key code first dismisses an open dialog and releases the submitting lock. Only a
        // later press closes a detail page, and with neither open the key reaches the default
        // handling.
        if (keyCode == 256 && modal != Modal.NONE) {
            modal = Modal.NONE;
            submitting = false;
            focusIndex = -1;
            return true;
        }

        if (keyCode == 256 && detailPage != DetailPage.NONE) {
            closeDetailPage();
            return true;
        }

        // This key code moves focus; with modifier bit 1 set, it moves backward.
        if (keyCode == 258) {
            cycleFocus((modifiers & 1) != 0 ? -1 : 1);
            return true;
        }
        // These three key codes run the focused region's primary action when it is enabled. They
        // are consumed either way while something is focused.
        if ((keyCode == 257 || keyCode == 335 || keyCode == 32)
            && focusIndex >= 0 && focusIndex < hitRegions.size()) {
            HitRegion region = hitRegions.get(focusIndex);
            if (region.isEnabled(0)) {
                ClientUiSounds.click();
                region.run(0);
            }
            return true;
        }

        // Number keys from 1 select the tab at the same position and close any detail page. They
        // do nothing while a dialog is open.
        if (modal == Modal.NONE
            && keyCode >= GLFW.GLFW_KEY_1
            && keyCode < GLFW.GLFW_KEY_1 + Tab.values().length) {
            tab = Tab.values()[keyCode - GLFW.GLFW_KEY_1];
            detailPage = DetailPage.NONE;
            detailId = "";
            bodyScroll = 0;
            invalidateInputGeometry();
            return true;
        }

        // Keyboard scrolling moves 24 pixels, the same as one wheel notch.
        if (modal == Modal.NONE
            && (keyCode == GLFW.GLFW_KEY_PAGE_UP
                || keyCode == GLFW.GLFW_KEY_UP)) {
            bodyScroll -= 24;
            clampScroll();
            invalidateInputGeometry();
            return true;
        }

        if (modal == Modal.NONE
            && (keyCode == GLFW.GLFW_KEY_PAGE_DOWN
                || keyCode == GLFW.GLFW_KEY_DOWN)) {
            bodyScroll += 24;
            clampScroll();
            invalidateInputGeometry();
            return true;
        }

        return super.keyPressed(
            keyCode,
            scanCode,
            modifiers);
    }

    /**
     * Steps through regions with wraparound, skipping disabled ones. For example, with four
     * regions and focus 3, direction +1 tries index 0 first. If no region is enabled, focus stays
     * where it was.
     */
    private void cycleFocus(int direction) {
        if (hitRegions.isEmpty()) {
            focusIndex = -1;
            return;
        }
        int next = focusIndex;
        for (int tries = 0; tries < hitRegions.size(); tries++) {
            next = (next + direction + hitRegions.size()) % hitRegions.size();
            if (hitRegions.get(next).isEnabled(0)) {
                focusIndex = next;
                return;
            }
        }
    }

    /**
     * Only the upper bound is checked; -1 passes through as no focus.
     */
    private int clampFocus(int value) {
        return value >= hitRegions.size() ? -1 : value;
    }

    /**
     * Registers a region as given, without clipping, for controls outside the scrolled body such
     * as tabs, the back button and footer or dialog buttons.
     */
    private void addRegion(
        int x,
        int y,
        int width,
        int height,
        boolean enabled,
        Runnable action) {
        HitRegion region = new HitRegion(x, y, width, height, enabled, action, false, null);
        hitRegions.add(region);

    }

    /**
     * Draws the focus outline only when the focused region is enabled.
     */
    private void renderFocusedRegion(GuiGraphics matrices) {
        if (focusIndex < 0 || focusIndex >= hitRegions.size()) {
            return;
        }
        HitRegion region = hitRegions.get(focusIndex);
        if (region.isEnabled(0)) {
            ParchmentUi.focus(matrices, region.x, region.y, region.width, region.height);
        }
    }

    /**
     * Body controls with a single action use this overload; no secondary action is registered.
     */
    private void addBodyRegion(
        int x,
        int y,
        int width,
        int height,
        boolean enabled,
        Runnable action) {
        addBodyRegion(x, y, width, height, enabled, action, false, null);
    }

    /**
     * Clips the region to the visible body at the current scroll through ScrollViewport.clip. A
     * null result adds nothing; otherwise the returned rectangle is what mouseClicked and the
     * focus outline use.
     */
    private void addBodyRegion(
        int x,
        int y,
        int width,
        int height,
        boolean primaryEnabled,
        Runnable primaryAction,
        boolean secondaryEnabled,
        Runnable secondaryAction) {
        ScrollViewport.Rect visible = ScrollViewport.clip(
            x,
            y,
            width,
            height,
            bodyScroll,
            bodyTop,
            bodyBottom);
        if (visible == null) {
            return;
        }
        hitRegions.add(new HitRegion(
            visible.x,
            visible.y,
            visible.width,
            visible.height,
            primaryEnabled,
            primaryAction,
            secondaryEnabled,
            secondaryAction));
    }

    /**
     * OpenGL scissor boxes use window pixels with the origin at the bottom-left. GUI coordinates
     * are therefore multiplied by the GUI scale and y is flipped from the window height. The box
     * is inset 4 pixels from the frame sides.
     */
    private void enableBodyScissor() {
        double scale = minecraft.getWindow().getGuiScale();
        int sx = (int) Math.floor((frameX + 4) * scale);
        int sy = minecraft.getWindow().getHeight() - (int) Math.ceil(bodyBottom * scale);
        int sw = (int) Math.ceil((frameWidth - 8) * scale);
        int sh = (int) Math.ceil(Math.max(1, bodyBottom - bodyTop) * scale);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
            Math.max(0, sx),
            Math.max(0, sy),
            Math.max(1, sw),
            Math.max(1, sh));
    }

    /**
     * Must follow every enableBodyScissor call, or later drawing stays clipped to the body.
     */
    private static void disableBodyScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Limits scroll to between 0 and content minus visible height. For example, 308 content in a
     * 208 body allows 0 to 100, and content that fits forces 0.
     */
    private void clampScroll() {
        int visible = Math.max(1, bodyBottom - bodyTop);
        bodyScroll = Math.max(
            0,
            Math.min(
                bodyScroll,
                Math.max(
                    0,
                    bodyContentHeight - visible)));
    }

    /**
     * Drops regions, focus and tooltip lines that describe a layout about to change; the next
     * render rebuilds them.
     */
    private void invalidateInputGeometry() {
        hitRegions.clear();
        focusIndex = -1;
        hoverLines.clear();
    }

    /**
     * Draws an item at body logical coordinates, relying on the pose translation render has
     * already applied. Empty stacks, and calls made before the first frame has stored
     * activeGraphics, draw nothing.
     */
    private void renderBodyItem(
        ItemStack stack,
        int x,
        int logicalY) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (activeGraphics != null) {
            activeGraphics.renderItem(
                stack,
                x,
                logicalY);
        }
    }

    /**
     * Hover test for body content given in logical coordinates. Scroll offset and clipping are
     * left to ScrollViewport.contains.
     */
    private boolean bodyContains(
        int x,
        int logicalY,
        int width,
        int height,
        double mouseX,
        double mouseY) {
        return ScrollViewport.contains(
            x,
            logicalY,
            width,
            height,
            bodyScroll,
            bodyTop,
            bodyBottom,
            mouseX,
            mouseY);
    }

    /**
     * Item for the overview cards: the str id gets an iron pickaxe, weapon an iron sword, and any
     * other id a bow.
     */
    private ItemStack masteryIcon(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return new ItemStack(Items.IRON_PICKAXE);
        }
        return "solslevelingsystem:weapon".equals(id)
            ? new ItemStack(Items.IRON_SWORD)
            : new ItemStack(Items.BOW);
    }

    /**
     * The same three-way split as masteryIcon, returning atlas icons for the masteries tab and
     * detail page.
     */
    private static PixelAtlas.Icon masteryAtlasIcon(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return PixelAtlas.Icon.MASTERY_STR;
        }
        return "solslevelingsystem:weapon".equals(id)
            ? PixelAtlas.Icon.MASTERY_WEAPON
            : PixelAtlas.Icon.MASTERY_RANGE;
    }

    /**
     * Screen-space rectangle test with the right and bottom edges excluded, used for tabs, the
     * back button and footer and dialog buttons.
     */
    private static boolean contains(
        int x,
        int y,
        int width,
        int height,
        double mouseX,
        double mouseY) {
        return mouseX >= x
            && mouseX < x + width
            && mouseY >= y
            && mouseY < y + height;
    }

    /**
     * A player id whose two halves are both zero counts as empty; render then shows the loading
     * panel, and the header shows dashes.
     */
    private static boolean isEmptySnapshot(
        ClientProgressSnapshot snapshot) {
        return snapshot.getPlayerId().getMostSignificantBits() == 0L
            && snapshot.getPlayerId().getLeastSignificantBits() == 0L;
    }

    /**
     * Any id other than str and weapon is named as the range mastery. The weapon key ends in
     * "weap" rather than "weapon".
     */
    private static String masteryName(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return tr("mastery.solslevelingsystem.str");
        }
        if ("solslevelingsystem:weapon".equals(id)) {
            return tr("mastery.solslevelingsystem.weap");
        }
        return tr("mastery.solslevelingsystem.range");
    }

    /**
     * Short names for the dialog's rank-change lines; unmatched ids read as luck.
     */
    private static String aptitudeShortName(String id) {
        if ("solslevelingsystem:hp".equals(id)) {
            return tr("aptitude.solslevelingsystem.hp");
        }
        if ("solslevelingsystem:def".equals(id)) {
            return tr("aptitude.solslevelingsystem.def");
        }
        if ("solslevelingsystem:dex".equals(id)) {
            return tr("aptitude.solslevelingsystem.dex");
        }
        if ("solslevelingsystem:int/scholar".equals(id)) {
            return tr("aptitude.solslevelingsystem.int_scholar");
        }
        return tr("aptitude.solslevelingsystem.luck");
    }

    private static double hpBonus(int rank) {
        return AptitudeEffects.maxHealthForRank(rank);
    }

    /**
     * Returns the per-rank fraction times 100. Ids other than dex and int/scholar use the luck
     * state chance key.
     */
    private static double aptitudePercentPerRank(String id) {
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        String key = "solslevelingsystem:dex".equals(id) ? "dex_movement_speed_per_rank"
            : "solslevelingsystem:int/scholar".equals(id) ? "int_scholar_vanilla_xp_per_rank"
            : "luck_state_chance_per_rank";
        return balance.aptitude(key) * 100.0;
    }

    /**
     * Shows hours and minutes and drops the seconds: 3725 seconds gives 1 hour 2 minutes, and 59
     * seconds gives 0 minutes.
     */
    private static String formatDuration(long seconds) {
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return hours > 0L
            ? tr("gui.solslevelingsystem.duration.hours_minutes", hours, minutes)
            : tr("gui.solslevelingsystem.duration.minutes", minutes);
    }

    /**
     * Negative input counts as 0. 125 seconds gives 2 minutes 5 seconds, and 45 seconds uses the
     * seconds-only form.
     */
    private static String formatCooldown(long seconds) {
        long bounded = Math.max(0L, seconds);
        long minutes = bounded / 60L;
        long remainder = bounded % 60L;
        return minutes > 0L
            ? tr("gui.solslevelingsystem.duration.minutes_seconds", minutes, remainder)
            : tr("gui.solslevelingsystem.duration.seconds", remainder);
    }

    private static String formatTenths(long tenths) {
        long whole = tenths / 10L;
        long fraction = Math.abs(tenths % 10L);
        // Values between -1 and 0 have no sign in the whole part.
        String sign = tenths < 0L && whole == 0L ? "-" : "";
        // Examples: 12345 gives "1,234.5", 20 gives "2", -15 gives "-1.5" and -5 gives "-0.5".
        return sign + NUMBER.format(whole) + (fraction == 0L ? "" : "." + fraction);
    }

    /**
     * Adds "+" for zero and positive values, so 25 gives "+2.5" and -5 gives "-0.5".
     */
    private static String signedTenths(long tenths) {
        return (tenths >= 0L ? "+" : "") + formatTenths(tenths);
    }

    /**
     * One fixed decimal with a sign: 2.5 gives "+2.5", 0 gives "+0.0" and -1 gives "-1.0".
     */
    private static String signed(double value) {
        return (value >= 0.0 ? "+" : "") + ONE_DECIMAL.format(value);
    }

    /**
     * Appends a percent sign to signed, so 4 gives "+4.0%".
     */
    private static String signedPercent(double value) {
        return signed(value) + "%";
    }

    /**
     * Formats MasteryRules.baseBonus as a percentage with one decimal. str uses the unarmed
     * wording; the others use the classified wording.
     */
    private static String defaultMasteryBonus(String id, int level, int cap) {
        return tr("solslevelingsystem:str".equals(id)
            ? "gui.solslevelingsystem.mastery.bonus.unarmed"
            : "gui.solslevelingsystem.mastery.bonus.classified",
            ONE_DECIMAL.format(MasteryRules.baseBonus(id, level, cap) * 100.0));
    }

    /**
     * Default earning rule for each mastery; unmatched ids get the range rule.
     */
    private static String defaultEarningRule(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return tr("gui.solslevelingsystem.mastery.earning.str");
        }
        if ("solslevelingsystem:weapon".equals(id)) {
            return tr("gui.solslevelingsystem.mastery.earning.weap");
        }
        return tr("gui.solslevelingsystem.mastery.earning.range");
    }

    /**
     * Finds the first milestone the mastery level has not reached and names the passive at the
     * same position. Past the last milestone it returns the all-unlocked text. Each milestone
     * level comes from MasteryRules.milestoneLevel, given a base level from 5 to 30 and the
     * mastery's cap.
     */
    private static String nextDefaultPassive(String id, int current, int cap) {
        String[] keys;
        if ("solslevelingsystem:str".equals(id)) {
            keys = new String[] {
                "passive.solslevelingsystem.str.iron_fists_i",
                "passive.solslevelingsystem.str.ore_breaker_i",
                "passive.solslevelingsystem.str.ore_breaker_ii",
                "passive.solslevelingsystem.str.ancient_breaker",
                "passive.solslevelingsystem.str.iron_fists_ii",
                "passive.solslevelingsystem.str.titan_hands"
            };
        } else if ("solslevelingsystem:weapon".equals(id)) {
            keys = new String[] {
                "passive.solslevelingsystem.weap.balanced_grip_i",
                "passive.solslevelingsystem.weap.opening_strike",
                "passive.solslevelingsystem.weap.rooted_stance",
                "passive.solslevelingsystem.weap.balanced_grip_ii",
                "passive.solslevelingsystem.weap.executioners_edge",
                "passive.solslevelingsystem.weap.weapon_master"
            };
        } else {
            keys = new String[] {
                "passive.solslevelingsystem.range.steady_aim",
                "passive.solslevelingsystem.range.longshot_i",
                "passive.solslevelingsystem.range.point_blank_control",
                "passive.solslevelingsystem.range.longshot_ii",
                "passive.solslevelingsystem.range.hunters_finish",
                "passive.solslevelingsystem.range.marksman"
            };
        }
        int[] canonical = {5, 10, 15, 20, 25, 30};
        for (int i = 0; i < canonical.length; i++) {
            int level = MasteryRules.milestoneLevel(canonical[i], cap);
            if (current < level) {
                return tr("gui.solslevelingsystem.passive.next", level, tr(keys[i]));
            }
        }
        return tr("gui.solslevelingsystem.passive.all_unlocked");
    }

    /**
     * Uses the snapshot's passive list when it has one. Otherwise it builds views for all three
     * masteries from PassiveCatalog, computing their state here.
     */
    private static List<ClientProgressSnapshot.PassiveView> displayPassives(
        ClientProgressSnapshot snapshot) {
        if (!snapshot.getPassives().isEmpty()) {
            return snapshot.getPassives();
        }
        List<ClientProgressSnapshot.PassiveView> result = new ArrayList<>();
        for (String masteryId : new String[] {
            "solslevelingsystem:str",
            "solslevelingsystem:weapon",
            "solslevelingsystem:range"}) {
            ClientProgressSnapshot.MasteryView mastery = snapshot.getMastery(masteryId);
            for (PassiveDefinition def : PassiveCatalog.forMastery(masteryId)) {
                // The definition's level is resolved against this mastery's cap, and a passive is
                // unlocked once the mastery level reaches it.
                int required = def.resolvedLevel(mastery.getCap());
                boolean unlocked = mastery.getLevel() >= required;
                // Track passives also need the hand-mining feature flag to count as enabled.
                boolean miningPassive = def.isTrack();
                boolean enabled = snapshot.isPassivesEnabled()
                    && (!miningPassive
                        || ClientServerFeatureFlags.isHandMiningEnabled());
                // A passive is active only when it is unlocked, enabled, selected and toggled on.
                boolean selected = snapshot.isMasteryOptionSelected(def.getId());
                boolean toggled = snapshot.isMasteryPassiveEnabled(def.getId());
                String id = def.getId();
                String displayName = MasteryPassiveText.name(def.getId());
                String briefText = MasteryPassiveText.brief(def.getId());
                boolean available = enabled && unlocked && selected && toggled;
                result.add(new ClientProgressSnapshot.PassiveView(
                    id,
                    masteryId,
                    displayName,
                    required,
                    briefText,
                    unlocked,
                    enabled,
                    available));
            }
        }
        return result;
    }

    /**
     * Turns a fraction into percent text: 0.125 gives "12.5%" and 1 gives "100%".
     */
    private static String balancePercent(double fraction) {
        return balanceNumber(fraction * 100.0) + "%";
    }

    /**
     * Synchronized because DecimalFormat keeps internal state between calls and this instance is
     * shared.
     */
    private static String balanceNumber(double value) {
        synchronized (BALANCE_NUMBER) {
            return BALANCE_NUMBER.format(value);
        }
    }

    /**
     * Looks up a translation key with format arguments through I18n.
     */
    private static String tr(String key, Object... arguments) {
        return I18n.get(key, arguments);
    }

    /**
     * Builds six milestone passives for a mastery from a fixed id array, which therefore needs at
     * least six entries. Availability here ignores row selection, unlike displayPassives.
     */
    private static void addDefaultPassives(
        List<ClientProgressSnapshot.PassiveView> target,
        ClientProgressSnapshot snapshot,
        String masteryId,
        String[] ids) {
        ClientProgressSnapshot.MasteryView mastery = snapshot.getMastery(masteryId);
        int[] canonical = {5, 10, 15, 20, 25, 30};
        for (int i = 0; i < canonical.length; i++) {
            int required = MasteryRules.milestoneLevel(canonical[i], mastery.getCap());
            boolean unlocked = mastery.getLevel() >= required;
            // For str, positions 1, 2, 3 and 5 count as mining passives and also need the
            // hand-mining flag.
            boolean miningPassive =
                "solslevelingsystem:str".equals(masteryId) && (i == 1 || i == 2 || i == 3 || i == 5);
            boolean enabled = snapshot.isPassivesEnabled()
                && (!miningPassive || ClientServerFeatureFlags.isHandMiningEnabled());
            String passiveId = ids[i];
            boolean toggled = snapshot.isMasteryPassiveEnabled(passiveId);
            String displayName = MasteryPassiveText.name(passiveId);
            String briefText = MasteryPassiveText.brief(passiveId);
            boolean available = enabled && unlocked && toggled;
            target.add(new ClientProgressSnapshot.PassiveView(
                passiveId,
                masteryId,
                displayName,
                required,
                briefText,
                unlocked,
                enabled,
                available));
        }
    }

    /**
     * Keeps one mastery's passives and sorts them by required level, then by id, so options of
     * equal level keep a stable order.
     */
    private static List<ClientProgressSnapshot.PassiveView> filterPassives(
        List<ClientProgressSnapshot.PassiveView> source,
        String masteryId) {
        List<ClientProgressSnapshot.PassiveView> result = new ArrayList<>();
        for (ClientProgressSnapshot.PassiveView passive : source) {
            if (masteryId.equals(passive.getMasteryId())) {
                result.add(passive);
            }
        }
        Collections.sort(
            result,
            new Comparator<ClientProgressSnapshot.PassiveView>() {
                @Override
                public int compare(
                    ClientProgressSnapshot.PassiveView left,
                    ClientProgressSnapshot.PassiveView right) {
                    int level = Integer.compare(left.getRequiredLevel(), right.getRequiredLevel());
                    return level != 0 ? level : left.getId().compareTo(right.getId());
                }
            });
        return result;
    }
}
