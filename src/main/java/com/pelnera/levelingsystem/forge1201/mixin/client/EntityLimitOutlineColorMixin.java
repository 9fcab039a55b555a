/*
 * Replaces the result of Entity.getTeamColor with LIMIT_CRIMSON for entities that
 * ClientLimitOutline.shouldOutline accepts, skipping the original colour logic. Other entities get
 * the normal result. require = 0 lets loading continue if the injection point is not found.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientLimitOutline;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityLimitOutlineColorMixin {

    private static final int LIMIT_CRIMSON = 0xE52F3B;

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true, require = 0)
    private void solsLeveling$limitColor(CallbackInfoReturnable<Integer> callback) {
        Entity entity = (Entity) (Object) this;
        if (ClientLimitOutline.shouldOutline(entity)) {
            callback.setReturnValue(LIMIT_CRIMSON);
        }
    }
}
