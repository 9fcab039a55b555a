/*
 * Checks the passive catalog: two-option choice rows for each mastery, track passives, capstones,
 * unlock levels scaled from canonical milestones, and the list of newly unlocked passives to
 * report. The activity tests build a PlayerProgressData and change its mastery experience, row
 * selections and per-passive toggles. Choices are made row by row, and a row already chosen cannot
 * be changed.
 */
package com.pelnera.levelingsystem.core.passive;

import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_ADRENALINE;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_CRUSHING_BLOWS;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_FLURRY;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_HAYMAKER;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_FISTS_I;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_FISTS_II;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_ORE_BREAKER_I;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_TITAN_HANDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.MasteryIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PassiveCatalogTest {
    private static final String STR = MasteryIds.STR;
    /**
     * The full experience in tenths for level 30 at cap 30, used to put strength mastery at its
     * cap.
     */
    private static final long STR_LEVEL_30 = MasteryRules.cumulativeRequirementTenths(30, 30);

    @Test
    void choiceRowsPairTwoOptionsAndDefaultToChoiceA() {
        assertEquals(List.of(STR_IRON_FISTS_I, STR_FLURRY), PassiveCatalog.options(STR, 0).stream()
                .map(PassiveDefinition::getId).collect(Collectors.toList()));
        // Strength has rows 0 to 4, so row 5 has no options.
        assertTrue(PassiveCatalog.options(STR, 5).isEmpty());
        assertEquals(STR_IRON_FISTS_I, PassiveCatalog.defaultOption(STR + "#0"));
        assertEquals(15, PassiveCatalog.allRowKeys().size()); // 3 masteries x 5 rows
        // An option is a valid choice only for its own row key: Flurry belongs to row 0 and is
        // rejected for row 1.
        assertTrue(PassiveCatalog.isValidRowChoice(STR + "#0", STR_FLURRY));
        assertFalse(PassiveCatalog.isValidRowChoice(STR + "#1", STR_FLURRY));
        // Capstones have an empty row key but are never a row choice.
        assertFalse(PassiveCatalog.isValidRowChoice("", STR_TITAN_HANDS));
    }

    @Test
    void unlockLevelsFollowMilestonesScaledToTheCap() {
        // Canonical level 10 at cap 45 resolves to 15.
        assertFalse(PassiveCatalog.isCurrentlyUnlocked(STR_HAYMAKER, Map.of(STR, 14), 45, true));
        assertTrue(PassiveCatalog.isCurrentlyUnlocked(STR_HAYMAKER, Map.of(STR, 15), 45, true));
        // With the last flag false the passive stays locked even at level 30, well past its level.
        assertFalse(PassiveCatalog.isCurrentlyUnlocked(STR_HAYMAKER, Map.of(STR, 30), 45, false));
        // Row 1 and the level-10 track unlock at 10; row 0 was already notified, Choice B is
        // reported through Choice A, and the missing weapon and range masteries count as level 1.
        assertEquals(List.of(STR_HAYMAKER, STR_ORE_BREAKER_I, DefensePassiveRules.STEADFAST),
                PassiveCatalog.pendingUnlocked(Map.of(STR, 10), 30,
                        Map.of(DefensePassiveRules.STEADFAST, 1, DefensePassiveRules.GUARDED, 0),
                        true, Set.of(STR_IRON_FISTS_I), 64));
        // With nothing notified yet and a last argument of 1, the list holds only row 0's Choice
        // A, although the larger call returned more at the same level.
        assertEquals(List.of(STR_IRON_FISTS_I),
                PassiveCatalog.pendingUnlocked(Map.of(STR, 10), 30, true, Set.of(), 1));
    }

    @Test
    void choicePassivesNeedTheirSelectionAndToggle() {
        PlayerProgressData data = new PlayerProgressData();
        data.setMasteryExperienceTenths(STR, STR_LEVEL_30);
        assertTrue(PassiveCatalog.isActive(data, STR_ORE_BREAKER_I, 30, true));
        assertFalse(PassiveCatalog.isActive(data, STR_ORE_BREAKER_I, 30, false));
        assertFalse(data.selectMasteryOption(STR_HAYMAKER)); // row 1 before row 0
        // Row 0 is still open, so Flurry can be chosen; that choice then fixes row 0.
        assertTrue(data.selectMasteryOption(STR_FLURRY));
        assertFalse(data.selectMasteryOption(STR_IRON_FISTS_I)); // row 0 is locked in
        assertTrue(PassiveCatalog.isActive(data, STR_FLURRY, 30, true));
        // Once Flurry is chosen, the other option in row 0 is inactive.
        assertFalse(PassiveCatalog.isActive(data, STR_IRON_FISTS_I, 30, true));
        data.setMasteryPassiveEnabled(STR_FLURRY, false);
        // Turning off the toggle for a chosen passive makes it inactive even though it stays
        // selected.
        assertFalse(PassiveCatalog.isActive(data, STR_FLURRY, 30, true));
        // Below the resolved level even a chosen passive is inactive.
        data.setMasteryExperienceTenths(STR, MasteryRules.cumulativeRequirementTenths(10, 30) - 1L);
        // Row 1 can be chosen even though the player is one tenth short of level 10; the level
        // only matters for whether the choice is active.
        assertTrue(data.selectMasteryOption(STR_HAYMAKER));
        assertFalse(PassiveCatalog.isActive(data, STR_HAYMAKER, 30, true));
    }

    @Test
    void capstoneNeedsEveryRowChosenAndTheCapLevel() {
        PlayerProgressData data = new PlayerProgressData();
        data.setMasteryExperienceTenths(STR, STR_LEVEL_30);
        // These four choices fill rows 0 to 3, leaving row 4 open.
        for (String id : List.of(STR_IRON_FISTS_I, STR_HAYMAKER, STR_ADRENALINE, STR_CRUSHING_BLOWS)) {
            assertTrue(data.selectMasteryOption(id));
        }
        // The capstone stays inactive at level 30 while a row is still unchosen.
        assertFalse(PassiveCatalog.isActive(data, STR_TITAN_HANDS, 30, true));
        // Iron Fists II fills row 4, so every row now has a choice.
        assertTrue(data.selectMasteryOption(STR_IRON_FISTS_II));
        assertTrue(PassiveCatalog.isActive(data, STR_TITAN_HANDS, 30, true));
        // One tenth below the full cap total drops the level to 29, which turns the capstone off
        // again.
        data.setMasteryExperienceTenths(STR, STR_LEVEL_30 - 1L);
        assertFalse(PassiveCatalog.isActive(data, STR_TITAN_HANDS, 30, true));
    }
}
