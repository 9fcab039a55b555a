/*
 * Makes hasEffect report true for MobEffects.f_19611_ when the caller is the LocalPlayer held as
 * f_91074_ by Minecraft.m_91087_() and ClientNightEyeState is active. Any other effect, entity or
 * state runs the original check unchanged.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityNightEyeMixin {

    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void solsLeveling$nightEyeGate(MobEffect effect, CallbackInfoReturnable<Boolean> callback) {
        Object self = this;
        // The effect comparison comes first, so most calls fail fast. The f_91074_ identity check
        // rules out other LocalPlayer instances.
        if (effect == MobEffects.f_19611_
            && self instanceof LocalPlayer
            && self == Minecraft.m_91087_().f_91074_
            && ClientNightEyeState.isActive()) {
            callback.setReturnValue(true);
        }
    }
}
