/*
 * Tests how AptitudeAllocation clamps a rank map to per-branch maximums derived from a category
 * cap and trims an allocation down to an entitlement. They also test how PlayerProgressData
 * re-sanitizes a committed allocation and derives the points still available. One test installs
 * custom global BalanceParameters, so every test resets them afterwards.
 */
package com.pelnera.levelingsystem.core.data;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEF;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEX;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.INT_SCHOLAR;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AptitudeAllocationTest {

    @AfterEach
    void restoreBalance() {
        // BalanceParameters is global; without this the custom caps installed below would leak
        // into other tests.
        BalanceParameters.resetDefaults();
    }

    @Test
    void sanitizedClampsRanksAndKeepsOnlyKnownBranches() {
        Map<String, Integer> input = new HashMap<>();
        input.put(HP, 60);
        input.put(DEF, -3);
        input.put(DEX, 7);
        input.put(LUCK, null);
        input.put("solslevelingsystem:str", 4);
        // Default branch caps are 50 of 50, so category cap 30 allows 30 ranks.
        AptitudeAllocation allocation = AptitudeAllocation.sanitized(input, 30);
        // The keys always come out in this fixed order: the unknown str branch is dropped and the
        // absent INT_SCHOLAR is filled in.
        assertEquals(List.of(HP, DEF, DEX, INT_SCHOLAR, LUCK), new ArrayList<>(allocation.asMap().keySet()));
        // HP 60 clamps to 30, DEF -3 rises to 0, and the null LUCK becomes 0.
        assertEquals(List.of(30, 0, 7, 0, 0), new ArrayList<>(allocation.asMap().values()));
        // Spent is 30 + 7 = 37.
        assertEquals(37, allocation.spent());
        // Category caps above 1000 act as 1000.
        assertEquals(1_000, AptitudeAllocation.sanitized(Map.of(HP, 5_000), 5_000).hp());
    }

    @Test
    void customBranchCapsScaleWithTheCategoryCap() {
        Map<String, Integer> caps = new LinkedHashMap<>(BalanceParameters.get().branchCaps);
        caps.put(HP, 25);
        caps.put(LUCK, 0);
        // Only the branch caps matter here: HP 25 and LUCK 0.
        BalanceParameters.install(60.0D, 1.0D, 10, 150.0D, 1.3D, 10, 50, caps, List.of(5, 10, 15, 20, 25, 30));
        assertEquals(15, AptitudeAllocation.maximumRank(HP, 30)); // ceil(25 * 30 / 50)
        assertEquals(1, AptitudeAllocation.maximumRank(HP, 1));   // ceil(0.5)
        AptitudeAllocation allocation = AptitudeAllocation.sanitized(Map.of(HP, 40, LUCK, 5), 30);
        assertEquals(15, allocation.hp());
        // A branch cap of 0 gives a maximum rank of ceil(0 * 30 / 50) = 0.
        assertEquals(0, allocation.luck());
    }

    @Test
    void effectiveTrimsTheExcessFromLuckBackwards() {
        AptitudeAllocation stored = AptitudeAllocation.sanitized(
                Map.of(HP, 10, DEF, 10, DEX, 5, INT_SCHOLAR, 3, LUCK, 2), 50);
        // Stored spends 30 and the entitlement is 24, so 6 come off from LUCK backwards: LUCK 2 to
        // 0, INT 3 to 0, then DEX 5 to 4.
        AptitudeAllocation trimmed = AptitudeAllocation.effective(stored, 50, 24);
        assertEquals(List.of(10, 10, 4, 0, 0), new ArrayList<>(trimmed.asMap().values()));
        // The refund is 30 - 24 = 6; in the other direction nothing is refunded rather than a
        // negative count.
        assertEquals(6, stored.refundedComparedTo(trimmed));
        assertEquals(0, trimmed.refundedComparedTo(stored));
        assertEquals(stored, AptitudeAllocation.effective(stored, 50, 30));
        // A negative entitlement trims everything.
        assertEquals(0, AptitudeAllocation.effective(stored, 50, -1).spent());
    }

    @Test
    void committedAllocationIsResanitizedAndBoundsAvailablePoints() {
        PlayerProgressData data = new PlayerProgressData();
        data.setEarnedEntitlement(40);
        // Committing with a cap of 20 re-sanitizes HP 40 to 20; with DEX 5, 25 are spent, so 40 -
        // 25 = 15 points remain.
        data.setAllocation(AptitudeAllocation.sanitized(Map.of(HP, 40, DEX, 5), 50), 20);
        assertEquals(20, data.getAllocation().hp());
        assertEquals(15, data.availableAptitudePoints());
        data.setEarnedEntitlement(10);
        // The entitlement of 10 is below the 25 spent, and the available points stay at 0 rather
        // than going negative.
        assertEquals(0, data.availableAptitudePoints());
    }
}
