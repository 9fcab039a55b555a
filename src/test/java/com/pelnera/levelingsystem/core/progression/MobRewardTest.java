/*
 * Covers two parts of the mob reward. First, the experience formula, which multiplies a health
 * root, a defense factor, a threat factor and several multipliers, caps each factor and the final
 * award, and returns zero for unusable input without throwing. Second, the allocator, which splits
 * a whole award among contributors by weight using floors and largest remainders, sorts the result
 * by id and skips unusable entries.
 */
package com.pelnera.levelingsystem.core.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Mob XP formula and the proportional split of an award between contributors. */
class MobRewardTest {

    @Test
    void factorsMultiplyIntoARoundedAward() {
        // Input is filled through public fields, and any field left unset keeps its default.
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = 100.0D;
        input.armor = 8.0D;
        input.toughness = 8.0D;
        input.attackDamage = 7.0D;
        input.movementSpeed = 0.35D;
        input.declaredExperience = 20.0D;
        input.bossMultiplier = 2.0D;
        MobExperienceFormula.Result result = MobExperienceFormula.calculate(input);
        // The health root is the square root of base health: sqrt(100) = 10.
        assertEquals(10.0D, result.healthRoot, 1e-12);
        assertEquals(1.3D, result.defense, 1e-12); // 8/40 + 8/80
        // 1 + (7 - 2)/10 + (0.35 - 0.25) + (sqrt 20 - sqrt 5)/5
        assertEquals(1.6D + Math.sqrt(5.0D) / 5.0D, result.threat, 1e-12);
        // The threat factor works out to 1.6 + sqrt(5)/5, about 2.047.
        assertEquals(53, result.award); // 10 * 1.3 * 2.047 * 2 = 53.23
    }

    @Test
    void eachFactorAndTheAwardAreCapped() {
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = 1.0e9D;
        input.armor = 100.0D;
        input.attackDamage = 100.0D;
        input.declaredExperience = 1.0e6D;
        input.bossMultiplier = 50.0D;
        MobExperienceFormula.Result result = MobExperienceFormula.calculate(input);
        // Base health is limited to 4,096, whose square root, 64, is the largest health root.
        assertEquals(64.0D, result.healthRoot, 0.0D); // sqrt(4096)
        assertEquals(1.5D, result.defense, 0.0D);
        assertEquals(3.0D, result.threat, 0.0D);
        // The existing arithmetic uses 10 for a boss multiplier set to 50, so that multiplier is
        // held at 10.
        assertEquals(2_880.0D, result.raw, 1e-9); // 64 * 1.5 * 3 * 10
        // A raw value of 2,880 is cut down to the award cap of 1,000.
        assertEquals(1_000, result.award);
    }

    @Test
    void invalidInputsNeverRaiseOrWrapTheAward() {
        // A null input gives an award of 0 rather than an exception.
        assertEquals(0, MobExperienceFormula.calculate(null).award);
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = Double.NaN;
        input.armor = -40.0D;
        MobExperienceFormula.Result neutral = MobExperienceFormula.calculate(input);
        assertEquals(1.0D, neutral.healthRoot, 0.0D);
        assertEquals(1.0D, neutral.defense, 0.0D);
        // With a NaN health and negative armor, both factors fall back to 1.0, and the resulting
        // award is 1.
        assertEquals(1, neutral.award);
        input.awardCap = -5;
        // A negative award cap gives an award of 0, not a negative award.
        assertEquals(0, MobExperienceFormula.calculate(input).award);
        input.awardCap = 1_000;
        input.originMultiplier = Double.POSITIVE_INFINITY;
        // An infinite multiplier gives an award of 0 rather than the cap.
        assertEquals(0, MobExperienceFormula.calculate(input).award);
        // A Limits object with a NaN value is rejected when it is built, not later when the
        // formula runs.
        assertThrows(IllegalArgumentException.class, () -> new MobExperienceFormula.Limits(Double.NaN, 0.5D, 2.0D));
    }

    @Test
    void rawBeyondIntRangeGoesStraightToTheCap() {
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = 1.0e6D;
        input.armor = 1_000.0D;
        input.attackDamage = 1_000.0D;
        input.bossMultiplier = 10.0D;
        input.encounterMultiplier = 10.0D;
        input.categoryMultiplier = 10.0D;
        input.originMultiplier = 10.0D;
        input.repetitionMultiplier = 10.0D;
        input.awardCap = Integer.MAX_VALUE;
        // 1000 * 11 * 11 * 10^5 = 1.21e10, which would wrap if cast to int.
        MobExperienceFormula.Result result = MobExperienceFormula.calculate(input,
                new MobExperienceFormula.Limits(1.0e6D, 10.0D, 10.0D));
        // A raw value of 1.21e10 is far above Integer.MAX_VALUE, about 2.1e9.
        assertEquals(1.21e10D, result.raw, 1.0D);
        // The award equals the cap instead of the wrapped value that a direct cast to int would
        // give.
        assertEquals(Integer.MAX_VALUE, result.award);
    }

    @Test
    void splitGoesToLargestRemaindersWithTiesToTheSmallerId() {
        // 10 * (1, 2, 4) / 7 = 1.43, 2.86, 5.71: floors pay 8, the two largest remainders get 1 each.
        Map<UUID, Long> weights = new LinkedHashMap<>();
        weights.put(id(3), 4L);
        weights.put(id(1), 1L);
        weights.put(id(2), 2L);
        Map<UUID, Long> split = ProportionalAllocator.allocate(10L, weights);
        // The result is in id order whatever order the weights were inserted in.
        assertEquals(List.of(id(1), id(2), id(3)), new ArrayList<>(split.keySet()));
        // The remainders are 0.43, 0.86 and 0.71, so ids 2 and 3 each get one more: 1, 2 + 1 and 5
        // + 1.
        assertEquals(List.of(1L, 3L, 6L), new ArrayList<>(split.values()));
        Map<UUID, Long> equal = new LinkedHashMap<>();
        equal.put(id(3), 1L);
        equal.put(id(2), 1L);
        equal.put(id(1), 1L);
        // Each share is 3.33, and the single leftover unit goes to the smallest id, id(1), which
        // is listed first.
        assertEquals(List.of(4L, 3L, 3L), new ArrayList<>(ProportionalAllocator.allocate(10L, equal).values()));
    }

    @Test
    void splitSkipsUnusableWeightsAndNegativePools() {
        Map<UUID, Long> weights = new LinkedHashMap<>();
        weights.put(null, 5L);
        weights.put(id(1), null);
        weights.put(id(2), -3L);
        weights.put(id(3), 0L);
        weights.put(id(5), 1L);
        weights.put(id(4), Long.MAX_VALUE); // would overflow the running total
        // Only id(5) is usable, so it receives the whole pool of 7.
        assertEquals(Map.of(id(5), 7L), ProportionalAllocator.allocate(7L, weights));
        // With a negative pool, the usable entries still appear in the result but receive 0.
        assertEquals(Map.of(id(5), 0L), ProportionalAllocator.allocate(-7L, weights));
        assertTrue(ProportionalAllocator.allocate(7L, Map.of()).isEmpty());
    }

    private static UUID id(long n) {
        // Only the low 64 bits are set, so for small positive n the UUID order follows n.
        return new UUID(0L, n);
    }
}
