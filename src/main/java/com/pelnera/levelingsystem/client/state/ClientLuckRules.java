/*
 * Holds the player level each luck passive level needs, starting from a built-in table that
 * install can replace with a supplied one. The field is volatile and each table is unmodifiable,
 * so requiredPlayerLevel always reads one complete table, old or new.
 */
package com.pelnera.levelingsystem.client.state;

import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClientLuckRules {
    private static volatile Map<String, List<Integer>> requirements = defaults();

    private ClientLuckRules() {}

    /**
     * All-or-nothing: if any id in LuckPassiveRules.ALL is missing or has a length other than
     * maxLevel(id), the method returns and the current table stays. The same happens if any value
     * falls outside 1..1000 or is below the one before it. A null element counts as 0 and so
     * fails. Extra ids are ignored. For example, [3, 7, 5, ...] is rejected at 5.
     */
    public static void install(Map<String, List<Integer>> supplied) {
        Map<String, List<Integer>> copy = new LinkedHashMap<>();
        for (String id : LuckPassiveRules.ALL) {
            List<Integer> source = supplied == null ? null : supplied.get(id);
            if (source == null || source.size() != LuckPassiveRules.maxLevel(id)) return;
            List<Integer> values = new ArrayList<>();
            // Starting at 0 means the first value only has to pass the range check.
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

    /**
     * An unknown id gives Integer.MAX_VALUE. The passive level is clamped into the list, so with
     * five entries level 0 reads index 0 and level 7 reads index 4.
     */
    public static int requiredPlayerLevel(String id, int passiveLevel) {
        List<Integer> values = requirements.get(id);
        if (values == null) return Integer.MAX_VALUE;
        int index = Math.max(0, Math.min(values.size() - 1, passiveLevel - 1));
        return values.get(index);
    }

    private static Map<String, List<Integer>> defaults() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("solslevelingsystem:luck/lucky_recovery", list(3, 7, 12, 20, 29));
        values.put("solslevelingsystem:luck/lucky_drop", list(6, 11, 17, 25, 34));
        values.put("solslevelingsystem:luck/fateful_strike", list(12, 18, 25, 32, 40));
        values.put("solslevelingsystem:luck/overconfidence", list(20, 26, 32, 38, 44));
        // This default list has ten entries, while the others have five.
        values.put("solslevelingsystem:luck/limit_breaker", list(32, 34, 36, 38, 40, 42, 43, 44, 45, 46));
        return Collections.unmodifiableMap(values);
    }

    private static List<Integer> list(Integer... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }
}
