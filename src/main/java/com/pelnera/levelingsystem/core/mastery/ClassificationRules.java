/*
 * Picks a weapon classification by precedence: explicit beats tag, which beats vanilla, with null
 * and NONE both counting as no answer. When none answers, an item with an attack attribute counts
 * as MELEE, otherwise NONE; EXCLUDED from any source wins like any other value.
 */
package com.pelnera.levelingsystem.core.mastery;

public final class ClassificationRules {
    private ClassificationRules() {}

    public static WeaponClassification resolve(
            WeaponClassification explicit,
            WeaponClassification tag,
            WeaponClassification vanilla,
            boolean hasAttackAttribute
    ) {
        if (explicit != null && explicit != WeaponClassification.NONE) {
            return explicit;
        }
        if (tag != null && tag != WeaponClassification.NONE) {
            return tag;
        }
        if (vanilla != null && vanilla != WeaponClassification.NONE) {
            return vanilla;
        }
        return hasAttackAttribute ? WeaponClassification.MELEE : WeaponClassification.NONE;
    }
}
