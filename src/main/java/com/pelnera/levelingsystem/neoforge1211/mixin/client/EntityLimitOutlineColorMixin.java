/*
 * When ClientLimitOutline marks an entity, getTeamColor is cut short at its head and returns a
 * fixed crimson instead of the team's color; otherwise vanilla's result stands.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientLimitOutline;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides the team color used for the glowing outline with crimson for entities that the
 * Limit outline marks.
 */
@Mixin(Entity.class)
public abstract class EntityLimitOutlineColorMixin {

    /**
     * Packed RGB in the low 24 bits; the top byte is zero.
     */
    private static final int LIMIT_CRIMSON = 0x00E52F3B;

    /**
     * require = 0 lets the game load even if this injection finds no target.
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true, require = 0)
    private void solsLeveling$limitColor(CallbackInfoReturnable<Integer> callback) {
        Entity entity = (Entity) (Object) this;
        if (ClientLimitOutline.shouldOutline(entity)) {
            callback.setReturnValue(LIMIT_CRIMSON);
        }
    }
}
