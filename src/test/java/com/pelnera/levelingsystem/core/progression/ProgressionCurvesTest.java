/*
 * Checks the player level curve, its totals up to the cap, how a steep curve saturates instead of
 * overflowing, the rounding helper, and how aptitude points are spread over the levels. It also
 * checks the progression-mode tables that map aptitude ids to required levels. Several tests
 * install other balance parameters, which are global, so the defaults are restored after every
 * test.
 */
package com.pelnera.levelingsystem.core.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.core.data.BalanceParameters;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Player curve (default 60 * level, rounded to 10) and the long progression tables. */
class ProgressionCurvesTest {
    /**
     * A known aptitude id, which has entries in the long progression tables.
     */
    private static final String STEADFAST = "solslevelingsystem:def/steadfast";
    /**
     * An id with no table entry, used to show that long mode locks unknown aptitudes.
     */
    private static final String UNKNOWN = "solslevelingsystem:def/unknown";

    @AfterEach
    void restoreBalance() {
        // Tests install other curves and the long-mode flag into global balance state, so this
        // reset keeps later tests on the defaults.
        BalanceParameters.resetDefaults();
    }

    @Test
    void levelsAreReachedExactlyAtCumulativeThresholds() {
        // Reaching level L costs 60 * (1 + ... + L - 1) = 30 * L * (L - 1).
        assertEquals(180L, ProgressionCurves.playerRequirement(3));
        // Levels below 1 are read as level 1, so this returns the level-1 cost of 60.
        assertEquals(60L, ProgressionCurves.playerRequirement(-4));
        assertEquals(0L, ProgressionCurves.cumulativePlayerRequirement(1, 50));
        // 30 * 4 * 3 = 360 experience to reach level 4.
        assertEquals(360L, ProgressionCurves.cumulativePlayerRequirement(4, 50));
        // Level thresholds are inclusive: 179 is one short of the 180 needed for level 3.
        assertEquals(2, ProgressionCurves.playerLevel(179L, 50));
        assertEquals(3, ProgressionCurves.playerLevel(180L, 50));
        assertEquals(1, ProgressionCurves.playerLevel(-500L, 50));
        // 220 minus the 180 needed to reach level 3 leaves 40 within that level.
        assertEquals(40L, ProgressionCurves.experienceWithinLevel(220L, 3, 50));
    }

    @Test
    void levelsAndTotalsStopAtTheCap() {
        // Level 80 is held to the cap 50: 30 * 50 * 49 = 73,500.
        assertEquals(73_500L, ProgressionCurves.cumulativePlayerRequirement(80, 50));
        assertEquals(50, ProgressionCurves.playerLevel(Long.MAX_VALUE, 50));
        // Caps are clamped to 1..1000.
        assertEquals(1_000, ProgressionCurves.playerLevel(Long.MAX_VALUE, 5_000));
        // A cap of 0 is raised to 1, so the only reachable level is 1.
        assertEquals(1, ProgressionCurves.playerLevel(Long.MAX_VALUE, 0));
    }

    @Test
    void steepCurveSaturatesInsteadOfWrapping() {
        // Player coefficient 1e6 and exponent 10, with rounding 1; the mastery settings stay at
        // their defaults.
        BalanceParameters.install(1.0e6D, 10.0D, 1, 150.0D, 1.3D, 10);
        // 1e6 * 20^10 is about 1.02e19, past Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, ProgressionCurves.playerRequirement(20));
        // The running total saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        assertEquals(Long.MAX_VALUE, ProgressionCurves.cumulativePlayerRequirement(1_000, 1_000));
        // Levels 1..18 consume about 7.8e18; level 19 needs another 6.1e18.
        assertEquals(19, ProgressionCurves.playerLevel(Long.MAX_VALUE, 1_000));
    }

