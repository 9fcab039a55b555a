package com.pelnera.levelingsystem.client.state;

/**
 * Client copy of the server's Night Eye flag for the local player. The night-eye mixins read it
 * to give that player night-vision brightness without installing a real effect.
 */
public final class ClientNightEyeState {
    private static volatile boolean active;

    private ClientNightEyeState() {
    }

    public static void install(boolean nightEyeActive) {
        active = nightEyeActive;
    }

    /**
     * Read on the render thread by the mixins; false until the server reports Night Eye active.
     */
    public static boolean isActive() {
        return active;
    }

    public static void clear() {
        active = false;
    }
}
