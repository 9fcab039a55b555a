/*
 * Brackets each run of MobEffect.applyEffectTick with AilmentDamageContext. begin() receives the
 * ticking effect and the affected entity at the method head, and end() runs at its return, so the
 * calls pair up for each normal exit.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin;

import com.pelnera.levelingsystem.neoforge1211.event.AilmentDamageContext;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the duration of every effect tick so damage dealt inside it can be attributed to
 * the ticking effect.
 */
@Mixin(MobEffect.class)
public abstract class EffectAilmentContextMixin {

    @Inject(method = "applyEffectTick", at = @At("HEAD"))
    private void solsLeveling$beginAilmentTick(LivingEntity entity, int amplifier,
                                               CallbackInfoReturnable<Boolean> callback) {
        // The double cast is needed because the compiler does not see the mixin class as a
        // MobEffect; at runtime this is the effect instance.
        AilmentDamageContext.begin((MobEffect) (Object) this, entity);
    }

    @Inject(method = "applyEffectTick", at = @At("RETURN"))
    private void solsLeveling$endAilmentTick(LivingEntity entity, int amplifier,
                                             CallbackInfoReturnable<Boolean> callback) {
        AilmentDamageContext.end();
    }
}
