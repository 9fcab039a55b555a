/*
 * Hooks the return of getFrictionInfluencedSpeed and multiplies vanilla's result by
 * DexterityClientHandler.airControlMultiplier for any Player; other living entities keep vanilla's
 * value.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin.client;

import com.pelnera.levelingsystem.client.input.DexterityClientHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales a player's friction-influenced movement speed by the Dexterity air-control
 * multiplier.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityAirControlMixin {

    @Inject(method = "getFrictionInfluencedSpeed", at = @At("RETURN"), cancellable = true)
    private void solsLeveling$flowAirControl(float friction, CallbackInfoReturnable<Float> callback) {
        if ((LivingEntity) (Object) this instanceof Player player) {
            // Because this runs on the finished value, the multiplier stacks on vanilla's friction
            // math: for example, 0.1 times a multiplier of 1.5 gives 0.15.
            callback.setReturnValue(callback.getReturnValue()
                    * DexterityClientHandler.airControlMultiplier(player));
        }
    }
}
