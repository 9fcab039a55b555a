/*
 * Keeps short-lived client combat effects driven by named cues. handleCue sets a counter or a
 * target entity id and a wall-clock deadline in milliseconds, and may replace the single popup
 * slot. The getters compare the current time against those deadlines, so state lapses on its own
 * without a tick hook. Fields are volatile and written one at a time, so a reader may see a value
 * from one cue next to a deadline from another.
 */
package com.pelnera.levelingsystem.client.state;

public final class ClientCapstoneState {
    private static volatile int titanCombo;
    private static volatile long titanComboUntilMillis;
    private static volatile int weaponEdge;
    private static volatile long weaponEdgeUntilMillis;
    private static volatile int deadeyeTicks;
    private static volatile long deadeyeUntilMillis;
    private static volatile long undyingUntilMillis;
    private static volatile String popupKey = "";
    private static volatile String popupKind = "";
    private static volatile int popupColor = 0xFFFFD86B;
    private static volatile long popupUntilMillis;
    private static volatile int exposedEntityId = -1;
    private static volatile long exposedUntilMillis;
    private static volatile int markedEntityId = -1;
    private static volatile long markedUntilMillis;

    private ClientCapstoneState() {
    }

    /**
     * Returns true for exactly the cue names that handleCue acts on, and false for null.
     */
    public static boolean isCapstoneCue(String cue) {
        if (cue == null) return false;
        return "undying".equals(cue)
                || "immunity".equals(cue)
                || "dodge".equals(cue)
                || "exposed".equals(cue)
                || "hunters_mark".equals(cue)
                || "titan_combo".equals(cue)
                || "weapon_edge".equals(cue)
                || "deadeye".equals(cue)
                || "earthshaker".equals(cue)
                || "masterstroke".equals(cue)
                || "deadeye_fire".equals(cue);
    }

    /**
     * A tick is 50 ms and durations never drop below 250 ms: ticks 40 gives 2000 ms, and ticks 2
     * gives 100 ms, raised to 250. For exposed and hunters_mark, value is an entity id, and for
     * the counters it is the count. Popups use their own fixed lengths, which ignore ticks.
     * Unknown cues are ignored.
     */
    public static void handleCue(String cue, int value, int ticks) {
        if (cue == null) return;
        long now = System.currentTimeMillis();
        long durationMs = Math.max(250L, ticks * 50L);
        if ("undying".equals(cue)) {
            undyingUntilMillis = now + durationMs;
            showPopup(cue, "hud.solslevelingsystem.undying", 0xFFFF5E6C, 1100L);
        } else if ("immunity".equals(cue)) {
            showPopup(cue, "hud.solslevelingsystem.immunity", 0xFF6CF2E8, 950L);
        } else if ("dodge".equals(cue)) {
            showPopup(cue, "hud.solslevelingsystem.dodge", 0xFF7CF7FF, 850L);
        } else if ("exposed".equals(cue)) {
            exposedEntityId = value;
            exposedUntilMillis = now + durationMs;
            showPopup(cue, "hud.solslevelingsystem.exposed", 0xFFD28CFF, 900L);
        } else if ("hunters_mark".equals(cue)) {
            markedEntityId = value;
            markedUntilMillis = now + durationMs;
        } else if ("titan_combo".equals(cue)) {
            titanCombo = Math.max(0, Math.min(6, value));
            titanComboUntilMillis = now + durationMs;
        } else if ("weapon_edge".equals(cue)) {
            weaponEdge = Math.max(0, Math.min(5, value));
            weaponEdgeUntilMillis = now + durationMs;
        } else if ("deadeye".equals(cue)) {
            deadeyeTicks = Math.max(0, Math.min(30, value));
            // Deadeye lasts at least 600 ms, and a value of 0 sets the deadline to 0, so
            // getDeadeyeTicks returns 0 at once.
            deadeyeUntilMillis = value > 0 ? now + Math.max(600L, durationMs) : 0L;
        } else if ("earthshaker".equals(cue)) {
            showPopup(cue, "hud.solslevelingsystem.earthshaker", 0xFFFFB648, 950L);
        } else if ("masterstroke".equals(cue)) {
            showPopup(cue, "hud.solslevelingsystem.masterstroke", 0xFFFFDF73, 950L);
        } else if ("deadeye_fire".equals(cue)) {
            // Firing ends the deadeye charge straight away, before its deadline.
            deadeyeTicks = 0;
            deadeyeUntilMillis = 0L;
            showPopup(cue, "hud.solslevelingsystem.deadeye", 0xFFFFE57F, 950L);
        }
    }

    /**
     * There is a single popup slot, so a newer popup replaces any older one, including its kind,
     * color and deadline.
     */
    private static void showPopup(String kind, String key, int color, long durationMs) {
        popupKind = kind;
        popupKey = key;
        popupColor = color;
        popupUntilMillis = System.currentTimeMillis() + durationMs;
    }

    public static String getActivePopupKind() {
        return System.currentTimeMillis() < popupUntilMillis ? popupKind : "";
    }

    /**
     * Counter getters use <= and stay valid through their deadline millisecond, while popup,
     * undying and exposed checks use <.
     */
    public static int getTitanCombo() {
        return System.currentTimeMillis() <= titanComboUntilMillis ? titanCombo : 0;
    }

    public static int getWeaponEdge() {
        return System.currentTimeMillis() <= weaponEdgeUntilMillis ? weaponEdge : 0;
    }

    public static int getDeadeyeTicks() {
        return System.currentTimeMillis() <= deadeyeUntilMillis ? deadeyeTicks : 0;
    }

    public static boolean isUndyingActive() {
        return System.currentTimeMillis() < undyingUntilMillis;
    }

    public static String getActivePopupKey() {
        return System.currentTimeMillis() < popupUntilMillis ? popupKey : "";
    }

    /**
     * Returns the last popup color whether or not a popup is active.
     */
    public static int getActivePopupColor() {
        return popupColor;
    }

    public static boolean isExposedActive() {
        // An id of -1, set by clear, reads as no exposed target even before the deadline passes.
        return System.currentTimeMillis() < exposedUntilMillis && exposedEntityId >= 0;
    }

    public static boolean isOutlinedEntity(int entityId) {
        return isExposedEntity(entityId) || isMarkedEntity(entityId);
    }

    public static boolean isExposedEntity(int entityId) {
        return entityId == exposedEntityId && System.currentTimeMillis() < exposedUntilMillis;
    }

    public static boolean isMarkedEntity(int entityId) {
        return entityId == markedEntityId && System.currentTimeMillis() < markedUntilMillis;
    }

    /**
     * popupKind and popupColor are left as they are, but the zeroed deadline makes
     * getActivePopupKind and getActivePopupKey return empty strings.
     */
    public static void clear() {
        titanCombo = 0;
        titanComboUntilMillis = 0L;
        weaponEdge = 0;
        weaponEdgeUntilMillis = 0L;
        deadeyeTicks = 0;
        deadeyeUntilMillis = 0L;
        undyingUntilMillis = 0L;
        popupKey = "";
        popupUntilMillis = 0L;
        exposedEntityId = -1;
        exposedUntilMillis = 0L;
        markedEntityId = -1;
        markedUntilMillis = 0L;
    }
}
