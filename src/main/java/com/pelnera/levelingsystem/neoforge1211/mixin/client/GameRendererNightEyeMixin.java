/*
 * Forces full night-vision strength for the local player while ClientNightEyeState is active, by
 * short-circuiting GameRenderer.getNightVisionScale.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererNightEyeMixin {

    @Inject(method = "getNightVisionScale", at = @At("HEAD"), cancellable = true)
    private static void solsLeveling$nightEyeScale(
            LivingEntity entity, float partialTicks, CallbackInfoReturnable<Float> callback) {
        // The identity check limits this to the client's own player; any other entity, or an
        // inactive state, falls through to vanilla's scale.
        if (ClientNightEyeState.isActive() && entity == Minecraft.getInstance().player) {
            callback.setReturnValue(1.0F);
        }
    }
}
