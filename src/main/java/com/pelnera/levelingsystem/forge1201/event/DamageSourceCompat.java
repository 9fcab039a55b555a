/*
 * Damage-source predicates. Fire, projectile and explosion each test a single damage-type tag,
 * while magic matches any one of three damage-type keys.
 */
package com.pelnera.levelingsystem.forge1201.event;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

/** Schadensquellenprädikate über Schadenstyp-Tags und -Schlüssel. */
final class DamageSourceCompat {
    private DamageSourceCompat() {}

    static boolean fire(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268745_);
    }

    static boolean projectile(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268524_);
    }

    static boolean explosion(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268415_);
    }

    /**
     * Key comparison, not a tag: a source matches only if its type is one of these three keys.
     */
    static boolean magic(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268482_);
    }
}
