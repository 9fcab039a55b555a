/*
 * Records, per thread, which mob effect is currently ticking on which entity, so damage handlers
 * can tell whether damage comes from that effect. Callers wrap an effect tick with begin and end,
 * and checks in between compare against the stored pair.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class AilmentDamageContext {
    /**
     * A ThreadLocal keeps one context per thread, so an effect ticking on one thread is never seen
     * by checks on another.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private AilmentDamageContext() {
    }

    /**
     * begin replaces any existing context rather than stacking it, so nested begin calls lose the
     * outer effect.
     */
    public static void begin(MobEffect effect, LivingEntity entity) {
        ACTIVE.set(new Context(effect, entity));
    }

    /**
     * Without this call, the last effect stays set for the thread, and later damage to the same
     * entity would still be treated as an effect tick.
     */
    public static void end() {
        ACTIVE.remove();
    }

    public static boolean isPoisonTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        return context != null && context.effect == MobEffects.POISON.value() && context.entity == entity;
    }

    /**
     * Poison and wither count even if marked beneficial; any other effect counts only when it is
     * not beneficial. Entity matching uses identity, not equals.
     */
    public static boolean isHarmfulTick(LivingEntity entity) {
        Context context = ACTIVE.get();
        return context != null && context.entity == entity
                && (context.effect == MobEffects.POISON.value()
                        || context.effect == MobEffects.WITHER.value()
                        || !context.effect.isBeneficial());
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
