/*
 * Supplies passive level requirements for two balance modes and chooses between them from the
 * BalanceParameters flag, read again on every call. A static block fills three parallel maps keyed
 * by passive id: an aptitude table, a legacy player-level table and a balanced player-level table.
 * VitalityPassiveRules passes its own aptitude rank into aptitudeRequirement, which keeps it
 * unless long progression mode is on. Player-level requirements can also come from a configured
 * list, except that a list still equal to the legacy table is replaced by the balanced one.
 */
package com.pelnera.levelingsystem.core.progression;

import com.pelnera.levelingsystem.core.data.BalanceParameters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LongProgressionMode {
    public static final double PLAYER_COEFFICIENT = 70.0D;
    public static final double PLAYER_EXPONENT = 1.08D;
    public static final int PLAYER_ROUNDING = 10;

    /**
     * Each add call writes all three maps with the same id, so an id in one map is in all three;
     * tables hold one entry per passive level, five or ten.
     */
    private static final Map<String, int[]> LEGACY_APTITUDE = new LinkedHashMap<String, int[]>();
    private static final Map<String, int[]> LEGACY_PLAYER = new LinkedHashMap<String, int[]>();
    private static final Map<String, int[]> BALANCED_PLAYER = new LinkedHashMap<String, int[]>();

    static {
        add("solslevelingsystem:def/steadfast", levels(5, 12, 20, 30, 40), levels(2, 7, 14, 24, 36), levels(2, 6, 11, 18, 27));
        add("solslevelingsystem:def/tempered_armor", levels(10, 18, 26, 35, 44), levels(5, 11, 19, 30, 42), levels(4, 8, 14, 21, 30));
        add("solslevelingsystem:def/guarded", levels(20, 27, 34, 42, 50), levels(10, 17, 25, 35, 45), levels(7, 12, 18, 26, 35));
        add("solslevelingsystem:def/last_bastion", levels(30, 35, 40, 46, 50), levels(20, 27, 35, 43, 50), levels(14, 20, 27, 35, 42));
        add("solslevelingsystem:def/adaptation",
                levels(40, 41, 42, 43, 44, 45, 46, 47, 48, 50),
                levels(40, 41, 42, 43, 44, 45, 46, 47, 48, 50),
                levels(28, 30, 32, 34, 36, 38, 40, 42, 44, 46));
        add("solslevelingsystem:dex/efficient_stride", levels(5, 12, 20, 30, 40), levels(4, 10, 18, 30, 42), levels(3, 7, 12, 20, 29));
        add("solslevelingsystem:dex/agile_climber", levels(8, 15, 23, 32, 42), levels(7, 14, 22, 33, 44), levels(4, 8, 14, 22, 31));
        add("solslevelingsystem:dex/mobile_handling", levels(12, 20, 28, 36, 45), levels(10, 18, 27, 37, 47), levels(6, 11, 17, 25, 34));
        add("solslevelingsystem:dex/turning_point", levels(30, 35, 40, 46, 50), levels(20, 27, 35, 43, 50), levels(14, 20, 27, 35, 42));
        add("solslevelingsystem:dex/flow_state",
                levels(40, 41, 42, 43, 44, 45, 46, 47, 48, 50),
                levels(30, 33, 36, 39, 42, 44, 46, 47, 49, 50),
                levels(22, 24, 26, 28, 31, 34, 37, 40, 42, 44));
        add("solslevelingsystem:int/potion_proficient", levels(5, 12, 20, 30, 40), levels(5, 11, 19, 30, 42), levels(3, 7, 12, 20, 29));
        add("solslevelingsystem:int/night_eye", levels(30, 35, 40, 45, 50), levels(20, 28, 36, 43, 50), levels(10, 16, 23, 31, 40));
        add("solslevelingsystem:int/merchants_wit", levels(12, 20, 28, 36, 45), levels(10, 18, 27, 37, 47), levels(6, 11, 17, 25, 34));
        add("solslevelingsystem:int/field_study", levels(35, 38, 41, 45, 50), levels(30, 35, 40, 45, 50), levels(18, 24, 30, 36, 42));
        add("solslevelingsystem:int/memory",
                levels(40, 41, 42, 43, 44, 45, 46, 47, 48, 50),
                levels(35, 37, 39, 41, 43, 45, 46, 47, 49, 50),
                levels(22, 24, 26, 28, 31, 34, 37, 40, 42, 44));
        add("solslevelingsystem:luck/lucky_recovery", levels(5, 12, 20, 30, 40), levels(4, 10, 18, 30, 42), levels(3, 7, 12, 20, 29));
        add("solslevelingsystem:luck/lucky_drop", levels(10, 18, 26, 35, 45), levels(10, 17, 25, 35, 45), levels(6, 11, 17, 25, 34));
        add("solslevelingsystem:luck/fateful_strike", levels(25, 31, 37, 44, 50), levels(20, 27, 35, 43, 50), levels(12, 18, 25, 32, 40));
        add("solslevelingsystem:luck/overconfidence", levels(32, 37, 42, 47, 50), levels(30, 35, 40, 45, 50), levels(20, 26, 32, 38, 44));
        add("solslevelingsystem:luck/limit_breaker",
                levels(50, 50, 50, 50, 50, 50, 50, 50, 50, 50),
                levels(45, 46, 46, 47, 47, 48, 48, 49, 49, 50),
                levels(32, 34, 36, 38, 40, 42, 43, 44, 45, 46));
        add("solslevelingsystem:vitality/recuperation", levels(10, 18, 26, 34, 42), levels(3, 9, 17, 27, 39), levels(3, 7, 12, 19, 28));
        add("solslevelingsystem:vitality/vital_overflow", levels(20, 25, 30, 35, 40), levels(7, 14, 22, 31, 42), levels(6, 10, 16, 23, 32));
        add("solslevelingsystem:vitality/enduring_breath", levels(30, 34, 38, 43, 48), levels(15, 22, 30, 39, 47), levels(8, 13, 19, 26, 34));
        add("solslevelingsystem:vitality/adaptive_physique", levels(35, 39, 43, 47, 50), levels(25, 31, 37, 44, 50), levels(16, 22, 28, 35, 42));
        add("solslevelingsystem:vitality/last_reserves",
                levels(40, 41, 42, 43, 44, 45, 46, 47, 48, 50),
                levels(35, 37, 39, 41, 43, 45, 46, 47, 49, 50),
                levels(24, 26, 28, 30, 33, 36, 38, 40, 43, 45));
    }

    private LongProgressionMode() {
    }

    /**
     * Read on every call, so every requirement follows the BalanceParameters instance current at
     * that moment.
     */
    public static boolean isEnabled() {
        return BalanceParameters.get().longProgressionMode;
    }

    /**
     * With the mode off the caller's value comes back unchanged; with it on, the legacy table wins
     * and the caller's value is only a fallback for ids missing from the map, e.g. vital_overflow
     * at level 2 gives 25.
     */
    public static int aptitudeRequirement(String passiveId, int passiveLevel, int balancedRequirement) {
        if (!isEnabled()) return balancedRequirement;
        return value(LEGACY_APTITUDE.get(passiveId), passiveLevel, balancedRequirement);
    }

    /**
     * In long mode the legacy table is used directly, and an unknown id gives Integer.MAX_VALUE.
     * Otherwise the configured list decides, unless it equals the legacy table exactly.
     */
    public static int playerLevelRequirement(String passiveId, int passiveLevel, List<? extends Integer> configuredRequirements) {
        int[] legacy = LEGACY_PLAYER.get(passiveId);
        if (isEnabled()) return value(legacy, passiveLevel, Integer.MAX_VALUE);
        int[] balanced = BALANCED_PLAYER.get(passiveId);
        // A configuration still holding the legacy defaults gets the balanced table instead.
        if (matches(configuredRequirements, legacy)) return value(balanced, passiveLevel, Integer.MAX_VALUE);
        // A missing or empty list makes every level unreachable by returning Integer.MAX_VALUE.
        if (configuredRequirements == null || configuredRequirements.isEmpty()) return Integer.MAX_VALUE;
        int index = Math.max(0, Math.min(configuredRequirements.size() - 1, passiveLevel - 1));
        // The running maximum starting at 1 keeps requirements non-decreasing and at least 1, and
        // a null entry locks that level and all later ones. For [5, 3, 8], level 2 gives max(1, 5,
        // 3) = 5, and level 9 clamps to index 2 and gives 8.
        int required = 1;
        for (int i = 0; i <= index; i++) {
            Integer candidate = configuredRequirements.get(i);
            required = Math.max(required, candidate == null ? Integer.MAX_VALUE : candidate);
        }
        return required;
    }

    /**
     * Ignores the mode flag, so callers get the legacy numbers even when long progression mode is
     * off.
     */
    public static int legacyAptitudeRequirement(String passiveId, int passiveLevel) {
        return value(LEGACY_APTITUDE.get(passiveId), passiveLevel, Integer.MAX_VALUE);
    }

    public static int legacyPlayerLevelRequirement(String passiveId, int passiveLevel) {
        return value(LEGACY_PLAYER.get(passiveId), passiveLevel, Integer.MAX_VALUE);
    }

    private static void add(String id, int[] aptitude, int[] legacyPlayer, int[] balancedPlayer) {
        LEGACY_APTITUDE.put(id, aptitude);
        LEGACY_PLAYER.put(id, legacyPlayer);
        BALANCED_PLAYER.put(id, balancedPlayer);
    }

    /**
     * Returns the varargs array itself, and that array becomes the stored table.
     */
    private static int[] levels(int... values) { return values; }

    /**
     * Unlike the clamping in VitalityPassiveRules, level 0 or below reads the first entry here
     * rather than giving zero.
     */
    private static int value(int[] values, int passiveLevel, int fallback) {
        if (values == null || values.length == 0) return fallback;
        int index = Math.max(0, Math.min(values.length - 1, passiveLevel - 1));
        return values[index];
    }

    /**
     * Needs the same length and the same value at each position; each Integer is unboxed against
     * an int, so values are compared numerically, and any null entry means no match.
     */
    private static boolean matches(List<? extends Integer> configured, int[] expected) {
        if (configured == null || expected == null || configured.size() != expected.length) return false;
        for (int index = 0; index < expected.length; index++) {
            Integer value = configured.get(index);
            if (value == null || value != expected[index]) return false;
        }
        return true;
    }
}
