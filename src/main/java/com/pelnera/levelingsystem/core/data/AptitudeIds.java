/*
 * Defines the namespaced ids of the aptitude branches. The order of ALL matters, because
 * AptitudeAllocation iterates it to build its ranks and removes budget excess starting from its
 * end. LUCK is therefore reduced first and HP last. The legacy ids are not in ALL, so sanitizing
 * drops any ranks stored under them.
 */
package com.pelnera.levelingsystem.core.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Aptitude branch ids. */
public final class AptitudeIds {
    public static final String HP = "solslevelingsystem:hp";
    public static final String DEF = "solslevelingsystem:def";
    public static final String DEX = "solslevelingsystem:dex";
    public static final String INT_SCHOLAR = "solslevelingsystem:int/scholar";
    public static final String LUCK = "solslevelingsystem:luck";
    /**
     * Changing this order changes which branch loses points first when a budget shrinks.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            HP, DEF, DEX, INT_SCHOLAR, LUCK));

    // Legacy DEX branch ids.
    public static final String LEGACY_DEX_AGILITY = "solslevelingsystem:dex/agility";
    public static final String LEGACY_DEX_ACROBATICS = "solslevelingsystem:dex/acrobatics";
    public static final String LEGACY_DEX_LEAPING = "solslevelingsystem:dex/leaping";
    // Legacy INT branch ids.
    public static final String LEGACY_INT_POTION_MASTERY = "solslevelingsystem:int/potion_mastery";
    public static final String LEGACY_INT_RESOLVE = "solslevelingsystem:int/resolve";

    private AptitudeIds() {}
}
