package com.pelnera.levelingsystem.client.gui;

import com.pelnera.levelingsystem.client.input.ClientUiSounds;
import com.pelnera.levelingsystem.client.input.LevelingKeyBindings;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.state.ClientServerFeatureFlags;
import com.pelnera.levelingsystem.client.text.MasteryPassiveText;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.passive.PassiveDefinition;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public final class LevelingScreen extends Screen {
    private static final DecimalFormat NUMBER = new DecimalFormat("#,##0");
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("#,##0.0");
    private static final DecimalFormat BALANCE_NUMBER = new DecimalFormat("0.####");

    private static final List<String> ALLOCATION_IDS = Collections.unmodifiableList(Arrays.asList(
        "solslevelingsystem:hp", "solslevelingsystem:def", "solslevelingsystem:dex",
        "solslevelingsystem:int/scholar", "solslevelingsystem:luck"));

    private enum Tab {
        OVERVIEW("gui.solslevelingsystem.tab.overview"),
        APTITUDES("gui.solslevelingsystem.tab.aptitudes"),
        MASTERIES("gui.solslevelingsystem.tab.masteries");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }

    }

    private enum DetailPage { NONE, APTITUDE, MASTERY }

    private static final class HitRegion {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean primaryEnabled;
        private final Runnable primaryAction;
        private final boolean secondaryEnabled;
        private final Runnable secondaryAction;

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
         * Button 0 maps to primary and 1 to secondary; any other button is never enabled.
         */
        private boolean isEnabled(int button) {
            return button == 0 ? primaryEnabled
                : button == 1 && secondaryEnabled;
        }

        /**
         * Any non-zero button takes the secondary action, so callers check isEnabled first.
         */
        private void run(int button) {
            Runnable action = button == 0 ? primaryAction
                : secondaryAction;
            if (action != null) {
                action.run();
            }
        }

        /**
         * The right and bottom edges are exclusive, so adjacent regions never both match.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
        }
    }

    private int frameX;
    private int frameWidth;

    private int bodyTop;
    private int bodyBottom;

    private int bodyScroll;
    private int bodyContentHeight;
    private Tab tab = Tab.OVERVIEW;
    private DetailPage detailPage = DetailPage.NONE;
    private String detailId = "";

    /**
     * LinkedHashMap keeps the ALLOCATION_IDS order.
     */
    private Map<String, Integer> allocationTarget() {
        LinkedHashMap<String, Integer> target = new LinkedHashMap<>();
        for (String id : ALLOCATION_IDS) {
            target.put(id, value(id));
        }
        return target;
    }

    private final List<HitRegion> hitRegions = new ArrayList<>();

    private final List<Component> hoverLines = new ArrayList<>();
    private GuiGraphics activeGraphics;
    /**
     * -1 means nothing is focused.
     */
    private int focusIndex = -1;
    private Modal modal = Modal.NONE;
    private boolean submitting;

    @Override
    public boolean mouseClicked(
        double mouseX,
        double mouseY,
        int button) {
        if (button == 0 || button == 1) {
            // Regions are checked newest first, so a region added later wins where it overlaps an
            // earlier one.
            for (int i = hitRegions.size() - 1; i >= 0; i--) {
                HitRegion region = hitRegions.get(i);
                if (region.isEnabled(button) && region.contains(mouseX, mouseY)) {
                    // The clicked region takes keyboard focus, so Tab and Enter carry on from the
                    // last click.
                    focusIndex = i;
                    ClientUiSounds.click();
                    region.run(button);
                    return true;
                }
            }
            // While a modal is open, a click that hits no region is swallowed and never reaches
            // the screen underneath.
            if (modal != Modal.NONE) {
                return true;
            }
        }
        return super.mouseClicked(
            mouseX,
            mouseY,
            button);
    }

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
            // Each wheel notch moves 24 pixels whatever the delta's size; only its sign counts.
            bodyScroll -= (int) Math.signum(deltaY) * 24;
            clampScroll();
            // Hit regions were clipped at the old scroll offset and would be misplaced, so they
            // and the focus are dropped.
            invalidateInputGeometry();
            return true;
        }

        return super.mouseScrolled(
            mouseX,
            mouseY,
            deltaX,
            deltaY);
    }

    @Override
    public boolean keyPressed(
        int keyCode,
        int scanCode,
        int modifiers) {
        if (LevelingKeyBindings.OPEN_SCREEN.matches(
            keyCode,
            scanCode)) {
            minecraft.setScreen(null);
            return true;
        }

        // 256 is GLFW Escape. It closes an open modal before a detail page, and only then falls
        // through to the default close.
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

        // 258 is GLFW Tab; modifier bit 1 is Shift, which reverses the direction.
        if (keyCode == 258) {
            cycleFocus((modifiers & 1) != 0 ? -1 : 1);
            return true;
        }
        // Enter, keypad Enter and Space run the focused primary action. The key is consumed even
        // when that action is disabled.
        if ((keyCode == 257 || keyCode == 335 || keyCode == 32)
            && focusIndex >= 0 && focusIndex < hitRegions.size()) {
            HitRegion region = hitRegions.get(focusIndex);
            if (region.isEnabled(0)) {
                ClientUiSounds.click();
                region.run(0);
            }
            return true;
        }

        // Keys 1 to N pick tabs by enum order, so 1 is OVERVIEW and a new tab extends the range.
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

    private void cycleFocus(int direction) {
        if (hitRegions.isEmpty()) {
            focusIndex = -1;
            return;
        }
        int next = focusIndex;
        // At most one full lap. If no region is enabled, focus stays where it was.
        for (int tries = 0; tries < hitRegions.size(); tries++) {
            // Adding the size keeps the value non-negative, since Java's % keeps the dividend's
            // sign. From 0 going back on 5 regions gives (0 - 1 + 5) % 5 = 4.
            next = (next + direction + hitRegions.size()) % hitRegions.size();
            if (hitRegions.get(next).isEnabled(0)) {
                focusIndex = next;
                return;
            }
        }
    }

    private int clampFocus(int value) {
        return value >= hitRegions.size() ? -1 : value;
    }

    private void addRegion(
        int x,
        int y,
        int width,
        int height,
        boolean enabled,
        Runnable action) {
        // Regions added here answer only the primary button, and their coordinates are not shifted
        // by scroll.
        HitRegion region = new HitRegion(x, y, width, height, enabled, action, false, null);
        hitRegions.add(region);

    }

    private void renderFocusedRegion(GuiGraphics matrices) {
        if (focusIndex < 0 || focusIndex >= hitRegions.size()) {
            return;
        }
        HitRegion region = hitRegions.get(focusIndex);
        // A disabled focused region gets no outline.
        if (region.isEnabled(0)) {
            ParchmentUi.focus(matrices, region.x, region.y, region.width, region.height);
        }
    }

    private void addBodyRegion(
        int x,
        int y,
        int width,
        int height,
        boolean enabled,
        Runnable action) {
        addBodyRegion(x, y, width, height, enabled, action, false, null);
    }

    private void addBodyRegion(
        int x,
        int y,
        int width,
        int height,
        boolean primaryEnabled,
        Runnable primaryAction,
        boolean secondaryEnabled,
        Runnable secondaryAction) {
        // Coordinates here are content coordinates. A null result adds no region, so rows scrolled
        // out of the body can be neither clicked nor focused.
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

    private void enableBodyScissor() {
        double scale = minecraft.getWindow().getGuiScale();
        // The frame is inset by 4 on each side. Start edges floor and sizes ceil, so partly
        // covered pixels stay inside the clip.
        int sx = (int) Math.floor((frameX + 4) * scale);
        // GL scissor uses framebuffer pixels with the origin at the bottom left, so y is flipped.
        // At scale 2, window height 720 and bodyBottom 200, sy = 720 - 400 = 320.
        int sy = minecraft.getWindow().getHeight() - (int) Math.ceil(bodyBottom * scale);
        int sw = (int) Math.ceil((frameWidth - 8) * scale);
        int sh = (int) Math.ceil(Math.max(1, bodyBottom - bodyTop) * scale);
        // Scissoring stays on until disableBodyScissor is called.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
            Math.max(0, sx),
            Math.max(0, sy),
            Math.max(1, sw),
            Math.max(1, sh));
    }

    private static void disableBodyScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private void clampScroll() {
        // Scroll stays within 0 to contentHeight - visible. Content of 300 in a body of 200 allows
        // up to 100; shorter content pins it to 0.
        int visible = Math.max(1, bodyBottom - bodyTop);
        bodyScroll = Math.max(
            0,
            Math.min(
                bodyScroll,
                Math.max(
                    0,
                    bodyContentHeight - visible)));
    }

    private void invalidateInputGeometry() {
        hitRegions.clear();
        focusIndex = -1;
        hoverLines.clear();
    }

    private void renderBodyItem(
        ItemStack stack,
        int x,
        int logicalY) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Items draw only while activeGraphics is set, and null or empty stacks draw nothing.
        if (activeGraphics != null) {
            activeGraphics.renderItem(
                stack,
                x,
                logicalY);
        }
    }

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

    private ItemStack masteryIcon(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return new ItemStack(Items.IRON_PICKAXE);
        }
        // Any id other than str or weapon falls back to the ranged icon. masteryAtlasIcon and
        // masteryName follow the same rule.
        return "solslevelingsystem:weapon".equals(id)
            ? new ItemStack(Items.IRON_SWORD)
            : new ItemStack(Items.BOW);
    }

    private static PixelAtlas.Icon masteryAtlasIcon(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return PixelAtlas.Icon.MASTERY_STR;
        }
        return "solslevelingsystem:weapon".equals(id)
            ? PixelAtlas.Icon.MASTERY_WEAPON
            : PixelAtlas.Icon.MASTERY_RANGE;
    }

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

    private static boolean isEmptySnapshot(
        ClientProgressSnapshot snapshot) {
        return snapshot.getPlayerId().getMostSignificantBits() == 0L
            && snapshot.getPlayerId().getLeastSignificantBits() == 0L;
    }

    private static String masteryName(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return tr("mastery.solslevelingsystem.str");
        }
        if ("solslevelingsystem:weapon".equals(id)) {
            return tr("mastery.solslevelingsystem.weap");
        }
        return tr("mastery.solslevelingsystem.range");
    }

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
        // Any id not matched above, including unknown ones, is shown as luck.
        return tr("aptitude.solslevelingsystem.luck");
    }

    private static double hpBonus(int rank) {
        return AptitudeEffects.maxHealthForRank(rank);
    }

    private static double aptitudePercentPerRank(String id) {
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        // Ids other than dex and int/scholar, including hp and def, read the luck key. The stored
        // fraction becomes a percentage: 0.02 gives 2.0.
        String key = "solslevelingsystem:dex".equals(id) ? "dex_movement_speed_per_rank"
            : "solslevelingsystem:int/scholar".equals(id) ? "int_scholar_vanilla_xp_per_rank"
            : "luck_state_chance_per_rank";
        return balance.aptitude(key) * 100.0;
    }

    /**
     * Seconds are dropped. 3725 s shows 1 h 2 min, and anything under 60 s shows 0 minutes.
     */
    private static String formatDuration(long seconds) {
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return hours > 0L
            ? tr("gui.solslevelingsystem.duration.hours_minutes", hours, minutes)
            : tr("gui.solslevelingsystem.duration.minutes", minutes);
    }

    private static String formatCooldown(long seconds) {
        // Negative cooldowns show as zero. 125 s shows 2 min 5 s.
        long bounded = Math.max(0L, seconds);
        long minutes = bounded / 60L;
        long remainder = bounded % 60L;
        return minutes > 0L
            ? tr("gui.solslevelingsystem.duration.minutes_seconds", minutes, remainder)
            : tr("gui.solslevelingsystem.duration.seconds", remainder);
    }

    private static String formatTenths(long tenths) {
        long whole = tenths / 10L;
        // The remainder keeps the sign of tenths, hence abs. -15 gives whole -1 and fraction 5, so
        // "-1.5"; -5 gives "-0.5".
        long fraction = Math.abs(tenths % 10L);
        // Values between -1 and 0 have no sign in the whole part.
        String sign = tenths < 0L && whole == 0L ? "-" : "";
        return sign + NUMBER.format(whole) + (fraction == 0L ? "" : "." + fraction);
    }

    private static String signedTenths(long tenths) {
        // Negative values get their minus from formatTenths, so only the plus is added here.
        return (tenths >= 0L ? "+" : "") + formatTenths(tenths);
    }

    private static String signed(double value) {
        return (value >= 0.0 ? "+" : "") + ONE_DECIMAL.format(value);
    }

    private static String signedPercent(double value) {
        return signed(value) + "%";
    }

    private static String defaultMasteryBonus(String id, int level, int cap) {
        // The rule returns a fraction, shown as a percentage with one decimal. str uses the
        // unarmed wording and the others the classified wording.
        return tr("solslevelingsystem:str".equals(id)
            ? "gui.solslevelingsystem.mastery.bonus.unarmed"
            : "gui.solslevelingsystem.mastery.bonus.classified",
            ONE_DECIMAL.format(MasteryRules.baseBonus(id, level, cap) * 100.0));
    }

    private static String defaultEarningRule(String id) {
        if ("solslevelingsystem:str".equals(id)) {
            return tr("gui.solslevelingsystem.mastery.earning.str");
        }
        if ("solslevelingsystem:weapon".equals(id)) {
            return tr("gui.solslevelingsystem.mastery.earning.weap");
        }
        return tr("gui.solslevelingsystem.mastery.earning.range");
    }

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
        // Each key array holds six passives in milestone order, matching these canonical levels.
        // The cap rescales each level, and the first level above current is shown.
        int[] canonical = {5, 10, 15, 20, 25, 30};
        for (int i = 0; i < canonical.length; i++) {
            int level = MasteryRules.milestoneLevel(canonical[i], cap);
            if (current < level) {
                return tr("gui.solslevelingsystem.passive.next", level, tr(keys[i]));
            }
        }
        // Reached only when current is at or above the last milestone.
        return tr("gui.solslevelingsystem.passive.all_unlocked");
    }

    private static List<ClientProgressSnapshot.PassiveView> displayPassives(
        ClientProgressSnapshot snapshot) {
        // A non-empty passive list from the snapshot takes precedence. Otherwise one is rebuilt
        // from the catalog for the three masteries.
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
                int required = def.resolvedLevel(mastery.getCap());
                boolean unlocked = mastery.getLevel() >= required;
                boolean miningPassive = def.isTrack();
                // Track passives also need hand mining enabled on the server.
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

    private static String balancePercent(double fraction) {
        // 0.125 gives "12.5%"; up to four decimals, with trailing zeros dropped.
        return balanceNumber(fraction * 100.0) + "%";
    }

    private static String balanceNumber(double value) {
        // DecimalFormat is not thread-safe, so the shared instance is formatted under its own
        // lock.
        synchronized (BALANCE_NUMBER) {
            return BALANCE_NUMBER.format(value);
        }
    }

    private static String tr(String key, Object... arguments) {
        return I18n.get(key, arguments);
    }

    private static void addDefaultPassives(
        List<ClientProgressSnapshot.PassiveView> target,
        ClientProgressSnapshot snapshot,
        String masteryId,
        String[] ids) {
        ClientProgressSnapshot.MasteryView mastery = snapshot.getMastery(masteryId);
        // ids must hold at least six entries, indexed by these milestones.
        int[] canonical = {5, 10, 15, 20, 25, 30};
        for (int i = 0; i < canonical.length; i++) {
            int required = MasteryRules.milestoneLevel(canonical[i], mastery.getCap());
            boolean unlocked = mastery.getLevel() >= required;
            boolean miningPassive =
                "solslevelingsystem:str".equals(masteryId) && (i == 1 || i == 2 || i == 3 || i == 5);
            boolean enabled = snapshot.isPassivesEnabled()
                && (!miningPassive || ClientServerFeatureFlags.isHandMiningEnabled());
            String passiveId = ids[i];
            boolean toggled = snapshot.isMasteryPassiveEnabled(passiveId);
            String displayName = MasteryPassiveText.name(passiveId);
            String briefText = MasteryPassiveText.brief(passiveId);
            // Unlike displayPassives, this does not require the option to be selected.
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

    private static List<ClientProgressSnapshot.PassiveView> filterPassives(
        List<ClientProgressSnapshot.PassiveView> source,
        String masteryId) {
        List<ClientProgressSnapshot.PassiveView> result = new ArrayList<>();
        for (ClientProgressSnapshot.PassiveView passive : source) {
            if (masteryId.equals(passive.getMasteryId())) {
                result.add(passive);
            }
        }
        // Sorted by required level, with ties broken by id so equal levels keep a fixed order.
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

    private enum Modal {
        NONE,
        ALLOCATION_CONFIRM,
        WAITING_QUOTE,
        RESPEC_CONFIRM,
        MASTERY_PICK_CONFIRM,
        MASTERY_RESET_CONFIRM
    }

}
