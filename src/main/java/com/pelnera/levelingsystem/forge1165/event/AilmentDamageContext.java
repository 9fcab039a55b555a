/*
 * Records, per thread, which effect is currently dealing damage to which entity, so that damage
 * handlers running inside that window can tell an effect tick apart from ordinary damage. Callers
 * bracket the damage with begin and end.
 */
package com.pelnera.levelingsystem.forge1165.event;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.Effect;
import net.minecraft.potion.Effects;

public final class AilmentDamageContext {
    /**
     * Thread-local, so concurrent server threads don't see each other's context; end must run
     * after begin or a stale context stays on that thread.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private AilmentDamageContext() {
    }

    public static void begin(Effect effect, LivingEntity entity) {
        ACTIVE.set(new Context(effect, entity));
    }

    public static void end() {
        ACTIVE.remove();
    }

    public static boolean isPoisonTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        // Requires the identical entity instance, so damage to any other entity during the same
        // window is not matched.
        return context != null && context.effect == Effects.field_76436_u && context.entity == entity;
    }

    public static boolean isHarmfulTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        // Matches either of the two fixed effect constants, or any effect for which func_188408_i
        // returns false.
        return context != null && context.entity == entity
                && (context.effect == Effects.field_76436_u
                || context.effect == Effects.field_82731_v
                || !context.effect.func_188408_i());
    }

    private static final class Context {
        final Effect effect;
        final LivingEntity entity;

        Context(Effect effect, LivingEntity entity) {
            this.effect = effect;
            this.entity = entity;
        }
    }
}
