/*
 * Declares the client-side Forge config spec: a static initializer builds every value under three
 * sections (screen, notifications, passiveVisuals) and then freezes them into SPEC. Other code
 * reads the public value handles, and SPEC is what gets registered with Forge.
 */
package com.pelnera.levelingsystem.forge1165.config;

import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

public final class LevelingClientConfig {
    /**
     * Built last in the static block, so it exists only once every value below has been defined on
     * the builder.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue SHOW_INVENTORY_BUTTON;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_X;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_Y;
    public static final ForgeConfigSpec.DoubleValue NOTIFICATION_SCALE;
    public static final ForgeConfigSpec.IntValue NOTIFICATION_DURATION_TICKS;
    public static final ForgeConfigSpec.ConfigValue<String> NOTIFICATION_ANCHOR;
    public static final ForgeConfigSpec.BooleanValue NOTIFICATION_SOUND;
    public static final ForgeConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ForgeConfigSpec.BooleanValue HIGH_CONTRAST;
    public static final ForgeConfigSpec.BooleanValue CHAT_MIRROR;
    public static final ForgeConfigSpec.IntValue PASSIVE_PARTICLE_DENSITY;
    public static final ForgeConfigSpec.IntValue PASSIVE_PARTICLE_BUDGET;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Each push must be matched by a pop before the next section starts; otherwise later keys
        // would nest under the wrong section.
        b.push("screen");
        SHOW_INVENTORY_BUTTON = b.define("showInventoryButton", true);
        // Offsets are clamped by Forge to -500..500, and both default to 0.
        INVENTORY_BUTTON_OFFSET_X = b.defineInRange("inventoryButtonOffsetX", 0, -500, 500);
        INVENTORY_BUTTON_OFFSET_Y = b.defineInRange("inventoryButtonOffsetY", 0, -500, 500);
        HIGH_CONTRAST = b.define("highContrast", false);
        b.pop();
        b.push("notifications");
        NOTIFICATION_SCALE = b.defineInRange("scale", 1.0, 0.5, 2.0);
        // The duration is in ticks, so the default of 100 is five seconds at 20 ticks per second,
        // and the range runs from one second to a minute.
        NOTIFICATION_DURATION_TICKS = b.defineInRange("durationTicks", 100, 20, 1200);
        // Only the six listed anchor names are accepted; any other value in the file falls back to
        // the default of TOP_CENTER.
        NOTIFICATION_ANCHOR = b.defineInList("anchor", "TOP_CENTER", Arrays.asList("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"));
        NOTIFICATION_SOUND = b.define("sound", true);
        REDUCED_MOTION = b.define("reducedMotion", false);
        CHAT_MIRROR = b.define("chatMirror", false);
        b.pop();
        b.push("passiveVisuals");
        PASSIVE_PARTICLE_DENSITY = b.comment("0 disables passive particles, 1 is reduced, 2 is full.").defineInRange("particleDensity", 2, 0, 2);
        // Limited to 8..96 per tick, so even the lowest setting still lets some particles through.
        PASSIVE_PARTICLE_BUDGET = b.comment("Maximum locally emitted passive particles per client tick.")
                .defineInRange("particleBudget", 32, 8, 96);
        b.pop();
        SPEC = b.build();
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private LevelingClientConfig() {
    }
}
