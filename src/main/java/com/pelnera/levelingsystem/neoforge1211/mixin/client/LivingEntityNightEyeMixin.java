/*
 * Makes hasEffect answer true for night vision on the client's own player while
 * ClientNightEyeState is active, without adding any effect instance; every other query falls
 * through to vanilla.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports night vision as present on the local player while Night Eye is active.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityNightEyeMixin {

    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void solsLeveling$nightEyeGate(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> callback) {
        Object self = this;
        // Holders are compared by reference against MobEffects.NIGHT_VISION. The hook can only
        // turn the answer to true, so a real night-vision effect still reports as present when
        // Night Eye is off.
        if (effect == MobEffects.NIGHT_VISION && self instanceof LocalPlayer
                && self == Minecraft.getInstance().player && ClientNightEyeState.isActive()) {
            callback.setReturnValue(true);
        }
    }
}
