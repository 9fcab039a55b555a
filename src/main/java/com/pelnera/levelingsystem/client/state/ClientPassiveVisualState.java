/*
 * Stores the latest visual value for each owner and effect under the key "owner:effect", behind
 * one class lock. install inserts entries or removes them, keeping at most 64 in insertion order.
 * values removes expired entries and returns an unmodifiable copy, so callers never hold the live
 * map.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientPassiveVisualState {
    private static final Map<String, Entry> VALUES = new LinkedHashMap<>();

    private ClientPassiveVisualState() {}

    /**
     * A level or value of zero or less removes the key. Re-putting an existing key keeps its
     * original insertion position, so the cap evicts by first insertion, not by latest update.
     */
    public static synchronized void install(UUID owner, String effect, int level, int value) {
        String key = owner + ":" + effect;
        if (level <= 0 || value <= 0) VALUES.remove(key);
        else VALUES.put(key, new Entry(owner, effect, level, value, clientTicks()));
        // drop the oldest entries beyond the cap
        while (VALUES.size() > 64) VALUES.remove(VALUES.keySet().iterator().next());
    }

    public static synchronized Map<String, Entry> values() {
        // Expiry happens only here, when the values are read.
        VALUES.entrySet().removeIf(entry -> entry.getValue().expired());
        return Collections.unmodifiableMap(new LinkedHashMap<>(VALUES));
    }

    public static synchronized void clear() { VALUES.clear(); }

    private static long clientTicks() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    public static final class Entry {
        public final UUID owner;
        public final String effect;
        public final int level;
        public final int value;
        public final long receivedAt;

        Entry(UUID owner, String effect, int level, int value, long receivedAt) {
            this.owner = owner;
            this.effect = effect;
            this.level = level;
            this.value = value;
            this.receivedAt = receivedAt;
        }

        /**
         * Only "afterglow" and "crash" expire, and for them value is a lifetime in game ticks. An
         * entry received at 1000 with value 40 expires once game time reaches 1040. Other effects
         * last until they are removed, evicted or cleared.
         */
        boolean expired() {
            return ("afterglow".equals(effect) || "crash".equals(effect))
                    && clientTicks() - receivedAt >= value;
        }
    }
}
