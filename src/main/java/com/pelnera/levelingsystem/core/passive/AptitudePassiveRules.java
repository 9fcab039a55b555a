/*
 * Combines the passive rules of five aptitude families (Vitality, Defense, Dexterity, Intellect,
 * Luck) into one entry point. Each per-id query asks the families in that fixed order and hands
 * off to the first one that recognizes the id. ineligiblePassives uses those queries to check a
 * map of passive levels against the player's aptitude ranks and player level, and returns the ids
 * that fail.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AptitudePassiveRules {
    /**
     * Holds the ids of all five families, in the same order the lookups use. The list is
     * unmodifiable, and because it is a List, an id listed by two families would appear twice.
     */
    public static final List<String> ALL;

    static {
        List<String> ids = new ArrayList<String>();
        ids.addAll(VitalityPassiveRules.ALL);
        ids.addAll(DefensePassiveRules.ALL);
        ids.addAll(DexterityPassiveRules.ALL);
        ids.addAll(IntellectPassiveRules.ALL);
        ids.addAll(LuckPassiveRules.ALL);
        ALL = Collections.unmodifiableList(ids);
    }

    private AptitudePassiveRules() {
    }

    /**
     * Callback that gives the minimum player level needed to hold a passive at a given level, so
     * the level rules can come from outside this class.
     */
    public interface PlayerLevelRequirement {
        int requiredPlayerLevel(String passiveId, int level);
    }

    /**
     * Returns the failing ids in the map's iteration order. A null or zero level counts as
     * switched off and is never flagged. An absent allocation is treated as all ranks empty. A
     * null requirement callback means a player level of 1 is enough.
     */
    public static Set<String> ineligiblePassives(Map<String, Integer> passiveLevels, AptitudeAllocation allocation, int playerLevel, PlayerLevelRequirement playerRequirement) {
        Set<String> invalid = new LinkedHashSet<String>();
        if (passiveLevels == null || passiveLevels.isEmpty()) {
            return invalid;
        }

        AptitudeAllocation ranks = allocation == null ? AptitudeAllocation.empty() : allocation;
        for (Map.Entry<String, Integer> entry : passiveLevels.entrySet()) {
            String id = entry.getKey();
            int level = entry.getValue() == null ? 0 : entry.getValue().intValue();
            if (level <= 0) {
                continue;
            }

            // The id is checked here before any rank lookup, so an unrecognized id never reaches
            // the Luck fallback in maxLevel or requiredAptitudeRank. For example, level 3 of a
            // passive whose max is 2 is flagged without checking ranks.
            if (!isKnown(id) || level > maxLevel(id)) {
                invalid.add(id);
                continue;
            }

            int requiredRank = requiredAptitudeRank(id, level);
            int requiredPlayerLevel = playerRequirement == null ? 1 : playerRequirement.requiredPlayerLevel(id, level);
            // Both limits must hold. For example, if the passive needs rank 3 and the matching
            // aptitude has rank 2, the id is flagged even when the player level is high enough.
            if (ranks.rank(aptitudeId(id)) < requiredRank || playerLevel < requiredPlayerLevel) {
                invalid.add(id);
            }
        }
        return invalid;
    }

    public static boolean isKnown(String id) {
        return VitalityPassiveRules.isKnown(id)
                || DefensePassiveRules.isKnown(id)
                || DexterityPassiveRules.isKnown(id)
                || IntellectPassiveRules.isKnown(id)
                || LuckPassiveRules.isKnown(id);
    }

    public static boolean isToggleable(String id) {
        return isKnown(id);
    }

    /**
     * Any id not claimed by the first four families goes to LuckPassiveRules, so callers should
     * check isKnown first.
     */
    public static int maxLevel(String id) {
        if (VitalityPassiveRules.isKnown(id)) {
            return VitalityPassiveRules.maxLevel(id);
        }
        if (DefensePassiveRules.isKnown(id)) {
            return DefensePassiveRules.maxLevel(id);
        }
        if (DexterityPassiveRules.isKnown(id)) {
            return DexterityPassiveRules.maxLevel(id);
        }
        if (IntellectPassiveRules.isKnown(id)) {
            return IntellectPassiveRules.maxLevel(id);
        }
        return LuckPassiveRules.maxLevel(id);
    }

    public static int requiredAptitudeRank(String id, int passiveLevel) {
        if (VitalityPassiveRules.isKnown(id)) {
            return VitalityPassiveRules.requiredAptitudeRank(id, passiveLevel);
        }
        if (DefensePassiveRules.isKnown(id)) {
            return DefensePassiveRules.requiredAptitudeRank(id, passiveLevel);
        }
        if (DexterityPassiveRules.isKnown(id)) {
            return DexterityPassiveRules.requiredAptitudeRank(id, passiveLevel);
        }
        if (IntellectPassiveRules.isKnown(id)) {
            return IntellectPassiveRules.requiredAptitudeRank(id, passiveLevel);
        }
        return LuckPassiveRules.requiredAptitudeRank(id, passiveLevel);
    }

    /**
     * Gives the aptitude key whose rank in AptitudeAllocation limits this passive. An id that no
     * family claims gets an empty string.
     */
    public static String aptitudeId(String id) {
        if (VitalityPassiveRules.isKnown(id)) {
            return "solslevelingsystem:hp";
        }
        if (DefensePassiveRules.isKnown(id)) {
            return "solslevelingsystem:def";
        }
        if (DexterityPassiveRules.isKnown(id)) {
            return "solslevelingsystem:dex";
        }
        if (IntellectPassiveRules.isKnown(id)) {
            return "solslevelingsystem:int/scholar";
        }
        if (LuckPassiveRules.isKnown(id)) {
            return "solslevelingsystem:luck";
        }
        return "";
    }
}
