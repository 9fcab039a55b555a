// Stand-in for the relic mod's class of this name (solsrelicsystem), for the leveling mod's reflection; not the real one.
package com.solsrelic.handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Holds each player's most recent crit, for other handlers of the same hit to read. */
public final class CritDamageHandler {
    public static final Map<UUID, CritInfo> recentCrits = new ConcurrentHashMap<>();

    private CritDamageHandler() {
    }

    /** One crit: its multiplier, the stats it came from, and the damage before and after it. */
    public static final class CritInfo {
        public final double multiplier;
        public final double critRate;
        public final double critDamage;
        public final float originalDamage;
        public final float finalDamage;

        public CritInfo(double multiplier, double critRate, double critDamage, float originalDamage, float finalDamage) {
            this.multiplier = multiplier;
            this.critRate = critRate;
            this.critDamage = critDamage;
            this.originalDamage = originalDamage;
            this.finalDamage = finalDamage;
        }
    }
}
