/*
 * Groups damage-source checks by category, so event handlers can use one call per category. Fire,
 * projectile and explosion use vanilla damage type tags.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

final class DamageSourceCompat {
    private DamageSourceCompat() {
    }

    static boolean fire(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE);
    }

    static boolean projectile(DamageSource source) {
        return source.is(DamageTypeTags.IS_PROJECTILE);
    }

    static boolean explosion(DamageSource source) {
        return source.is(DamageTypeTags.IS_EXPLOSION);
    }

    /**
     * Magic has no single tag here; it matches any of three specific damage types: magic, indirect
     * magic and dragon breath.
     */
    static boolean magic(DamageSource source) {
        return source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.DRAGON_BREATH);
    }
}
