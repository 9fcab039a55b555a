/*
 * Makes GameRenderer.getNightVisionScale return 1.0 at once when ClientNightEyeState is active and
 * the entity is the f_91074_ of Minecraft.m_91087_(). Any other entity, or the inactive state,
 * falls through to the original calculation.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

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

    /**
     * The injector is static because the target method is static.
     */
    @Inject(method = "getNightVisionScale", at = @At("HEAD"), cancellable = true)
    private static void solsLeveling$nightEyeScale(
        LivingEntity entity,
        float partialTicks,
        CallbackInfoReturnable<Float> callback
    ) {
        // Identity comparison: only that exact client entity instance qualifies.
        if (ClientNightEyeState.isActive() && entity == Minecraft.m_91087_().f_91074_) {
            callback.setReturnValue(1.0F);
        }
    }
}
