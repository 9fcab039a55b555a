/*
 * Scales LivingEntity's friction-influenced speed for players by
 * DexterityClientHandler.airControlMultiplier. Injected at RETURN, it reads the value the method
 * computed and replaces it with that value times the multiplier, while other entities keep the
 * original. The readable and func_213335_r variants form a group that must match exactly once.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.input.DexterityClientHandler;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityAirControlMixin {
    @Inject(
            method = "getFrictionInfluencedSpeed",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingFlowAirControl",
            min = 1,
            max = 1
    )
    private void solsLeveling$officialFlowAirControl(
            float slipperiness,
            CallbackInfoReturnable<Float> callbackInfo
    ) {
        apply(callbackInfo);
    }

    @Inject(
            method = "func_213335_r",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingFlowAirControl",
            min = 1,
            max = 1
    )
    private void solsLeveling$srgFlowAirControl(
            float slipperiness,
            CallbackInfoReturnable<Float> callbackInfo
    ) {
        apply(callbackInfo);
    }

    private void apply(CallbackInfoReturnable<Float> callbackInfo) {
        // The check goes through Object because the mixin class is unrelated to PlayerEntity at
        // compile time; at runtime this is the entity whose speed is being computed.
        if (!((Object) this instanceof PlayerEntity)) {
            return;
        }

        // getReturnValueF reads the float the target was about to return. For example, 0.1 with a
        // multiplier of 1.5 returns 0.15, and a multiplier of 1 leaves the value unchanged.
        callbackInfo.setReturnValue(
                callbackInfo.getReturnValueF()
                        * DexterityClientHandler.airControlMultiplier(
                        (PlayerEntity) (Object) this
                )
        );
    }
}
