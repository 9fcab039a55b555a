/*
 * Declares the client-side presentation settings as a Forge config spec, grouped into the sections
 * "screen", "notifications" and "passiveVisuals". A static initializer defines every value on one
 * builder and then builds SPEC. The range and list checks are kept by the spec itself. Readers use
 * the public value handles, which resolve against whatever config file Forge loads for SPEC.
 */
package com.pelnera.levelingsystem.forge1201.config;

import java.util.Arrays;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Clientseitige Präsentation.
 */
public final class LevelingClientConfig {
    /**
     * Assigned last in the static block. Every value handle below belongs to this spec and reads
     * from it.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue SHOW_INVENTORY_BUTTON;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_X;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_OFFSET_Y;
    public static final ForgeConfigSpec.DoubleValue NOTIFICATION_SCALE;
    public static final ForgeConfigSpec.IntValue NOTIFICATION_DURATION_TICKS;
    /**
     * Only the six corner and edge names listed in the definition are accepted. The default is
     * TOP_CENTER.
     */
    public static final ForgeConfigSpec.ConfigValue<String> NOTIFICATION_ANCHOR;
    public static final ForgeConfigSpec.BooleanValue NOTIFICATION_SOUND;
    public static final ForgeConfigSpec.BooleanValue REDUCED_MOTION;
    public static final ForgeConfigSpec.BooleanValue HIGH_CONTRAST;
    public static final ForgeConfigSpec.BooleanValue CHAT_MIRROR;
    /** 0 = keine, 1 = reduziert, 2 = voll. */
    public static final ForgeConfigSpec.IntValue PASSIVE_PARTICLE_DENSITY;
    public static final ForgeConfigSpec.IntValue PASSIVE_PARTICLE_BUDGET;

    static {
        // Each push opens a nested section and must be matched by a pop before the next section,
        // otherwise later keys would nest inside the previous one.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("screen");
        SHOW_INVENTORY_BUTTON = builder
                .define("showInventoryButton", true);
        INVENTORY_BUTTON_OFFSET_X = builder
                .defineInRange("inventoryButtonOffsetX", 0, -500, 500);
        INVENTORY_BUTTON_OFFSET_Y = builder
                .defineInRange("inventoryButtonOffsetY", 0, -500, 500);
        HIGH_CONTRAST = builder
                .define("highContrast", false);
        builder.pop();

        builder.push("notifications");
        NOTIFICATION_SCALE = builder
                .defineInRange("scale", 1.0D, 0.5D, 2.0D);
        NOTIFICATION_DURATION_TICKS = builder
                .defineInRange("durationTicks", 100, 20, 1200);
        NOTIFICATION_ANCHOR = builder
                .defineInList("anchor", "TOP_CENTER",
                        Arrays.asList("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT",
                                "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"));
        NOTIFICATION_SOUND = builder
                .define("sound", true);
        REDUCED_MOTION = builder
                .define("reducedMotion", false);
        CHAT_MIRROR = builder
                .define("chatMirror", false);
        builder.pop();

        builder.push("passiveVisuals");
        PASSIVE_PARTICLE_DENSITY = builder
                .comment("0 disables passive particles, 1 is reduced, 2 is full.")
                .defineInRange("particleDensity", 2, 0, 2);
        PASSIVE_PARTICLE_BUDGET = builder
                .comment("Maximum locally emitted passive particles per client tick.")
                .defineInRange("particleBudget", 32, 8, 96);
        builder.pop();
        // Must run after every define, because build freezes the set of keys.
        SPEC = builder.build();
    }

    private LevelingClientConfig() {}
}
