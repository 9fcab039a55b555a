/*
 * Marks, per thread, which mob effect is currently dealing damage to which entity, so that damage
 * listeners can recognise ailment ticks. A caller opens the scope with begin before the damage and
 * closes it with end afterwards. Inside that scope the two predicates match the stored context
 * against the entity being hurt.
 */
package com.pelnera.levelingsystem.forge1201.event;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Gültigkeitsbereich genau eines ailmentverursachten Schadensereignisses. */
public final class AilmentDamageContext {
    /**
     * One context per thread. A second begin without an end overwrites the first, so scopes do not
     * nest.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private AilmentDamageContext() {}

    public static void begin(MobEffect effect, LivingEntity entity) {
        ACTIVE.set(new Context(effect, entity));
    }

    /**
     * Clears the slot so that later damage on the same thread is not treated as part of this
     * ailment.
     */
    public static void end() {
        ACTIVE.remove();
    }

    public static boolean isPoisonTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        // Matches only the same entity instance and exactly this one effect constant.
        return context != null && context.effect == MobEffects.f_19614_
                && context.entity == entity;
    }

    public static boolean isHarmfulTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        // True for the two listed effect constants, or for any effect whose m_19486_ returns
        // false, and only when the entity matches.
        return context != null && context.entity == entity
                && (context.effect == MobEffects.f_19614_
                || context.effect == MobEffects.f_19615_
                || !context.effect.m_19486_());
    }

    private static final class Context {
        final MobEffect effect;
        final LivingEntity entity;

        Context(MobEffect effect, LivingEntity entity) {
            this.effect = effect;
            this.entity = entity;
        }
    }
}
