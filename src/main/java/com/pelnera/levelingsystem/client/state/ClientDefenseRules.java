/*
 * Keeps, for each defense passive, the player level needed to reach each passive level. The table
 * starts from built-in defaults and can be swapped whole by install; requiredPlayerLevel looks up
 * one entry.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClientDefenseRules {
    private static volatile Map<String, List<Integer>> requirements = defaults();

    /**
     * Install is all-or-nothing. Every id in DefensePassiveRules.ALL needs a list of exactly
     * maxLevel entries, or the method returns and the current table stays. Supplied ids outside
     * ALL are ignored.
     */
    public static void install(Map<String, List<Integer>> supplied) {
        Map<String, List<Integer>> copy = new LinkedHashMap<>();
        for (String id : DefensePassiveRules.ALL) {
            List<Integer> source = supplied == null ? null : supplied.get(id);
            if (source == null || source.size() != DefensePassiveRules.maxLevel(id)) {
                return;
            }
            int previous = 0;
            List<Integer> values = new ArrayList<>();
            for (Integer boxed : source) {
                // A null entry becomes 0, which then fails the lower bound, so it rejects the
                // whole table.
                int value = boxed == null ? 0 : boxed;
                // Each list must be non-decreasing, with every value from 1 to 1000.
                if (value < previous || value < 1 || value > 1_000) {
                    return;
                }
                previous = value;
                values.add(value);
            }
            copy.put(id, Collections.unmodifiableList(values));
        }
        requirements = Collections.unmodifiableMap(copy);
    }

    public static int requiredPlayerLevel(String id, int passiveLevel) {
        List<Integer> values = requirements.get(id);
        if (values == null) {
            // Integer.MAX_VALUE for an unknown id means no player level can meet it.
            return Integer.MAX_VALUE;
        }
        // Out-of-range passive levels are clamped to the ends of the list. For steadfast, level 0
        // reads index 0 (2), and level 9 reads index 4 (27).
        int index = Math.max(0, Math.min(values.size() - 1, passiveLevel - 1));
        return values.get(index);
    }

    private static Map<String, List<Integer>> defaults() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("solslevelingsystem:def/steadfast", list(2, 6, 11, 18, 27));
        values.put("solslevelingsystem:def/tempered_armor", list(4, 8, 14, 21, 30));
        values.put("solslevelingsystem:def/guarded", list(7, 12, 18, 26, 35));
        values.put("solslevelingsystem:def/last_bastion", list(14, 20, 27, 35, 42));
        values.put("solslevelingsystem:def/adaptation", list(28, 30, 32, 34, 36, 38, 40, 42, 44, 46));
        return Collections.unmodifiableMap(values);
    }

    private static List<Integer> list(Integer... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private ClientDefenseRules() {
    }
}
