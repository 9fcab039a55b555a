/*
 * Weapon categories, each carrying a namespaced string id returned by getId; NONE is what the
 * classifiers return when nothing matches.
 */
package com.pelnera.levelingsystem.core.mastery;

public enum WeaponClassification {
    MELEE("solslevelingsystem:melee"),
    RANGED("solslevelingsystem:ranged"),
    HYBRID("solslevelingsystem:hybrid"),
    UNARMED("solslevelingsystem:unarmed"),
    EXCLUDED("solslevelingsystem:excluded"),
    NONE("solslevelingsystem:none");

    private final String id;

    WeaponClassification(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
