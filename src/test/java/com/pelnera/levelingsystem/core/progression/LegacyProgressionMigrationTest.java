package com.pelnera.levelingsystem.core.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;

import org.junit.jupiter.api.Test;

/** Targets the default curves: player 60 * L (rounded to 10), mastery 150 * L^1.3 (rounded to 10). */
class LegacyProgressionMigrationTest {
    private static final BalanceParameters.Snapshot TARGET = BalanceParameters.get();

    @Test
    void playerKeepsItsLevelAndFractionOfProgress() {
        // Old curve 90 * L^1.5 rounded to 25: 100, 250, 475. 475 XP is level 3 with 125 of 475
        // done; the target has 180 before level 3 and 125/475 of 180 rounds to 47.
        assertEquals(227L, LegacyProgressionMigration.playerExperience(475L, 50, TARGET));
        // Previous curve 25 * L^1.3 rounded to 10: 30, 60. 60 XP is halfway through level 2.
        assertEquals(120L, LegacyProgressionMigration.playerExperienceFromPrevious(60L, 50, TARGET));
        assertEquals(0L, LegacyProgressionMigration.playerExperience(-10L, 50, TARGET));
        // A null target means the old curve itself, which maps onto itself.
        assertEquals(475L, LegacyProgressionMigration.playerExperience(475L, 50, null));
    }

    @Test
    void progressNeverRoundsIntoTheNextLevel() {
        // 349 old XP is 249 of 250 into level 2; 0.996 * 120 would round to the full level.
        assertEquals(179L, LegacyProgressionMigration.playerExperience(349L, 50, TARGET));
        assertEquals(2, ProgressionCurves.playerLevel(179L, 50));
    }

    @Test
    void progressPastTheCapIsDropped() {
        assertEquals(73_500L, LegacyProgressionMigration.playerExperience(Long.MAX_VALUE, 50, TARGET));
        assertEquals(MasteryRules.cumulativeRequirementTenths(30, 30),
                LegacyProgressionMigration.masteryExperienceTenths(Long.MAX_VALUE, 30, TARGET));
    }

    @Test
    void masteryTenthsAreRescaledWithinTheLevel() {
        // Old 150 * L^1.6: 1,500 and 4,500 tenths, so 3,750 is halfway through level 2.
        // Target: 1,500 before level 2 plus half of 3,700.
        assertEquals(3_350L, LegacyProgressionMigration.masteryExperienceTenths(3_750L, 30, TARGET));
        // Previous 60 * L^1.5: 600 and 1,700 tenths, so 1,450 is also halfway through level 2.
        assertEquals(3_350L, LegacyProgressionMigration.masteryExperienceTenthsFromPrevious(1_450L, 30, TARGET));
        // Caps below 6 act as 6.
        assertEquals(LegacyProgressionMigration.masteryExperienceTenths(20_000L, 6, TARGET),
                LegacyProgressionMigration.masteryExperienceTenths(20_000L, 3, TARGET));
    }
}