    @Test
    void roundToRoundsHalfUpAndBoundsExtremes() {
        // Rounding to 10 goes to the nearest multiple, so 1,234 becomes 1,230.
        assertEquals(1_230L, ProgressionCurves.roundTo(1_234.0D, 10L));
        // Exactly halfway, 1,235, rounds up to 1,240.
        assertEquals(1_240L, ProgressionCurves.roundTo(1_235.0D, 10L));
        // A step of 0 still rounds to a whole number, 7.4 to 7.
        assertEquals(7L, ProgressionCurves.roundTo(7.4D, 0L));
        // Negative input becomes 0.
        assertEquals(0L, ProgressionCurves.roundTo(-3.0D, 10L));
        // NaN goes to Long.MAX_VALUE rather than 0, which makes the level unreachable.
        assertEquals(Long.MAX_VALUE, ProgressionCurves.roundTo(Double.NaN, 10L));
    }

    @Test
    void aptitudeEntitlementSpreadsBudgetFromLevelOneToCap() {
        // Level 1 has earned no points yet.
        assertEquals(0, ProgressionCurves.aptitudeEntitlement(1, 50, 150));
        // floor(25 * 150 / 49) = floor(76.5)
        assertEquals(76, ProgressionCurves.aptitudeEntitlement(26, 50, 150));
        // Levels past the cap get the full budget of 150.
        assertEquals(150, ProgressionCurves.aptitudeEntitlement(99, 50, 150));
        // Cap 1 is held at 2, so level 2 already gets the full budget.
        assertEquals(150, ProgressionCurves.aptitudeEntitlement(2, 1, 150));
    }

    @Test
    void balancedModeUsesConfiguredRequirementsOrTheBalancedTable() {
        // In balanced mode a configured aptitude requirement, here 33, is returned as is.
        assertEquals(33, LongProgressionMode.aptitudeRequirement(STEADFAST, 2, 33));
        // A configuration equal to the legacy defaults is swapped for the balanced table.
        assertEquals(6, LongProgressionMode.playerLevelRequirement(STEADFAST, 2, List.of(2, 7, 14, 24, 36)));
        // Custom lists keep a running maximum and read the last entry past their end.
        assertEquals(5, LongProgressionMode.playerLevelRequirement(STEADFAST, 2, List.of(5, 3, 10)));
        // Level 9 is past the end of the three-entry list, so the last entry, 10, is used.
        assertEquals(10, LongProgressionMode.playerLevelRequirement(STEADFAST, 9, List.of(5, 3, 10)));
        // A null entry makes the requirement Integer.MAX_VALUE, so that step cannot be reached.
        assertEquals(Integer.MAX_VALUE,
                LongProgressionMode.playerLevelRequirement(STEADFAST, 3, Arrays.asList(4, null, 9)));
        // An empty list also locks the aptitude.
        assertEquals(Integer.MAX_VALUE, LongProgressionMode.playerLevelRequirement(STEADFAST, 1, List.of()));
    }

    @Test
    void longModeUsesLegacyTablesAndLocksUnknownIds() {
        // The current defaults are copied and installed again with only the final long-mode flag
        // set to true.
        BalanceParameters.Snapshot d = BalanceParameters.get();
        BalanceParameters.install(BalanceParameters.create(d.playerCoefficient, d.playerExponent,
                d.playerRounding, d.masteryCoefficient, d.masteryExponent, d.masteryRounding,
                d.canonicalAptitudeCap, d.branchCaps, d.canonicalMilestones, d.aptitudeEffects,
                d.passiveValues, true));
        // Long mode takes 12 from its own table for a known id and ignores the configured 33.
        assertEquals(12, LongProgressionMode.aptitudeRequirement(STEADFAST, 2, 33));
        // An id missing from the long table keeps its configured requirement.
        assertEquals(33, LongProgressionMode.aptitudeRequirement(UNKNOWN, 2, 33));
        // The configured list is ignored in long mode; the table gives 7.
        assertEquals(7, LongProgressionMode.playerLevelRequirement(STEADFAST, 2, List.of(1, 1, 1, 1, 1)));
        // With no list at all, a level past the table's end gives its last entry, 36.
        assertEquals(36, LongProgressionMode.playerLevelRequirement(STEADFAST, 99, null));
        // An unknown id with no table entry is locked at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, LongProgressionMode.playerLevelRequirement(UNKNOWN, 1, List.of(1)));
    }
}
