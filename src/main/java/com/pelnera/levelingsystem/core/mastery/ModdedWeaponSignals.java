/*
 * Guesses a weapon classification from an item's class name alone. The name is reduced to its
 * lowercase simple name, rejected if it contains an ammunition or accessory word, and then matched
 * by suffix against the families in fixed order: ranged, hybrid, unarmed, melee. The first family
 * that matches wins, so this order settles overlaps, and anything unmatched is NONE.
 */
package com.pelnera.levelingsystem.core.mastery;

import java.util.Locale;

public final class ModdedWeaponSignals {
    private static final String[] RANGED_FAMILIES = {
            "gunitem", "itemgun", "itemgunbase", "genericgun", "firearmitem", "rifleitem",
            "pistolitem", "revolveritem", "shotgunitem", "musketitem", "blasteritem",
            "bazookaitem", "cannonitem", "launcheritem", "sniperitem", "slingshotitem",
            "bowitem", "crossbowitem"
    };
    private static final String[] HYBRID_FAMILIES = {
            "throwingweapon", "throwingknife", "throwingaxe", "chakramitem", "boomerangitem",
            "javelinitem", "kunaiitem", "spearitem"
    };
    private static final String[] UNARMED_FAMILIES = {
            "unarmedweapon", "fistweapon", "knuckleweapon", "gauntletweapon", "knuckleitem",
            "fistitem"
    };
    private static final String[] MELEE_FAMILIES = {
            "sworditem", "axeitem", "daggeritem", "maceitem", "hammeritem", "katanaitem",
            "saberitem", "rapieritem", "scytheitem", "halberditem", "glaiveitem", "naginataitem",
            "clubitem", "tonfaitem", "greatbladeitem", "bladeitem"
    };

    private ModdedWeaponSignals() {}

    /**
     * For example "a.b.M4RifleItem" becomes "m4rifleitem", which ends with "rifleitem" and is
     * RANGED, while "ShotgunAmmoItem" contains "ammo" and is NONE before any family is tried.
     */
    public static WeaponClassification classifyClassName(String className) {
        String simple = simpleName(className);
        if (simple.isEmpty() || isNonWeaponRangedLookalike(simple)) {
            return WeaponClassification.NONE;
        }
        if (matches(simple, RANGED_FAMILIES)) {
            return WeaponClassification.RANGED;
        }
        if (matches(simple, HYBRID_FAMILIES)) {
            return WeaponClassification.HYBRID;
        }
        if (matches(simple, UNARMED_FAMILIES)) {
            return WeaponClassification.UNARMED;
        }
        if (matches(simple, MELEE_FAMILIES)) {
            return WeaponClassification.MELEE;
        }
        return WeaponClassification.NONE;
    }

    public static boolean isDirectRangedClass(String className) {
        return classifyClassName(className) == WeaponClassification.RANGED;
    }

    /**
     * Cuts after the last '.' or '$', so a nested "Outer$Inner" becomes "inner"; null becomes
     * empty, which classifyClassName turns into NONE.
     */
    private static String simpleName(String className) {
        if (className == null) {
            return "";
        }
        String normalized = className.trim().toLowerCase(Locale.ROOT);
        int separator = Math.max(normalized.lastIndexOf('.'), normalized.lastIndexOf('$'));
        return separator < 0 ? normalized : normalized.substring(separator + 1);
    }

    private static boolean matches(String simple, String[] families) {
        for (String family : families) {
            // Matching is by suffix only, so "mybowitem" matches "bowitem" but "bowitembase"
            // matches nothing.
            if (simple.equals(family) || simple.endsWith(family)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring checks anywhere in the simple name, run before any family, so
     * "ammunitionpistolitem" gives NONE.
     */
    private static boolean isNonWeaponRangedLookalike(String simple) {
        return simple.contains("ammo")
                || simple.contains("ammunition")
                || simple.contains("bulletitem")
                || simple.contains("gunpowder")
                || simple.contains("attachment")
                || simple.contains("magazine")
                || simple.contains("cartridge");
    }
}
