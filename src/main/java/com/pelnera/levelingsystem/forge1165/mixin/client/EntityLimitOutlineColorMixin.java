/*
 * Replaces an entity's reported team color with the limit-outline color from ClientLimitOutline
 * whenever that state says the entity should be outlined.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientLimitOutline;

import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityLimitOutlineColorMixin
{
    private static final int LIMIT_CRIMSON = 0xE52F3B;

    /**
     * With require = 0 and remap off, this hook on the mapped name and the one below on the SRG
     * name are each skipped when absent.
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void solsLeveling$officialLimitColor(CallbackInfoReturnable<Integer> callback)
    {
        color(callback);
    }

    @Inject(method = "func_226263_P_", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void solsLeveling$srgLimitColor(CallbackInfoReturnable<Integer> callback)
    {
        color(callback);
    }

    private void color(CallbackInfoReturnable<Integer> callback)
    {
        // The double cast is needed because the compiler does not treat the mixin class as an
        // Entity.
        Entity entity = (Entity)(Object)this;
        if (ClientLimitOutline.shouldOutline(entity))
        {
            // Setting the return value cancels the original method; otherwise it runs unchanged.
            callback.setReturnValue(ClientLimitOutline.outlineColor(entity));
        }
    }
}
