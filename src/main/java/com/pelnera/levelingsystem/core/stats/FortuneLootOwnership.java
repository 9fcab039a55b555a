package com.pelnera.levelingsystem.core.stats;

/** Decides who applies the luck-based bonus loot roll. */
public final class FortuneLootOwnership {

    private FortuneLootOwnership() {}

    /**
     * Leveling's global loot modifier is the only owner of the bonus roll: no other part of the
     * mod rolls a loot table again for luck.
     */
    public static boolean shouldLevelingApplyLootRoll() {
        return true;
    }
}
