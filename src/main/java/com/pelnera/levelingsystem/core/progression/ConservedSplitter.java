package com.pelnera.levelingsystem.core.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ConservedSplitter {
    private ConservedSplitter() {}

    /**
     * The returned values always sum to max(0, amount). Null or empty recipients give an empty
     * map, so nothing is handed out.
     */
    public static Map<UUID, Long> split(long amount, Iterable<UUID> recipients) {
        long boundedAmount = Math.max(0L, amount);
        // Collapse duplicate and null recipients, keeping first-seen order.
        Set<UUID> unique = new LinkedHashSet<>();
        if (recipients != null) {
            for (UUID id : recipients) {
                if (id != null) {
                    unique.add(id);
                }
            }
        }
        List<UUID> ordered = new ArrayList<>(unique);
        // Sorting gives a stable order for assigning the indivisible remainder, so
        // input order never changes who receives the extra units.
        Collections.sort(ordered, Comparator.comparing(UUID::toString));

        Map<UUID, Long> result = new LinkedHashMap<>();
        if (ordered.isEmpty()) {
            return result;
        }
        // Example: 10 among 3 recipients gives 4, 3, 3, and the extra unit goes to the first id in
        // string-sorted order.
        long quotient = boundedAmount / ordered.size();
        long remainder = boundedAmount % ordered.size();
        for (int index = 0; index < ordered.size(); index++) {
            result.put(ordered.get(index), quotient + (index < remainder ? 1L : 0L));
        }
        return result;
    }
}
