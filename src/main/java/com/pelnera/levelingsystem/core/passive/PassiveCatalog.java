/*
 * Holds a fixed, immutable registry of mastery passives for three masteries and answers lookup and
 * unlock questions about them. The static initializer builds every definition through addChoice,
 * addCapstone and addTrack. It then indexes them by ID, by row key of the form masteryId#row, and
 * by each row's Choice A default, freezing all four collections before any method can read them.
 * Lookup methods read those indexes, while isActive, pendingUnlocked and isCurrentlyUnlocked
 * combine a definition's level resolved for a cap with caller-supplied player data or level maps.
 * Aptitude passives are not stored here and are consulted through AptitudePassiveRules by isKnown,
 * pendingUnlocked and isCurrentlyUnlocked.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PassiveCatalog {
    /**
     * Upper bound applied to the limit argument of pendingUnlocked; the catalog itself registers
     * 36 definitions.
     */
    public static final int MAX_PASSIVES = 64;
    /**
     * Choice rows per mastery are numbered 0 through 4; options rejects any other row, and
     * capstones sit on row 5 outside that range.
     */
    public static final int CHOICE_ROWS = 5;
    /**
     * Each ID constant equals "solslevelingsystem:" plus a path registered in the static block, so
     * renaming one side without the other breaks lookups made through the constant.
     */
    public static final String STR_IRON_FISTS_I = "solslevelingsystem:str/iron_fists_i";
    public static final String STR_FLURRY = "solslevelingsystem:str/flurry";
    public static final String STR_HAYMAKER = "solslevelingsystem:str/haymaker";
    public static final String STR_IRON_BODY = "solslevelingsystem:str/iron_body";
    public static final String STR_ADRENALINE = "solslevelingsystem:str/adrenaline";
    public static final String STR_PUMMEL = "solslevelingsystem:str/pummel";
    public static final String STR_CRUSHING_BLOWS = "solslevelingsystem:str/crushing_blows";
    public static final String STR_COUNTER = "solslevelingsystem:str/counter";
    public static final String STR_IRON_FISTS_II = "solslevelingsystem:str/iron_fists_ii";
    public static final String STR_UNBREAKABLE = "solslevelingsystem:str/unbreakable";
    public static final String STR_TITAN_HANDS = "solslevelingsystem:str/titan_hands";
    public static final String STR_ORE_BREAKER_I = "solslevelingsystem:str/ore_breaker_i";
    public static final String STR_ORE_BREAKER_II = "solslevelingsystem:str/ore_breaker_ii";
    public static final String STR_ANCIENT_BREAKER = "solslevelingsystem:str/ancient_breaker";

    /**
     * Weapon IDs use the path prefix weap/, while the mastery they are registered under is
     * "solslevelingsystem:weapon".
     */
    public static final String WEAP_BALANCED_GRIP_I = "solslevelingsystem:weap/balanced_grip_i";
    public static final String WEAP_HEAVY_GRIP = "solslevelingsystem:weap/heavy_grip";
    public static final String WEAP_OPENING_STRIKE = "solslevelingsystem:weap/opening_strike";
    public static final String WEAP_EXECUTIONERS_EDGE = "solslevelingsystem:weap/executioners_edge";
    public static final String WEAP_ROOTED_STANCE = "solslevelingsystem:weap/rooted_stance";
    public static final String WEAP_BLOODTHIRST = "solslevelingsystem:weap/bloodthirst";
    public static final String WEAP_BALANCED_GRIP_II = "solslevelingsystem:weap/balanced_grip_ii";
    public static final String WEAP_SUNDER = "solslevelingsystem:weap/sunder";
    public static final String WEAP_MOMENTUM = "solslevelingsystem:weap/momentum";
    public static final String WEAP_DUELIST = "solslevelingsystem:weap/duelist";
    public static final String WEAP_WEAPON_MASTER = "solslevelingsystem:weap/weapon_master";

    public static final String RANGE_STEADY_AIM = "solslevelingsystem:range/steady_aim";
    public static final String RANGE_QUICK_DRAW = "solslevelingsystem:range/quick_draw";
    public static final String RANGE_LONGSHOT_I = "solslevelingsystem:range/longshot_i";
    /**
     * The value ends in point_blank_control, matching the path registered for this passive.
     */
    public static final String RANGE_POINT_BLANK = "solslevelingsystem:range/point_blank_control";
    public static final String RANGE_PIERCING_SHOT = "solslevelingsystem:range/piercing_shot";
    public static final String RANGE_HUNTERS_MARK = "solslevelingsystem:range/hunters_mark";
    public static final String RANGE_LONGSHOT_II = "solslevelingsystem:range/longshot_ii";
    public static final String RANGE_VOLLEY = "solslevelingsystem:range/volley";
    public static final String RANGE_HUNTERS_FINISH = "solslevelingsystem:range/hunters_finish";
    public static final String RANGE_KITING = "solslevelingsystem:range/kiting";
    public static final String RANGE_MARKSMAN = "solslevelingsystem:range/marksman";

    /**
     * Every definition in registration order; capstone, track and forMastery scan it linearly, and
     * pendingUnlocked reports in this order.
     */
    private static final List<PassiveDefinition> ALL;
    private static final Map<String, PassiveDefinition> BY_ID;
    /**
     * Keyed by masteryId#row; each list holds that row's choice passives in registration order, A
     * before B.
     */
    private static final Map<String, List<PassiveDefinition>> BY_ROW_KEY;
    /**
     * Maps each row key to its Choice A ID; its key set doubles as allRowKeys.
     */
    private static final Map<String, String> DEFAULT_OPTION_BY_ROW;

    static {
        // Registration order fixes the order of all(), of each row list, and of pendingUnlocked
        // results.
        List<PassiveDefinition> values = new ArrayList<PassiveDefinition>();
        // Each mastery registers rows 0 to 4 at canonical levels 5, 10, 15, 20 and 25, two options
        // per row, then a capstone at 30.
        addChoice(values, "solslevelingsystem:str", "str/iron_fists_i", 5, 0, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:str", "str/flurry", 5, 0, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:str", "str/haymaker", 10, 1, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:str", "str/iron_body", 10, 1, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:str", "str/adrenaline", 15, 2, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:str", "str/pummel", 15, 2, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:str", "str/crushing_blows", 20, 3, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:str", "str/counter", 20, 3, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:str", "str/iron_fists_ii", 25, 4, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:str", "str/unbreakable", 25, 4, PassiveDefinition.Slot.CHOICE_B);
        addCapstone(values, "solslevelingsystem:str", "str/titan_hands", 30);
        // Only the strength mastery registers track passives, so track returns an empty list for
        // the other two masteries.
        addTrack(values, "solslevelingsystem:str", "str/ore_breaker_i", 10);
        addTrack(values, "solslevelingsystem:str", "str/ore_breaker_ii", 15);
        addTrack(values, "solslevelingsystem:str", "str/ancient_breaker", 20);

        addChoice(values, "solslevelingsystem:weapon", "weap/balanced_grip_i", 5, 0, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:weapon", "weap/heavy_grip", 5, 0, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:weapon", "weap/opening_strike", 10, 1, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:weapon", "weap/executioners_edge", 10, 1, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:weapon", "weap/rooted_stance", 15, 2, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:weapon", "weap/bloodthirst", 15, 2, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:weapon", "weap/balanced_grip_ii", 20, 3, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:weapon", "weap/sunder", 20, 3, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:weapon", "weap/momentum", 25, 4, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:weapon", "weap/duelist", 25, 4, PassiveDefinition.Slot.CHOICE_B);
        addCapstone(values, "solslevelingsystem:weapon", "weap/weapon_master", 30);

        addChoice(values, "solslevelingsystem:range", "range/steady_aim", 5, 0, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:range", "range/quick_draw", 5, 0, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:range", "range/longshot_i", 10, 1, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:range", "range/point_blank_control", 10, 1, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:range", "range/piercing_shot", 15, 2, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:range", "range/hunters_mark", 15, 2, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:range", "range/longshot_ii", 20, 3, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:range", "range/volley", 20, 3, PassiveDefinition.Slot.CHOICE_B);
        addChoice(values, "solslevelingsystem:range", "range/hunters_finish", 25, 4, PassiveDefinition.Slot.CHOICE_A);
        addChoice(values, "solslevelingsystem:range", "range/kiting", 25, 4, PassiveDefinition.Slot.CHOICE_B);
        addCapstone(values, "solslevelingsystem:range", "range/marksman", 30);

        Map<String, PassiveDefinition> byId = new LinkedHashMap<String, PassiveDefinition>();
        Map<String, List<PassiveDefinition>> byRow = new LinkedHashMap<String, List<PassiveDefinition>>();
        Map<String, String> defaultByRow = new LinkedHashMap<String, String>();
        for (PassiveDefinition value : values) {
            // put returns the previous mapping, so a non-null result means two registrations share
            // an ID and class initialization fails.
            if (byId.put(value.getId(), value) != null) {
                throw new IllegalStateException("Duplicate passive ID " + value.getId());
            }
            // Capstones and tracks skip this block, so they appear in no row list and have no
            // default option.
            if (value.isChoice()) {
                String key = value.rowKey();
                List<PassiveDefinition> rowList = byRow.get(key);
                if (rowList == null) {
                    // Sized for the two options, A and B, that each row registers.
                    rowList = new ArrayList<PassiveDefinition>(2);
                    byRow.put(key, rowList);
                }
                rowList.add(value);
                if (value.getSlot() == PassiveDefinition.Slot.CHOICE_A) {
                    defaultByRow.put(key, value.getId());
                }
            }
        }
        // Each row list is wrapped separately because an unmodifiable outer map would still let
        // callers of options change the inner ArrayLists.
        Map<String, List<PassiveDefinition>> frozenRows = new LinkedHashMap<String, List<PassiveDefinition>>();
        for (Map.Entry<String, List<PassiveDefinition>> entry : byRow.entrySet()) {
            frozenRows.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        ALL = Collections.unmodifiableList(values);
        BY_ID = Collections.unmodifiableMap(byId);
        BY_ROW_KEY = Collections.unmodifiableMap(frozenRows);
        DEFAULT_OPTION_BY_ROW = Collections.unmodifiableMap(defaultByRow);
    }

    /**
     * Only static members exist; instantiation is blocked.
     */
    private PassiveCatalog() {
    }

    /**
     * Builds the ID by prefixing path with the namespace and stores masteryId as given; every
     * registered definition is enabled.
     */
    private static void addChoice(List<PassiveDefinition> target, String masteryId,
                                  String path, int canonicalLevel, int row,
                                  PassiveDefinition.Slot slot) {
        target.add(new PassiveDefinition(
                "solslevelingsystem:" + path, masteryId, canonicalLevel, true, row, slot));
    }

    /**
     * Capstones always get row 5 and the CAPSTONE slot, regardless of canonicalLevel.
     */
    private static void addCapstone(List<PassiveDefinition> target, String masteryId,
                                    String path, int canonicalLevel) {
        target.add(new PassiveDefinition("solslevelingsystem:" + path, masteryId,
                canonicalLevel, true, 5,
                PassiveDefinition.Slot.CAPSTONE));
    }

    /**
     * Track passives get row -1 and the TRACK slot, so rowKey returns an empty string for them.
     */
    private static void addTrack(List<PassiveDefinition> target, String masteryId,
                                 String path, int canonicalLevel) {
        target.add(new PassiveDefinition("solslevelingsystem:" + path, masteryId,
                canonicalLevel, true, -1, PassiveDefinition.Slot.TRACK));
    }

    public static List<PassiveDefinition> all() {
        return ALL;
    }

    /**
     * A null ID returns null without touching the map; unknown IDs also return null.
     */
    public static PassiveDefinition byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** Returns the up-to-two mutually exclusive options defined for one row. */
    public static List<PassiveDefinition> options(String masteryId, int row) {
        // Rows outside 0 to 4, including the capstone row 5, and a null mastery yield an empty
        // list.
        if (masteryId == null || row < 0 || row >= CHOICE_ROWS) {
            return Collections.emptyList();
        }
        // Example: "solslevelingsystem:str" and row 2 build the key "solslevelingsystem:str#2",
        // which returns adrenaline then pummel.
        List<PassiveDefinition> list = BY_ROW_KEY.get(masteryId + "#" + row);
        return list == null ? Collections.<PassiveDefinition>emptyList() : list;
    }

    /** Returns the Choice A passive ID for a {@code masteryId#row} key, or an empty string. */
    public static String defaultOption(String rowKey) {
        // Example: "solslevelingsystem:weapon#0" returns
        // "solslevelingsystem:weap/balanced_grip_i"; null or unregistered keys return an empty
        // string.
        if (rowKey == null) {
            return "";
        }
        String value = DEFAULT_OPTION_BY_ROW.get(rowKey);
        return value == null ? "" : value;
    }

    /**
     * True only when passiveId is a choice passive whose own row key equals rowKey; str/pummel
     * passes for "solslevelingsystem:str#2" but not for #3, and capstones and tracks never pass.
     */
    public static boolean isValidRowChoice(String rowKey, String passiveId) {
        if (rowKey == null || passiveId == null) {
            return false;
        }
        PassiveDefinition definition = byId(passiveId);
        return definition != null && definition.isChoice() && rowKey.equals(definition.rowKey());
    }

    /**
     * An unmodifiable view of the 15 row keys, five per mastery, in registration order.
     */
    public static Set<String> allRowKeys() {
        return DEFAULT_OPTION_BY_ROW.keySet();
    }

    /**
     * Returns the first capstone of the mastery in registration order, or null for a null or
     * unregistered mastery.
     */
    public static PassiveDefinition capstone(String masteryId) {
        if (masteryId == null) {
            return null;
        }
        for (PassiveDefinition definition : ALL) {
            if (masteryId.equals(definition.getMasteryId()) && definition.isCapstone()) {
                return definition;
            }
        }
        return null;
    }

    /** Returns the track passives of a mastery, outside the choice rows. */
    public static List<PassiveDefinition> track(String masteryId) {
        if (masteryId == null) {
            return Collections.emptyList();
        }
        // A fresh unmodifiable list is built on every call, keeping registration order.
        List<PassiveDefinition> result = new ArrayList<PassiveDefinition>();
        for (PassiveDefinition definition : ALL) {
            if (masteryId.equals(definition.getMasteryId()) && definition.isTrack()) {
                result.add(definition);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Includes every slot of the mastery, both options of each row, the capstone and any tracks,
     * in registration order.
     */
    public static List<PassiveDefinition> forMastery(String masteryId) {
        if (masteryId == null) {
            return Collections.emptyList();
        }
        List<PassiveDefinition> result = new ArrayList<PassiveDefinition>();
        for (PassiveDefinition definition : ALL) {
            if (masteryId.equals(definition.getMasteryId())) {
                result.add(definition);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static boolean isActive(PlayerProgressData data, String id, int masteryCap,
                                   boolean passivesEnabled) {
        PassiveDefinition definition = byId(id);
        // Checks run in order: global switch, data presence, a registered and enabled definition,
        // then the two player checks on data; any failure returns false before a level is
        // computed.
        if (!passivesEnabled || data == null || definition == null || !definition.isEnabled()
                || !data.isMasteryOptionSelected(definition)
                || !data.isMasteryPassiveEnabled(id)) {
            return false;
        }
        // A capstone also requires data to report every choice row of its mastery as chosen.
        if (definition.getSlot() == PassiveDefinition.Slot.CAPSTONE
                && !data.allMasteryRowsChosen(definition.getMasteryId())) {
            return false;
        }
        // The player's mastery level, read from data with masteryCap, must reach the definition's
        // level resolved for that same cap.
        return definition.isUnlocked(data.masteryLevel(
                definition.getMasteryId(), masteryCap), masteryCap);
    }

    public static boolean isKnown(String id) {
        // An ID counts as known when it is either a catalog passive or an aptitude passive.
        return byId(id) != null || AptitudePassiveRules.isKnown(id);
    }

    /**
     * Example: "solslevelingsystem:str/iron_fists_i" becomes
     * "passive.solslevelingsystem.str.iron_fists_i"; unknown IDs return an empty string.
     */
    public static String translationKey(String id) {
        if (!isKnown(id) || id == null) {
            return "";
        }
        int separator = id.indexOf(':');
        // A separator at or below 0 means no colon or nothing before it; the second test rejects a
        // colon with nothing after it.
        if (separator <= 0 || separator + 1 >= id.length()) {
            return "";
        }
        return "passive." + id.substring(0, separator) + "."
                + id.substring(separator + 1).replace('/', '.');
    }

    public static List<String> pendingUnlocked(Map<String, Integer> masteryLevels, int masteryCap,
                                               boolean passivesEnabled, Set<String> notified,
                                               int limit) {
        // Passes an empty aptitude map, so this overload never reports aptitude passives.
        return pendingUnlocked(masteryLevels, masteryCap, Collections.<String, Integer>emptyMap(),
                passivesEnabled, notified, limit);
    }

    public static List<String> pendingUnlocked(Map<String, Integer> masteryLevels, int masteryCap,
                                               Map<String, Integer> aptitudePassiveLevels,
                                               boolean passivesEnabled, Set<String> notified,
                                               int limit) {
        // Disabled passives or a limit of zero or less return an empty list at once.
        if (!passivesEnabled || limit <= 0) {
            return Collections.emptyList();
        }
        Map<String, Integer> safeMasteryLevels = masteryLevels == null
                ? Collections.<String, Integer>emptyMap() : masteryLevels;
        // A null notified set is treated as an empty history, so nothing counts as already
        // reported.
        Set<String> history = notified == null ? Collections.<String>emptySet()
                : new LinkedHashSet<String>(notified);
        // Example: a limit of 100 is cut to 64, while a limit of 3 stops the scan after three IDs.
        int boundedLimit = Math.min(MAX_PASSIVES, limit);
        List<String> result = new ArrayList<String>();
        for (PassiveDefinition definition : ALL) {
            // Choice B entries are skipped so each row is reported once, through its Choice A ID;
            // capstones and tracks are still considered.
            if (definition.getSlot() == PassiveDefinition.Slot.CHOICE_B) {
                continue;
            }
            // A missing mastery entry counts as level 1 through value, and any stored level below
            // 1 is raised to 1.
            int level = Math.max(1, value(safeMasteryLevels, definition.getMasteryId()));
            if (!definition.isEnabled() || !definition.isUnlocked(level, masteryCap)
                    || history.contains(definition.getId())) {
                continue;
            }
            result.add(definition.getId());
            if (result.size() >= boundedLimit) {
                break;
            }
        }
        // Aptitude IDs only fill room left after the mastery passives, in the iteration order of
        // AptitudePassiveRules.ALL, and count when their level is above zero and they are not in
        // the history.
        if (aptitudePassiveLevels != null && result.size() < boundedLimit) {
            for (String id : AptitudePassiveRules.ALL) {
                if (aptitudeLevel(aptitudePassiveLevels, id) <= 0 || history.contains(id)) {
                    continue;
                }
                result.add(id);
                if (result.size() >= boundedLimit) {
                    break;
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns whether a passive's unlock level is currently reached; this does
     * not check which option of its row the player has selected.
     */
    public static boolean isCurrentlyUnlocked(String id, Map<String, Integer> masteryLevels,
                                              int masteryCap, boolean passivesEnabled) {
        // Passes an empty aptitude map, so with passives enabled every aptitude ID reports as not
        // unlocked.
        return isCurrentlyUnlocked(id, masteryLevels, masteryCap,
                Collections.<String, Integer>emptyMap(), passivesEnabled);
    }

    public static boolean isCurrentlyUnlocked(String id, Map<String, Integer> masteryLevels,
                                              int masteryCap,
                                              Map<String, Integer> aptitudePassiveLevels,
                                              boolean passivesEnabled) {
        // Aptitude IDs are decided only by a level above zero in aptitudePassiveLevels, before any
        // catalog lookup.
        if (passivesEnabled && AptitudePassiveRules.isKnown(id)) {
            return aptitudePassiveLevels != null && aptitudeLevel(aptitudePassiveLevels, id) > 0;
        }
        PassiveDefinition definition = byId(id);
        // Disabled passives make every catalog ID return false, as does a null level map; a
        // missing mastery entry counts as level 1, and no row selection is checked.
        return passivesEnabled && definition != null && definition.isEnabled() && masteryLevels != null
                && definition.isUnlocked(Math.max(1, value(
                masteryLevels, definition.getMasteryId())), masteryCap);
    }

    /**
     * Missing entries default to 1, the same floor the callers clamp to.
     */
    private static int value(Map<String, Integer> values, String id) {
        Integer value = values.get(id);
        return value == null ? 1 : value.intValue();
    }

    /**
     * Missing entries and negative values both become 0, so only positive levels count as
     * unlocked.
     */
    private static int aptitudeLevel(Map<String, Integer> values, String id) {
        Integer value = values.get(id);
        return value == null ? 0 : Math.max(0, value.intValue());
    }
}
