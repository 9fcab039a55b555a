/*
 * Multiplies the value LivingEntity.getFrictionInfluencedSpeed returns by
 * DexterityClientHandler.airControlMultiplier, for players only. Running at RETURN, it scales the
 * already computed result; for example, 0.02 with a multiplier of 1.5 becomes 0.03.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

import com.pelnera.levelingsystem.client.input.DexterityClientHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityAirControlMixin {

    @Inject(method = "getFrictionInfluencedSpeed", at = @At("RETURN"), cancellable = true)
    private void solsLeveling$flowAirControl(float friction, CallbackInfoReturnable<Float> callback) {
        // Non-player living entities keep the original value.
        if ((Object) this instanceof Player) {
            callback.setReturnValue(
                callback.getReturnValue()
                    * DexterityClientHandler.airControlMultiplier((Player) (Object) this)
            );
        }
    }
}
