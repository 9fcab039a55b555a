/*
 * Checks the mastery curve: the points each level needs, the running total in tenths, the reverse
 * lookup from tenths to a level, and how caps other than 30 are mapped onto the 30-level curve.
 * Some tests install other balance parameters, which are global state, so every test ends by
 * restoring the defaults.
 */
package com.pelnera.levelingsystem.core.mastery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.MasteryIds;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Default mastery curve: 150 * level^1.3, rounded to 10, stored as tenths. */
class MasteryRulesTest {

    @AfterEach
    void restoreBalance() {
        // Without this reset, the curves installed by one test would change the expectations of
        // the tests that run after it.
        BalanceParameters.resetDefaults();
    }

    @Test
    void levelsFollowTheDefaultCurveInTenths() {
        assertEquals(150L, MasteryRules.requirement(1, 30));
        assertEquals(370L, MasteryRules.requirement(2, 30));   // 369.3
        assertEquals(11_950L, MasteryRules.requirement(29, 30)); // 11,946
        // Reaching level 3 takes level 1 plus level 2, 150 + 370 = 520 points, which is 5,200
        // tenths.
        assertEquals(5_200L, MasteryRules.cumulativeRequirementTenths(3, 30));
        // The threshold is inclusive: one tenth short of 5,200 is still level 2, and any negative
        // total reads as level 1.
        assertEquals(2, MasteryRules.levelForTenths(5_199L, 30));
        assertEquals(3, MasteryRules.levelForTenths(5_200L, 30));
        assertEquals(1, MasteryRules.levelForTenths(-1L, 30));
    }

    @Test
    void levelsAndTotalsStopAtTheCap() {
        long full = MasteryRules.cumulativeRequirementTenths(30, 30);
        // The total up to the cap is the largest amount that counts; asking for level 45 at cap 30
        // returns the same total.
        assertEquals(1_566_400L, full);
        assertEquals(full, MasteryRules.cumulativeRequirementTenths(45, 30));
        assertEquals(29, MasteryRules.levelForTenths(full - 1L, 30));
        // Any amount past the full total, up to Long.MAX_VALUE, gives exactly the cap level.
        assertEquals(30, MasteryRules.levelForTenths(Long.MAX_VALUE, 30));
    }

    @Test
    void otherCapsAreStretchedOntoTheThirtyLevelCurve() {
        // Cap 59: scale 0.5 and level 2 maps to 1.0, so 75 rounds half up to 80.
        assertEquals(80L, MasteryRules.requirement(2, 59));
        // Caps below 6 act as 6: 150 * 5.8 * 5.8^1.3 = 8,548.
        assertEquals(8_550L, MasteryRules.requirement(1, 3));
        // Milestones scale with the cap: canonical level 10 at cap 45 is 10 * 45 / 30 = 15, and it
        // is rounded up when the product is not whole.
        assertEquals(15, MasteryRules.milestoneLevel(10, 45));
        assertEquals(8, MasteryRules.milestoneLevel(5, 45)); // ceil(7.5)
    }

    @Test
    void extremeCurvesClampToOneQuantumOrLongMax() {
        // The mastery coefficient 0.001 would round a level-1 requirement to 0, but the result is
        // raised to one rounding step of 10.
        BalanceParameters.install(60.0D, 1.0D, 10, 0.001D, 1.0D, 10);
        assertEquals(10L, MasteryRules.requirement(1, 30));
        // Level 900 of 1000 then needs about 4.3e18 points, whose tenths overflow the multiply.
        BalanceParameters.install(60.0D, 1.0D, 10, 1.0e6D, 10.0D, 1);
        assertEquals(Long.MAX_VALUE, MasteryRules.cumulativeRequirementTenths(1_000, 1_000));
    }

    @Test
    void baseBonusGrowsLinearlyToTheConfiguredMaximum() {
        // 15 of 30 steps toward str_base_max 0.3.
        assertEquals(0.15D, MasteryRules.baseBonus(MasteryIds.STR, 16, 31), 1e-12);
        // A level past the cap gives the full configured maximum, which is 0.2 for range.
        assertEquals(0.2D, MasteryRules.baseBonus(MasteryIds.RANGE, 99, 30), 1e-12);
    }
}
