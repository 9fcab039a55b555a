// Stand-in for the relic mod's class of this name (solsrelicsystem), for the leveling mod's reflection; not the real one.
package com.solsrelic.config;

/** The relic mod's switches and base crit stats (crit damage as a fraction: 0.5 = +50%). */
public final class RelicConfig {
    private static volatile boolean relicSystem = true;
    private static volatile boolean critSystem = true;
    private static volatile double baseCritRate = 0.05;
    private static volatile double baseCritDamage = 0.5;

    private RelicConfig() {
    }

    public static boolean isRelicSystemEnabled() {
        return relicSystem;
    }

    public static boolean isCritSystemEnabled() {
        return critSystem;
    }

    public static double getBaseCritRate() {
        return baseCritRate;
    }

    public static double getBaseCritDamage() {
        return baseCritDamage;
    }

    /** The relic mod reads these from its config file; here a test sets them. */
    public static void set(boolean relicSystemEnabled, boolean critSystemEnabled, double critRate, double critDamage) {
        relicSystem = relicSystemEnabled;
        critSystem = critSystemEnabled;
        baseCritRate = critRate;
        baseCritDamage = critDamage;
    }
}
