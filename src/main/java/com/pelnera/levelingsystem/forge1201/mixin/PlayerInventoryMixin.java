/*
 * Lets DefensePassiveHandler.hurtArmor decide, at the start of Inventory.hurtArmor, whether the
 * original method runs. When the handler returns true, the callback is cancelled and the original
 * body is skipped.
 */
package com.pelnera.levelingsystem.forge1201.mixin;

import com.pelnera.levelingsystem.forge1201.event.DefensePassiveHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class PlayerInventoryMixin {

    @Inject(method = "hurtArmor", at = @At("HEAD"), cancellable = true)
    private void solsLeveling$temperedArmor(DamageSource source, float damage, int[] slots, CallbackInfo callback) {
        // The slots array is not forwarded. The handler sees only the inventory's f_35978_ field,
        // the damage source and the damage amount.
        if (DefensePassiveHandler.hurtArmor(((Inventory) (Object) this).f_35978_, source, damage)) {
            callback.cancel();
        }
    }
}
