/*
 * Caches public player levels by UUID for display, capping each level at 1000 and keeping at most
 * 512 entries. Every public method synchronizes on the class, so updates, full replacements and
 * reads never interleave. The map is kept in access order, so a lookup also counts as use. When
 * update grows the map past the limit, the least recently used player is dropped.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

/** Bounded cache of public player levels; least recently used entries are evicted first. */
public final class PublicPlayerLevels {
    public static final int MAX_ENTRIES = 512;
    private static final int MAX_DISPLAY_LEVEL = 1000;
    /**
     * The third argument turns on access order, so both get and put move an entry to the tail.
     * Even getLevel reorders the map, which is why it is synchronized too.
     */
    private static final LinkedHashMap<UUID, Integer> LEVELS = new LinkedHashMap<>(64, 0.75F, true);

    private PublicPlayerLevels() {}

    public static synchronized void update(UUID playerId, int level) {
        if (playerId == null) return;
        // A level below 1 deletes the player's entry rather than storing it.
        if (level < 1) {
            LEVELS.remove(playerId);
            return;
        }
        LEVELS.put(playerId, Math.min(MAX_DISPLAY_LEVEL, level));
        trim();
    }

    public static synchronized void remove(UUID playerId) {
        if (playerId != null) LEVELS.remove(playerId);
    }

    public static synchronized void replace(Map<UUID, Integer> levels) {
        LEVELS.clear();
        if (levels == null) return;
        for (Map.Entry<UUID, Integer> entry : levels.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() < 1) continue;
            LEVELS.put(entry.getKey(), Math.min(MAX_DISPLAY_LEVEL, entry.getValue()));
            // replace stops once 512 entries are stored rather than trimming afterwards, so
            // entries that come later in the source map's order are dropped.
            if (LEVELS.size() >= MAX_ENTRIES) break;
        }
    }

    public static synchronized void clear() { LEVELS.clear(); }

    public static synchronized OptionalInt getLevel(UUID playerId) {
        Integer level = playerId == null ? null : LEVELS.get(playerId);
        return level == null ? OptionalInt.empty() : OptionalInt.of(level);
    }

    public static synchronized Map<UUID, Integer> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(LEVELS));
    }

    public static synchronized int size() { return LEVELS.size(); }

    /**
     * The head of the access-ordered map is the least recently used entry, so removing from the
     * head evicts the oldest first.
     */
    private static void trim() {
        while (LEVELS.size() > MAX_ENTRIES) LEVELS.remove(LEVELS.keySet().iterator().next());
    }
}
