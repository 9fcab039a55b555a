// Stand-in for the relic mod's class of this name (solsrelicsystem), for the leveling mod's reflection; not the real one.
package com.solsrelic.core;

import com.solsrelic.config.RelicConfig;

import net.minecraft.world.entity.player.Player;

/** A player's crit chance and crit damage, from the config's base values (no relics are worn here). */
public final class CritSystem {
    private CritSystem() {
    }

    /** The chance of a crit, 0 to 1. */
    public static double getTotalCritRate(Player player) {
        return Math.max(0.0, Math.min(1.0, RelicConfig.getBaseCritRate()));
    }

    /** The extra damage of a crit, as a fraction of the hit. */
    public static double getTotalCritDamage(Player player) {
        return Math.max(0.0, RelicConfig.getBaseCritDamage());
    }

    /** A crit's damage multiplier: 1 plus the crit damage, e.g. 0.5 gives 1.5. */
    public static double getCritMultiplier(double critDamage) {
        return 1.0 + Math.max(0.0, critDamage);
    }
}
