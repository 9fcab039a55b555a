/*
 * Brackets each tick of a potion effect with AilmentDamageContext: a HEAD injection into the
 * effect's tick method calls begin with the effect and the affected entity, and a RETURN injection
 * calls end. Each step is written twice, once against applyEffectTick and once against
 * func_76394_a, with remap off so the names are matched exactly as written. require = 0 lets
 * either injector miss, while each @Group with min and max of 1 demands that exactly one of the
 * pair lands, so begin and end are each installed once.
 */
package com.pelnera.levelingsystem.forge1165.mixin;

import com.pelnera.levelingsystem.forge1165.event.AilmentDamageContext;

import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.Effect;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Effect.class)
public abstract class EffectAilmentContextMixin {
    @Inject(
            method = "applyEffectTick",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingBeginAilmentTick", min = 1, max = 1)
    private void solsLeveling$beginOfficialAilmentTick(
            LivingEntity livingEntity,
            int amplifier,
            CallbackInfo callbackInfo
    ) {
        // The cast through Object is needed because the mixin class is not a subtype of Effect at
        // compile time; at runtime this is the effect instance being ticked.
        AilmentDamageContext.begin((Effect) (Object) this, livingEntity);
    }

    @Inject(
            method = "func_76394_a",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingBeginAilmentTick", min = 1, max = 1)
    private void solsLeveling$beginSrgAilmentTick(
            LivingEntity livingEntity,
            int amplifier,
            CallbackInfo callbackInfo
    ) {
        AilmentDamageContext.begin((Effect) (Object) this, livingEntity);
    }

    @Inject(
            method = "applyEffectTick",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingEndAilmentTick", min = 1, max = 1)
    private void solsLeveling$endOfficialAilmentTick(
            LivingEntity livingEntity,
            int amplifier,
            CallbackInfo callbackInfo
    ) {
        // RETURN matches every return instruction in the target, so end runs on each normal exit
        // path of the tick, pairing with the begin at HEAD.
        AilmentDamageContext.end();
    }

    @Inject(
            method = "func_76394_a",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingEndAilmentTick", min = 1, max = 1)
    private void solsLeveling$endSrgAilmentTick(
            LivingEntity livingEntity,
            int amplifier,
            CallbackInfo callbackInfo
    ) {
        AilmentDamageContext.end();
    }
}
