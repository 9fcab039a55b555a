/*
 * Forces GameRenderer's static getNightVisionScale, or func_180438_a, to return 1.0 for the local
 * client's own entity while ClientNightEyeState is active. The HEAD injection either sets the
 * return value, which cancels the method, or returns without touching it so the normal computation
 * runs. The readable and func_ variants share a group that accepts one or both matches.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererNightEyeMixin {
    @Inject(
            method = "getNightVisionScale",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingNightEyeScale",
            min = 1,
            max = 2
    )
    private static void solsLeveling$officialNightEyeScale(
            LivingEntity entity,
            float partialTicks,
            CallbackInfoReturnable<Float> cir
    ) {
        applyNightEye(entity, cir);
    }

    @Inject(
            method = "func_180438_a",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingNightEyeScale",
            min = 1,
            max = 2
    )
    private static void solsLeveling$srgNightEyeScale(
            LivingEntity entity,
            float partialTicks,
            CallbackInfoReturnable<Float> cir
    ) {
        applyNightEye(entity, cir);
    }

    private static void applyNightEye(
            LivingEntity entity,
            CallbackInfoReturnable<Float> cir
    ) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // The conditions short-circuit from left to right. The entity is compared by reference
        // with field_71439_g of the instance from Minecraft.func_71410_x(), so other entities and
        // null arguments get the normal scale.
        if (!ClientNightEyeState.isActive()
                || entity == null
                || entity != minecraft.field_71439_g) {
            return;
        }
        // Setting the return value on a cancellable HEAD callback ends the target immediately with
        // 1.0F, so its own scale calculation never runs for this call.
        cir.setReturnValue(1.0F);
    }
}
