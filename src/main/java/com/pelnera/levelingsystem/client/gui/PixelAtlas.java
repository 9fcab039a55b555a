/*
 * Draws sprites from two texture atlases: a 256 x 96 main atlas holding frame corners and fixed
 * icons, and a 256 x 64 mastery atlas holding icons for individual passives. Each draw disables
 * filtering on its atlas, binds it through LegacyGui, and blits a 16 x 16 source cell scaled to
 * the requested size, using that atlas's pixel dimensions. icon and masteryIcon draw a GuiTheme
 * backdrop before the sprite; inventoryIcon and masterySpriteRaw skip the backdrop and set
 * blending and shader color themselves. masteryIconFor turns a passive id string into a mastery
 * icon, and both enums record each sprite's top-left cell coordinates.
 */
package com.pelnera.levelingsystem.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PixelAtlas {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "solslevelingsystem", "textures/gui/leveling_atlas.png");
    private static final ResourceLocation MASTERY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "solslevelingsystem", "textures/gui/mastery_atlas.png");
    /**
     * Atlas sizes in pixels, passed to blit to turn u and v into texture coordinates; they have to
     * match the image files, or every sprite samples the wrong region.
     */
    private static final int WIDTH = 256;
    private static final int HEIGHT = 96;
    private static final int MASTERY_WIDTH = 256;
    private static final int MASTERY_HEIGHT = 64;

    private PixelAtlas() {}

    /**
     * Expose the atlas locations for code that draws from them directly.
     */
    public static ResourceLocation texture() {
        return TEXTURE;
    }

    public static ResourceLocation masteryTexture() {
        return MASTERY_TEXTURE;
    }

    public static void frameCorners(GuiGraphics matrices, int x, int y, int width, int height) {
        // Binds once, then draws four 16 x 16 cells from atlas (0,0), (32,0), (0,32) and (32,32),
        // each 1 px inside a corner; with width = 100 the right-hand corners start at x+83 and end
        // at x+99.
        bind();
        sprite(matrices, x + 1, y + 1, 16, 16, 0, 0, 16, 16);
        sprite(matrices, x + width - 17, y + 1, 16, 16, 32, 0, 16, 16);
        sprite(matrices, x + 1, y + height - 17, 16, 16, 0, 32, 16, 16);
        sprite(matrices, x + width - 17, y + height - 17, 16, 16, 32, 32, 16, 16);
    }

    public static void icon(GuiGraphics matrices, Icon icon, int x, int y) {
        // Shorthand for the 16 px size, so the sprite is drawn at its source scale.
        icon(matrices, icon, x, y, 16);
    }

    /** Draw an icon over its themed backdrop at the given size. */
    public static void icon(GuiGraphics matrices, Icon icon, int x, int y, int size) {
        // The backdrop is drawn first so the sprite lands on top of it.
        GuiTheme.iconBackdrop(matrices, x, y, size);
        bind();
        // The 16px source sprite is scaled to the requested size.
        sprite(matrices, x, y, size, size, icon.u(), icon.v(), 16, 16);
    }

    /** Draw the inventory button icon without a themed backdrop. */
    public static void inventoryIcon(GuiGraphics matrices, int x, int y) {
        // Blending is turned on and the shader color reset to opaque white, so the sprite draws
        // with its own alpha and is not tinted by earlier render state.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        bind();
        sprite(matrices, x, y, 16, 16, Icon.INVENTORY_LEVELING.u(),
                Icon.INVENTORY_LEVELING.v(), 16, 16);
    }

    /** Draw a per-passive mastery icon over its themed backdrop at the given {@code size}. */
    public static void masteryIcon(GuiGraphics matrices, MasteryIcon icon, int x, int y, int size) {
        // A null icon draws nothing, not even the backdrop.
        if (icon == null) return;
        GuiTheme.iconBackdrop(matrices, x, y, size);
        bindMastery();
        // Calls LegacyGui.blit directly instead of sprite, because sprite always uses the main
        // atlas dimensions.
        LegacyGui.blit(matrices, x, y, size, size, icon.u(), icon.v(), 16, 16,
                MASTERY_WIDTH, MASTERY_HEIGHT);
    }

    /**
     * Same blit as masteryIcon, but with no backdrop; blending and shader color are set here
     * instead, the same way inventoryIcon sets them.
     */
    public static void masterySpriteRaw(GuiGraphics matrices, MasteryIcon icon, int x, int y, int size) {
        if (icon == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        bindMastery();
        LegacyGui.blit(matrices, x, y, size, size, icon.u(), icon.v(), 16, 16,
                MASTERY_WIDTH, MASTERY_HEIGHT);
    }

    /** Resolve a mastery icon by passive id; defaults to a star sprite. */
    public static MasteryIcon masteryIconFor(String passiveId) {
        // A null id and an id with no match both give the star icon; otherwise the first constant
        // in declaration order whose passiveId equals the id exactly wins, so
        // "solslevelingsystem:str/flurry" gives STR_FLURRY.
        if (passiveId == null) return MasteryIcon.HUD_AWAKENING_STAR;
        for (MasteryIcon icon : MasteryIcon.values()) {
            if (passiveId.equals(icon.passiveId())) return icon;
        }
        return MasteryIcon.HUD_AWAKENING_STAR;
    }

    private static void bindMastery() {
        // Exact pixel sprites are never linearly filtered.
        Minecraft.getInstance().getTextureManager().getTexture(MASTERY_TEXTURE).setFilter(false, false);
        LegacyGui.bind(MASTERY_TEXTURE);
    }

    private static void bind() {
        // Exact pixel-authored sprites are never minification-blurred.
        Minecraft.getInstance().getTextureManager().getTexture(TEXTURE).setFilter(false, false);
        LegacyGui.bind(TEXTURE);
    }

    /**
     * width and height set the size on screen, while regionWidth and regionHeight set the source
     * area; blit stretches one onto the other.
     */
    private static void sprite(GuiGraphics matrices, int x, int y, int width, int height,
                               int u, int v, int regionWidth, int regionHeight) {
        LegacyGui.blit(matrices, x, y, width, height, u, v, regionWidth, regionHeight, WIDTH, HEIGHT);
    }

    /**
     * Each constant holds the top-left pixel of its 16 x 16 cell in the main atlas, and every cell
     * has to lie inside 256 x 96.
     */
    public enum Icon {
        CREST(48, 0),
        INVENTORY_LEVELING(128, 0),
        PASSIVE_UNLOCKED(64, 0),
        PASSIVE_LOCKED(80, 0),
        PASSIVE_ACTIVE(96, 0),
        PASSIVE_WARNING(112, 0),
        APTITUDE_HP(0, 48),
        APTITUDE_DEF(16, 48),
        APTITUDE_DEX(32, 48),
        APTITUDE_INT(48, 48),
        MASTERY_STR(64, 48),
        MASTERY_WEAPON(80, 48),
        MASTERY_RANGE(96, 48),
        PASSIVE_PATH(112, 48),
        APTITUDE_LUCK(128, 48),
        // Vitality tree nodes.
        VITALITY_OVERFLOW(144, 48),
        VITALITY_RECUPERATION(160, 48),
        VITALITY_BREATH(176, 48),
        VITALITY_ADAPTIVE(192, 48),
        VITALITY_RESERVES(208, 48),
        // Defense tree nodes.
        DEFENSE_STEADFAST(0, 64),
        DEFENSE_TEMPERED_ARMOR(16, 64),
        DEFENSE_GUARDED(32, 64),
        DEFENSE_LAST_BASTION(48, 64),
        DEFENSE_ADAPTATION(64, 64),
        // Dexterity tree nodes.
        DEXTERITY_EFFICIENT_STRIDE(0, 80),
        DEXTERITY_AGILE_CLIMBER(16, 80),
        DEXTERITY_MOBILE_HANDLING(32, 80),
        DEXTERITY_TURNING_POINT(48, 80),
        DEXTERITY_FLOW_STATE(64, 80),
        // Intellect tree nodes.
        INTELLECT_POTION_PROFICIENT(80, 80),
        INTELLECT_NIGHT_EYE(96, 80),
        INTELLECT_MERCHANTS_WIT(112, 80),
        INTELLECT_FIELD_STUDY(128, 80),
        INTELLECT_MEMORY(144, 80),
        // Fortune tree nodes.
        FORTUNE_LUCKY_RECOVERY(160, 80),
        FORTUNE_LUCKY_DROP(176, 80),
        FORTUNE_FATEFUL_STRIKE(192, 80),
        FORTUNE_OVERCONFIDENCE(208, 80),
        FORTUNE_LIMIT_BREAKER(224, 80),
        LIMIT_SKULL(240, 80);

        private final int u;
        private final int v;

        Icon(int u, int v) {
            this.u = u;
            this.v = v;
        }

        public int u() {
            return u;
        }

        public int v() {
            return v;
        }
    }

    /** Per-passive mastery icons in the 256x64 mastery atlas. */
    public enum MasteryIcon {
        // Row 0: Strength passives plus HUD state icons.
        STR_IRON_FISTS_I(0, 0, "solslevelingsystem:str/iron_fists_i"),
        STR_FLURRY(16, 0, "solslevelingsystem:str/flurry"),
        STR_HAYMAKER(32, 0, "solslevelingsystem:str/haymaker"),
        STR_IRON_BODY(48, 0, "solslevelingsystem:str/iron_body"),
        STR_ADRENALINE(64, 0, "solslevelingsystem:str/adrenaline"),
        STR_PUMMEL(80, 0, "solslevelingsystem:str/pummel"),
        STR_CRUSHING_BLOWS(96, 0, "solslevelingsystem:str/crushing_blows"),
        STR_COUNTER(112, 0, "solslevelingsystem:str/counter"),
        STR_IRON_FISTS_II(128, 0, "solslevelingsystem:str/iron_fists_ii"),
        STR_UNBREAKABLE(144, 0, "solslevelingsystem:str/unbreakable"),
        STR_TITAN_HANDS(160, 0, "solslevelingsystem:str/titan_hands"),
        STR_ORE_BREAKER_I(176, 0, "solslevelingsystem:str/ore_breaker_i"),
        STR_ORE_BREAKER_II(192, 0, "solslevelingsystem:str/ore_breaker_ii"),
        STR_ANCIENT_BREAKER(208, 0, "solslevelingsystem:str/ancient_breaker"),
        /**
         * Also the fallback that masteryIconFor returns for null or unknown ids.
         */
        HUD_AWAKENING_STAR(224, 0, ""),
        HUD_EXPOSE_EYE(240, 0, ""),

        // Row 1: Weapon passives plus HUD state and UI icons.
        WEAP_BALANCED_GRIP_I(0, 16, "solslevelingsystem:weap/balanced_grip_i"),
        WEAP_HEAVY_GRIP(16, 16, "solslevelingsystem:weap/heavy_grip"),
        WEAP_OPENING_STRIKE(32, 16, "solslevelingsystem:weap/opening_strike"),
        WEAP_EXECUTIONERS_EDGE(48, 16, "solslevelingsystem:weap/executioners_edge"),
        WEAP_ROOTED_STANCE(64, 16, "solslevelingsystem:weap/rooted_stance"),
        WEAP_BLOODTHIRST(80, 16, "solslevelingsystem:weap/bloodthirst"),
        WEAP_BALANCED_GRIP_II(96, 16, "solslevelingsystem:weap/balanced_grip_ii"),
        WEAP_SUNDER(112, 16, "solslevelingsystem:weap/sunder"),
        WEAP_MOMENTUM(128, 16, "solslevelingsystem:weap/momentum"),
        WEAP_DUELIST(144, 16, "solslevelingsystem:weap/duelist"),
        WEAP_WEAPON_MASTER(160, 16, "solslevelingsystem:weap/weapon_master"),
        HUD_DODGE_WIND(176, 16, ""),
        HUD_UNDYING_HEART(192, 16, ""),
        HUD_DEADEYE_RETICLE(208, 16, ""),
        HUD_IMMUNITY_SHIELD(224, 16, ""),
        UI_CHECK_GOLD(240, 16, ""),

        // Row 2: Range passives.
        RANGE_STEADY_AIM(0, 32, "solslevelingsystem:range/steady_aim"),
        RANGE_QUICK_DRAW(16, 32, "solslevelingsystem:range/quick_draw"),
        RANGE_LONGSHOT_I(32, 32, "solslevelingsystem:range/longshot_i"),
        /**
         * The lookup matches on the id string, which here ends in point_blank_control rather than
         * repeating the constant's name.
         */
        RANGE_POINT_BLANK(48, 32, "solslevelingsystem:range/point_blank_control"),
        RANGE_PIERCING_SHOT(64, 32, "solslevelingsystem:range/piercing_shot"),
        RANGE_HUNTERS_MARK(80, 32, "solslevelingsystem:range/hunters_mark"),
        RANGE_LONGSHOT_II(96, 32, "solslevelingsystem:range/longshot_ii"),
        RANGE_VOLLEY(112, 32, "solslevelingsystem:range/volley"),
        RANGE_HUNTERS_FINISH(128, 32, "solslevelingsystem:range/hunters_finish"),
        RANGE_KITING(144, 32, "solslevelingsystem:range/kiting"),
        RANGE_MARKSMAN(160, 32, "solslevelingsystem:range/marksman");

        /**
         * u and v are the top-left pixel of a 16 x 16 cell in the mastery atlas, with rows at v =
         * 0, 16 and 32; masteryIconFor compares passiveId by exact string equality.
         */
        private final int u, v;
        private final String passiveId;
        MasteryIcon(int u, int v, String passiveId) {
            this.u = u;
            this.v = v;
            this.passiveId = passiveId;
        }
        public int u() { return u; }
        public int v() { return v; }
        /** Owning passive id, or "" for a HUD-only state icon. */
        public String passiveId() { return passiveId; }
    }

}
