/*
 * Keeps the client's copy of the player levels needed for each Vitality passive level, plus a
 * knockback cap, in one immutable snapshot. Until the server sends data, a built-in table and a
 * cap of 0.80 are used. install checks the incoming map against VitalityPassiveRules.ALL and each
 * passive's maxLevel, and swaps in a new snapshot only if every list passes. If any list fails,
 * the previous snapshot stays in place. requiredPlayerLevel and knockbackCap read whichever
 * snapshot is current.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server-authored Vitality unlock data plus the knockback cap. */
public final class ClientVitalityRules {
    /**
     * The snapshot is replaced whole and never changed in place, so readers always see a matching
     * requirements map and cap.
     */
    private static volatile Snapshot active = defaults();

    private ClientVitalityRules() {}

    public static void install(Map<String, List<Integer>> requirements, double knockbackCap) {
        Map<String, List<Integer>> copy = new LinkedHashMap<>();
        for (String id : VitalityPassiveRules.ALL) {
            List<Integer> supplied = requirements == null ? null : requirements.get(id);
            // One missing list, or a list whose length differs from maxLevel, stops the whole
            // install and keeps the old snapshot.
            if (supplied == null || supplied.size() != VitalityPassiveRules.maxLevel(id)) return;
            List<Integer> values = new ArrayList<>();
            int previous = 0;
            for (Integer boxed : supplied) {
                // A null entry becomes 0, which then fails the lower bound below and rejects the
                // install.
                int value = boxed == null ? 0 : boxed;
                // Values must stay between 1 and 1000 and must never decrease. For example, 3, 7,
                // 5 is rejected when it reaches 5.
                if (value < previous || value < 1 || value > 1000) return;
                previous = value;
                values.add(value);
            }
            copy.put(id, Collections.unmodifiableList(values));
        }
        // The cap is clamped into 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        active = new Snapshot(copy, Math.max(0.0D, Math.min(1.0D, knockbackCap)));
    }

    public static int requiredPlayerLevel(String id, int passiveLevel) {
        List<Integer> values = active.requirements.get(id);
        // An unknown id returns Integer.MAX_VALUE, so no player level can meet it.
        if (values == null) return Integer.MAX_VALUE;
        // Passive levels start at 1, and out-of-range levels clamp to the list ends. With five
        // entries, level 0 reads index 0 and level 7 reads index 4.
        int index = Math.max(0, Math.min(values.size() - 1, passiveLevel - 1));
        return values.get(index);
    }

    public static double knockbackCap() {
        return active.knockbackCap;
    }

    private static Snapshot defaults() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("solslevelingsystem:vitality/recuperation", list(3, 7, 12, 19, 28));
        values.put("solslevelingsystem:vitality/vital_overflow", list(6, 10, 16, 23, 32));
        values.put("solslevelingsystem:vitality/enduring_breath", list(8, 13, 19, 26, 34));
        values.put("solslevelingsystem:vitality/adaptive_physique", list(16, 22, 28, 35, 42));
        values.put("solslevelingsystem:vitality/last_reserves", list(24, 26, 28, 30, 33, 36, 38, 40, 43, 45));
        return new Snapshot(values, 0.80D);
    }

    private static List<Integer> list(Integer... values) { return Collections.unmodifiableList(Arrays.asList(values)); }

    private static final class Snapshot {
        final Map<String, List<Integer>> requirements;
        final double knockbackCap;

        Snapshot(Map<String, List<Integer>> requirements, double knockbackCap) {
            // The map is copied, so later changes to the caller's map cannot reach the snapshot.
            this.requirements = Collections.unmodifiableMap(new LinkedHashMap<>(requirements));
            this.knockbackCap = knockbackCap;
        }
    }
}
