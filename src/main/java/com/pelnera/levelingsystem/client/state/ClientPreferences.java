/*
 * Reads each client setting directly from LevelingClientConfig on every call, with no caching, so
 * a changed setting shows up at the next call. The accessors only forward the stored values. The
 * one conversion is notificationScale, which narrows the stored number to float.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.neoforge1211.config.LevelingClientConfig;

public final class ClientPreferences {

    private ClientPreferences() {}

    public static boolean showInventoryButton() {
        return LevelingClientConfig.SHOW_INVENTORY_BUTTON.get();
    }

    public static int inventoryButtonOffsetX() {
        return LevelingClientConfig.INVENTORY_BUTTON_OFFSET_X.get();
    }

    public static int inventoryButtonOffsetY() {
        return LevelingClientConfig.INVENTORY_BUTTON_OFFSET_Y.get();
    }

    public static float notificationScale() {
        // floatValue() narrows the configured number, so very fine precision is lost.
        return LevelingClientConfig.NOTIFICATION_SCALE.get().floatValue();
    }

    public static int notificationDurationTicks() {
        return LevelingClientConfig.NOTIFICATION_DURATION_TICKS.get();
    }

    public static String notificationAnchor() {
        return LevelingClientConfig.NOTIFICATION_ANCHOR.get();
    }

    public static boolean notificationSound() {
        return LevelingClientConfig.NOTIFICATION_SOUND.get();
    }

    public static boolean reducedMotion() {
        return LevelingClientConfig.REDUCED_MOTION.get();
    }

    public static boolean highContrast() {
        return LevelingClientConfig.HIGH_CONTRAST.get();
    }

    public static boolean chatMirror() {
        return LevelingClientConfig.CHAT_MIRROR.get();
    }
}
