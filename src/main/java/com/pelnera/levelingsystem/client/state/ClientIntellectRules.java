/*
 * Holds the player level each Intellect passive level needs, starting from the built-in defaults.
 * install may swap in a table the caller supplies, and requiredPlayerLevel reads from it. The map
 * is replaced whole through a volatile field, so readers see either the old table or the new one.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClientIntellectRules {
    private static volatile Map<String, List<Integer>> requirements = defaults();

    private ClientIntellectRules() {
    }

    /**
     * All or nothing: a missing id, a list whose size is not maxLevel(id), a null entry (read as
     * 0), a value outside 1..1000, or a value lower than the one before it returns early and keeps
     * the current table. Only ids in IntellectPassiveRules.ALL are copied, and extra keys are
     * ignored.
     */
    public static void install(Map<String, List<Integer>> supplied) {
        Map<String, List<Integer>> copy = new LinkedHashMap<>();
        for (String id : IntellectPassiveRules.ALL) {
            List<Integer> source = supplied == null ? null : supplied.get(id);
            if (source == null || source.size() != IntellectPassiveRules.maxLevel(id)) return;
            List<Integer> values = new ArrayList<>();
            int previous = 0;
            for (Integer boxed : source) {
                int value = boxed == null ? 0 : boxed;
                if (value < previous || value < 1 || value > 1000) return;
                previous = value;
                values.add(value);
            }
            copy.put(id, Collections.unmodifiableList(values));
        }
        requirements = Collections.unmodifiableMap(copy);
    }

    public static int requiredPlayerLevel(String id, int passiveLevel) {
        List<Integer> values = requirements.get(id);
        // An unknown id needs Integer.MAX_VALUE, so a player level can never meet it.
        if (values == null) return Integer.MAX_VALUE;
        // Passive levels map one-based and are clamped into the list: with the defaults, night_eye
        // level 3 needs 23, level 0 reads index 0 (10), and level 9 reads the last entry (40).
        int index = Math.max(0, Math.min(values.size() - 1, passiveLevel - 1));
        return values.get(index);
    }

    private static Map<String, List<Integer>> defaults() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("solslevelingsystem:int/potion_proficient", list(3, 7, 12, 20, 29));
        values.put("solslevelingsystem:int/night_eye", list(10, 16, 23, 31, 40));
        values.put("solslevelingsystem:int/merchants_wit", list(6, 11, 17, 25, 34));
        values.put("solslevelingsystem:int/field_study", list(18, 24, 30, 36, 42));
        values.put("solslevelingsystem:int/memory", list(22, 24, 26, 28, 31, 34, 37, 40, 42, 44));
        return Collections.unmodifiableMap(values);
    }

    private static List<Integer> list(Integer... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }
}
