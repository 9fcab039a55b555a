/*
 * Brackets every MobEffect.applyEffectTick call with AilmentDamageContext. It calls begin with the
 * effect and the affected entity before the method body runs, and calls end after the body
 * returns, so the context is open for the length of that effect tick.
 */
package com.pelnera.levelingsystem.forge1201.mixin;

import com.pelnera.levelingsystem.forge1201.event.AilmentDamageContext;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobEffect.class)
public abstract class EffectAilmentContextMixin {

    @Inject(method = "applyEffectTick", at = @At("HEAD"))
    private void solsLeveling$beginAilmentTick(
        LivingEntity entity,
        int amplifier,
        CallbackInfo callback
    ) {
        // Casting through Object lets the mixin pass itself as the target MobEffect instance.
        AilmentDamageContext.begin((MobEffect) (Object) this, entity);
    }

    @Inject(method = "applyEffectTick", at = @At("RETURN"))
    private void solsLeveling$endAilmentTick(
        LivingEntity entity,
        int amplifier,
        CallbackInfo callback
    ) {
        // RETURN injection runs after the body, closing the context opened at HEAD.
        AilmentDamageContext.end();
    }
}
