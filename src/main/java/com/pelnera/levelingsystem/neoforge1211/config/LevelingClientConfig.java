/*
 * Declares the client-side settings for the leveling screen button, on-screen notifications and
 * passive particle effects, and builds them into one spec. All values are created in a static
 * block on a single builder, so each public value handle and SPEC exist as soon as the class
 * loads. Settings are grouped into three sections, "screen", "notifications" and "passiveVisuals",
 * each opened with push and closed with pop.
 */
package com.pelnera.levelingsystem.neoforge1211.config;

import java.util.Arrays;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LevelingClientConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue SHOW_INVENTORY_BUTTON;
    public static final ModConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_X;
    public static final ModConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_Y;
    public static final ModConfigSpec.DoubleValue NOTIFICATION_SCALE;
    public static final ModConfigSpec.IntValue NOTIFICATION_DURATION_TICKS;
    public static final ModConfigSpec.ConfigValue<String> NOTIFICATION_ANCHOR;
    public static final ModConfigSpec.BooleanValue NOTIFICATION_SOUND;
    public static final ModConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ModConfigSpec.BooleanValue HIGH_CONTRAST;
    public static final ModConfigSpec.BooleanValue CHAT_MIRROR;

    public static final ModConfigSpec.IntValue PASSIVE_PARTICLE_DENSITY;
    public static final ModConfigSpec.IntValue PASSIVE_PARTICLE_BUDGET;

    static {
        // Each push must be matched by a pop before the next section, or the following keys would
        // nest inside the previous section's path.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("screen");
        SHOW_INVENTORY_BUTTON = builder.define("showInventoryButton", true);
        // Offsets shift the inventory button by up to 500 in either direction; the default of 0
        // leaves it in its base position.
        INVENTORY_BUTTON_OFFSET_X = builder.defineInRange("inventoryButtonOffsetX", 0, -500, 500);
        INVENTORY_BUTTON_OFFSET_Y = builder.defineInRange("inventoryButtonOffsetY", 0, -500, 500);
        HIGH_CONTRAST = builder.define("highContrast", false);
        builder.pop();
        builder.push("notifications");
        NOTIFICATION_SCALE = builder.defineInRange("scale", 1.0D, 0.5D, 2.0D);
        // At the standard 20 ticks per second, the default of 100 lasts 5 seconds, and the range
        // runs from 1 second to 60 seconds.
        NOTIFICATION_DURATION_TICKS = builder.defineInRange("durationTicks", 100, 20, 1200);
        // The anchor is stored as a string but must match one of the six listed names, so code
        // reading it can map it to a fixed set of screen corners and edges.
        NOTIFICATION_ANCHOR = builder.defineInList("anchor", "TOP_CENTER",
                Arrays.asList("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"));
        NOTIFICATION_SOUND = builder.define("sound", true);
        REDUCED_MOTION = builder.define("reducedMotion", false);
        CHAT_MIRROR = builder.define("chatMirror", false);
        builder.pop();
        builder.push("passiveVisuals");
        PASSIVE_PARTICLE_DENSITY = builder
                .comment("0 disables passive particles, 1 is reduced, 2 is full.")
                .defineInRange("particleDensity", 2, 0, 2);
        // The budget caps per-tick emission separately from density, so even at full density no
        // more than 96 particles are emitted per tick.
        PASSIVE_PARTICLE_BUDGET = builder
                .comment("Maximum locally emitted passive particles per client tick.")
                .defineInRange("particleBudget", 32, 8, 96);
        builder.pop();
        // build() must come after every define call; values defined later would not belong to
        // SPEC.
        SPEC = builder.build();
    }

    private LevelingClientConfig() {
    }
}
